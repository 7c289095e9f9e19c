package com.tordenex.mayada.hanawi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the context's theme gives the attribute; 0 when it gives none.
     */
    static int resolveAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A theme made of the context's resources and the given style.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text color: the foreground that shows on its background.
     */
    static int themeColorOf(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The color dimmed by the theme's disabled alpha, for controls that are off.
     */
    static int derivedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            float alpha = a.getFloat(0, 0.5f);
            return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xffffff);
        } finally {
            a.recycle();
        }
    }

    /**
     * The color that the context's theme gives the attribute; 0 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
