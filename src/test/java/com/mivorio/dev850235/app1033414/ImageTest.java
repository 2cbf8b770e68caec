package com.mivorio.dev850235.app1033414;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;

/** AspectRatioImageView keeps its image's ratio; GlideConfiguration asks for ARGB_8888. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private static final String BOTH = "heightFromWidth|widthFromHeight";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void measuresToTheImageRatioWithinItsTarget() throws Exception {
        // a 200x100 image: height from width, width from height
        assertEquals("300x150", measure(view("heightFromWidth", null, null, image(200, 100)), EXACTLY, 300, AT_MOST, 1000));
        assertEquals("300x150", measure(view("widthFromHeight", null, null, image(200, 100)), AT_MOST, 1000, EXACTLY, 150));
        // both, in a vertical scroll: the unspecified height sets no limit; with no limit at all the image keeps its size
        assertEquals("300x150", measure(view(BOTH, null, null, image(200, 100)), EXACTLY, 300, UNSPECIFIED, 0));
        assertEquals("200x100", measure(view(BOTH, null, null, image(200, 100)), UNSPECIFIED, 0, UNSPECIFIED, 0));
        // both, within half the width and a third of the height of the 320x300 ancestor @id/info
        FrameLayout card = new FrameLayout(context);
        card.setId(R.id.info);
        card.setLayoutParams(new LayoutParams(320, 300));
        FrameLayout inner = new FrameLayout(context);
        AspectRatioImageView view = view(BOTH, "0.5", "0.33", image(200, 100));
        inner.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        card.addView(inner);
        measure(card, EXACTLY, 320, EXACTLY, 300);
        assertEquals("160x80", size(view));
    }

    @Test
    public void ratioRules() throws Exception {
        // padding is kept outside the image; both flags scale by the smaller factor, exactly
        AspectRatioImageView padded = view("heightFromWidth", null, null, image(200, 100));
        padded.setPadding(10, 10, 10, 10);
        assertEquals("320x170", measure(padded, EXACTLY, 320, AT_MOST, 1000));
        assertEquals("300x150", measure(view(BOTH, null, null, image(100, 50)), AT_MOST, 300, AT_MOST, 200));
        // no flag, no image or an image without size: measured as a plain ImageView
        Drawable[] images = {image(100, 50), null, new ColorDrawable(0)};
        String[] flags = {null, BOTH, BOTH};
        for (int i = 0; i < images.length; i++) {
            ImageView plain = new ImageView(context);
            plain.setImageDrawable(images[i]);
            assertEquals(measure(plain, AT_MOST, 300, AT_MOST, 200), measure(view(flags[i], null, null, images[i]), AT_MOST, 300, AT_MOST, 200));
        }
        // a target whose ratios are both 1, or that is no ancestor, limits nothing
        for (String ratio : new String[] {"1", "0.5"}) {
            FrameLayout parent = new FrameLayout(context);
            parent.setId("1".equals(ratio) ? R.id.info : R.id.text);
            parent.setLayoutParams(new LayoutParams(100, 100));
            AspectRatioImageView view = view(BOTH, ratio, ratio, image(100, 50));
            parent.addView(view);
            assertEquals("300x150", measure(view, EXACTLY, 300, EXACTLY, 200));
        }
        // a target sized by its parent limits by its measured size once it has one
        FrameLayout target = new FrameLayout(context);
        target.setId(R.id.info);
        target.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        AspectRatioImageView limited = view(BOTH, "0.5", "0.5", image(100, 50));
        target.addView(limited, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        measure(target, EXACTLY, 400, EXACTLY, 300);
        assertEquals("400x200", size(limited));
        target.forceLayout();
        measure(target, EXACTLY, 400, EXACTLY, 300);
        assertEquals("200x100", size(limited));
    }

    @Test
    public void glideConfigurationAsksForArgb8888() throws Exception {
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    /** The view as inflated with these attributes (null: not given), its target @id/info when it has ratios. */
    private AspectRatioImageView view(String flags, String width, String height, Drawable image) {
        AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        String[] values = {flags, width != null || height != null ? "@id/info" : null, width, height};
        int[] attrs = {R.attr.ratioFlags, R.attr.ratioTarget, R.attr.ratioWidth, R.attr.ratioHeight};
        for (int i = 0; i < attrs.length; i++) {
            if (values[i] != null) {
                attributes.addAttribute(attrs[i], values[i]);
            }
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        view.setImageDrawable(image);
        return view;
    }

    private static Drawable image(int width, int height) {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(width);
        image.setIntrinsicHeight(height);
        return image;
    }

    private static String measure(View view, int widthMode, int width, int heightMode, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return size(view);
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
