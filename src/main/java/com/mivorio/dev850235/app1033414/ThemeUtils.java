package com.mivorio.dev850235.app1033414;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the player controls' colours. Two forms are used by the pages: one works on a
 * context themed with the toolbar theme (resolveAttrValue, createThemedContext, getToolbarColor,
 * getInactiveColor), the other on the toolbar style's id (getStyleResource loads the style through
 * the first form and remembers its colours for getStyleColor and getStyleAccent). Main thread only.
 */
final class ThemeUtils {
    /**
     * Colours of the styles loaded by getStyleResource, by style resource id.
     */
    private static final SparseArray<StyleColors> styleColors = new SparseArray<StyleColors>();

    private static final class StyleColors {
        final int textColor;
        final boolean hasAccent;
        final int accentColor;

        StyleColors(int textColor, boolean hasAccent, int accentColor) {
            this.textColor = textColor;
            this.hasAccent = hasAccent;
            this.accentColor = accentColor;
        }
    }

    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives attr, or 0 when the theme sets none.
     */
    static int resolveColorAttr(Context context, int attr) {
        TypedValue value = resolveColorValue(context, attr);
        return value != null ? value.data : 0;
    }

    /**
     * The resource the context's theme gives attr (for R.attr.toolbar_theme, a style id), or 0
     * when the theme sets none.
     */
    static int resolveAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A style cannot be resolved to a value, so it stays a reference to its own id.
        if (value.resourceId != 0)
            return value.resourceId;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The context's theme with the style themeId laid over it.
     */
    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The toolbar's text colour: android:textColorPrimary of the themed context.
     */
    static int getToolbarColor(Context themed) {
        TypedValue value = resolveColorValue(themed, android.R.attr.textColorPrimary);
        return value != null ? value.data : Color.BLACK;
    }

    /**
     * activeColor at the themed context's android:disabledAlpha (half when the theme sets none),
     * the tint of controls that are switched off.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        float alpha = 0.5f;
        TypedValue value = new TypedValue();
        if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT)
            alpha = value.getFloat();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * Loads the style styleRes (through createThemedContext over the context's theme) and remembers
     * its text colour and accent for getStyleColor and getStyleAccent. Returns styleRes.
     */
    static int getStyleResource(Context context, int styleRes) {
        Context themed = createThemedContext(context, styleRes);
        TypedValue accent = resolveColorValue(themed, android.R.attr.colorAccent);
        styleColors.put(styleRes, new StyleColors(getToolbarColor(themed), accent != null,
                accent != null ? accent.data : 0));
        return styleRes;
    }

    /**
     * The text colour of a style loaded by getStyleResource (0 for a style never loaded).
     */
    static int getStyleColor(int styleRes) {
        StyleColors colors = styleColors.get(styleRes);
        return colors != null ? colors.textColor : 0;
    }

    /**
     * The accent of a style loaded by getStyleResource, or fallbackColor when it has none.
     */
    static int getStyleAccent(int styleRes, int fallbackColor) {
        StyleColors colors = styleColors.get(styleRes);
        return colors != null && colors.hasAccent ? colors.accentColor : fallbackColor;
    }

    /**
     * attr resolved to a colour in value.data, or null when the theme sets none. A colour state
     * list resource gives its default colour.
     */
    private static TypedValue resolveColorValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return null;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value;
        if (value.resourceId == 0)
            return null;
        value.data = ContextCompat.getColor(context, value.resourceId);
        return value;
    }
}
