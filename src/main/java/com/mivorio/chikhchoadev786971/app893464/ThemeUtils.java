/*
 * Each getter resolves one attribute against the context's theme and falls back to 0 when the
 * attribute is absent; getSecondaryColor combines two of those values.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    // The colour an attribute names, or 0 when the theme has none
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // The TypedArray is recycled right after the read so its pooled storage goes back for
        // reuse.
        a.recycle();
        return color;
    }

    // The theme an attribute names, or 0 when the theme has none
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a style yields that
        // style's resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrap(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    // The accent at the theme's secondary text alpha
    static int getSecondaryColor(Context context, int accentColor) {
        // Keeps only the alpha byte of the secondary text colour and the RGB bytes of the accent:
        // a secondary colour of 0x8A000000 and an accent of 0xFF2196F3 give 0x8A2196F3.
        return (getColor(context, android.R.attr.textColorSecondary) & 0xFF000000) | (accentColor & 0x00FFFFFF);
    }
}
