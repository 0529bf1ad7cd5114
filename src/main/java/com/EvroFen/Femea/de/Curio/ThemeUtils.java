/*
 * Static helpers only, and the private constructor keeps the class from being instantiated.
 * Attributes are read either by resolving them on a theme or through obtainStyledAttributes, and
 * every TypedArray is recycled as soon as its value has been taken out. loadTheme builds a new
 * theme from the context's, so a caller can read overlay colours with getTextColor or
 * getDisabledColor without changing the context's own theme.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes, for tinting the music controls.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Resource id the context's theme gives an attribute (such as a style), 0 when unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another resource yields the final
        // resource's id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with a style (such as a theme overlay) applied on top. */
    static Resources.Theme loadTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first keeps the context's theme as the base that the style is laid over.
        theme.setTo(context.getTheme());
        // force true lets the style override attributes the base theme already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** Primary text colour of a theme. */
    static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // This fixed colour is used when the theme gives no textColorPrimary.
        int color = a.getColor(0, 0xDFFFFFFF);
        a.recycle();
        return color;
    }

    /** Disabled (dimmed) state of a theme's primary text colour; the fallback when the theme sets none. */
    static int getDisabledColor(Resources.Theme theme, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        ColorStateList colors = a.getColorStateList(0);
        a.recycle();
        // The negative id means "not enabled", so this picks the colour the list gives disabled
        // views, and the fallback when no state in the list matches.
        return colors != null ? colors.getColorForState(new int[] {-android.R.attr.state_enabled}, fallback) : fallback;
    }

    /** Colour the context's theme gives an attribute, such as colorPrimary. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0 when the theme does not set the attribute.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
