package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads colours from the theme for tinting the music controls.
 */
final class ThemeUtils {
    /** 54 % of 255: the alpha of the highlight in an accent colour. */
    private static final int ACCENT_ALPHA = 138;

    private ThemeUtils() {
    }

    /** The resource id the theme gives attr, or 0 when it is unset. */
    static int getThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The colorPrimary of the style themeResId. */
    static int getPrimaryColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** White on a dark background, black on a light one. */
    static int getTextColor(int background) {
        return Color.luminance(background) < 0.5f ? Color.WHITE : Color.BLACK;
    }

    /** The highlight at 54 % alpha over the theme colour. */
    static int getAccentColor(int themeColor, int highlight) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(highlight, ACCENT_ALPHA), themeColor);
    }

    /** The colour the theme gives attr, or 0 when it is unset. */
    static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
