/*
 * Reads single colour and resource values from the current theme through obtainStyledAttributes,
 * recycling each TypedArray before returning, and derives a faded colour for inactive toolbar
 * items.
 */
package com.mivorio.dev27966.app213835;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Theme attribute look-ups for the toolbar tint. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0. */
    public static int getResourceId(Context context, int attr) {
        // The array asks for one attribute, so its value always sits at index 0; the value is read
        // out before recycle hands the array back to the framework.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static ContextThemeWrapper getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's android:textColorPrimary. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The same colour at 40% of its alpha. */
    public static int getInactiveColor(Context context, int color) {
        // Integer arithmetic truncates: an opaque alpha of 255 becomes 510 / 5 = 102, while red,
        // green and blue are kept unchanged.
        return Color.argb(Color.alpha(color) * 2 / 5, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour value of the theme attribute (0 when unset). */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
