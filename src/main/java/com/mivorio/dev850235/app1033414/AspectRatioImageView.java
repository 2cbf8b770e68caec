package com.mivorio.dev850235.app1033414;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>An ImageView that scales its image to fit the measured size as closely as possible and whilst
 * maintaining the image's aspect-ratio. If configured to do so, the available width and height are limited to a ratio
 * of the size of an ancestor view.</p>
 *
 */
public class AspectRatioImageView extends ImageView {

    /**
     * These flags are fixed at construction, so changing attributes after inflation has no effect.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * NO_ID means no ratio target. onMeasure then skips the ancestor lookup.
     */
    private final int ratioTargetId;
    /**
     * Both ratios default to 1.0. If both stay 1.0, the target limit is skipped even when a target
     * id is set.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {

        super(context, attributeSet, defStyle);

        // Read every attribute before recycle() below, because a TypedArray may not be used once
        // it has been recycled.
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                Styleables.AspectRatioImageViewStyleable.AspectRatioImageView, defStyle, 0);

        // Attribute indices: 0 ratio flags, 1 height ratio, 2 ratio target, 3 width ratio.
        final int ratioFlags = typedArray.getInt(0, 0);

        // Flag 1: derive the height from the width, flag 2: derive the width from the height.
        heightFromWidth = (ratioFlags & 1) == 1;

        widthFromHeight = (ratioFlags & 2) == 2;

        ratioTargetId = typedArray.getResourceId(2, NO_ID);
        widthRatio = typedArray.getFloat(3, 1.0f);
        heightRatio = typedArray.getFloat(1, 1.0f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);

        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();
        // This can be negative when padding exceeds the spec size, for example with a spec size of
        // 0.
        double w = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double h = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // If a ratio target has been specified, limit the available size to a ratio of the target's size.
        if (ratioTargetId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Traverse the view hierarchy until either the ratioTarget has been found or the top has been reached.
            ViewParent parentView = getParent();
            View targetView = null;

            // Only ancestors are searched, never siblings, and the nearest match wins. The loop
            // ends at the root, whose parent is not a View.
            while (parentView instanceof View) {
                if (((View)parentView).getId() == ratioTargetId) {
                    targetView = (View)parentView;
                    break;
                }
                else {
                    parentView = parentView.getParent();
                }
            }

            if (targetView != null) {
                // Use the target's layout size where one is given, otherwise its measured size.
                final ViewGroup.LayoutParams targetViewLayoutParams = targetView.getLayoutParams();
                if (targetViewLayoutParams != null) {
                    // A positive layout width is an explicit pixel size. MATCH_PARENT and
                    // WRAP_CONTENT are negative, so the measured size is used instead, which is 0
                    // if the target has not been measured yet. Example: width 400, widthRatio 0.5
                    // and paddingW 20 give desiredW 180.
                    final double ratioWidth = ((targetViewLayoutParams.width > 0) ? targetViewLayoutParams.width :
                            targetView.getMeasuredWidth()) * widthRatio;
                    final double ratioHeight = ((targetViewLayoutParams.height > 0) ? targetViewLayoutParams.height :
                            targetView.getMeasuredHeight()) * heightRatio;

                    final double desiredW = ratioWidth - paddingW;
                    final double desiredH = ratioHeight - paddingH;

                    // The limit can only shrink the available size, never grow it. A desired size
                    // of 0 or less is ignored.
                    if (desiredW > 0.0 && w > desiredW) {
                        w = desiredW;
                    }

                    if (desiredH > 0.0 && h > desiredH) {
                        h = desiredH;
                    }
                }
            }
        }

        // Use the image's intrinsic size.
        final Drawable drawable = getDrawable();

        // Without a drawable there is no intrinsic size to keep, so the parent's specs are used
        // unchanged.
        if (drawable != null) {

            if (heightFromWidth && widthFromHeight) {
                final double intrinsicW = drawable.getIntrinsicWidth();
                final double intrinsicH = drawable.getIntrinsicHeight();

                // A drawable with no intrinsic size reports -1 (for example a ColorDrawable),
                // which falls back to plain measuring.
                if (intrinsicW > 0 && intrinsicH > 0) {
                    // Example: w 300 and h 200 with a 100x50 image give scaleW 3 and scaleH 4.
                    // Scale 3 yields 300x150 plus padding. Math.abs keeps the scale positive when
                    // padding made w or h negative.
                    double scaleW = w / intrinsicW;
                    double scaleH = h / intrinsicH;
                    // An UNSPECIFIED side, as in a scroll container, sets no limit, so the other
                    // side scales alone. With both unspecified the image keeps its own size.
                    if (specModeH == MeasureSpec.UNSPECIFIED) scaleH = specModeW == MeasureSpec.UNSPECIFIED ? 1.0 : scaleW;
                    if (specModeW == MeasureSpec.UNSPECIFIED) scaleW = scaleH;
                    // Take the smaller scaling factor so that the image is as large as possible, whilst not exceeding the size of the ImageView.
                    double scale = Math.min(Math.abs(scaleW), Math.abs(scaleH));

                    // Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY forces
                    // this size whatever the parent's spec mode was.
                    final int widthSpec = MeasureSpec.makeMeasureSpec((int)(intrinsicW * scale + 0.5) + paddingW, MeasureSpec.EXACTLY);
                    final int heightSpec = MeasureSpec.makeMeasureSpec((int)(intrinsicH * scale + 0.5) + paddingH, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            else if (heightFromWidth) {
                final double intrinsicW = drawable.getIntrinsicWidth();
                if (intrinsicW > 0) {
                    // Example: w 300 and a 200x100 image give finalH 150. The width spec passes
                    // through unchanged.
                    final double finalH = w * drawable.getIntrinsicHeight() / intrinsicW;
                    final int heightSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + finalH) + paddingH, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            else if (widthFromHeight) {
                final double intrinsicH = drawable.getIntrinsicHeight();
                if (intrinsicH > 0) {
                    // Example: h 150 and a 200x100 image give finalW 300. The height spec passes
                    // through unchanged.
                    final double finalW = h * drawable.getIntrinsicWidth() / intrinsicH;
                    final int widthSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + finalW) + paddingW, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Measure the view's original dimensions without scaling.
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        }
        // Measure the view's original dimensions without scaling.
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
