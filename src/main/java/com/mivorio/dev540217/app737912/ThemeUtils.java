/*
 * Reads values from a context's theme. The resolve methods look an attribute up in a context's
 * theme, createThemedContext gives a context with another theme to look up in, and the colour
 * helpers are resolveColor-style reads of the two text-colour attributes.
 */
package com.mivorio.dev540217.app737912;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
public class ThemeUtils {

    /** The resource id an attribute of the context's theme points at, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final value. A literal value with no resource behind it leaves
        // resourceId 0.
        if (context.getTheme().resolveAttribute(attrId, value, true))
            return value.resourceId;
        return 0;
    }

    /** The colour an attribute of the context's theme gives, or 0 when it is unset. */
    public static int resolveColor(Context context, int attrId) {
        // The one-element array makes the value sit at index 0 of the TypedArray.
        TypedArray array = context.obtainStyledAttributes(new int[] { attrId });
        try {
            return array.getColor(0, 0);
        } finally {
            // The TypedArray is recycled in finally, so it goes back to the pool even when
            // getColor throws.
            array.recycle();
        }
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // Values looked up through the returned context come from themeResId layered over the base
        // context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        // The text-colour attributes are usually colour state lists, and getColor then returns the
        // list's default colour. Unset gives 0, which is fully transparent.
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallbackColor when the theme has none. */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            // Unlike resolveColor, an unset attribute here gives the caller's fallback instead of
            // 0.
            return array.getColor(0, fallbackColor);
        } finally {
            array.recycle();
        }
    }
}
