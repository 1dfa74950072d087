/*
 * Reads values from a context's theme: the resource an attribute references, a colour attribute's
 * value (falling back to 0 or a given default when unset), and a wrapper context carrying another
 * theme.
 */
package com.cyrevik.Abdulbasit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {}

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int getResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference stays unresolved, so value.data is the referenced
        // resource id; a literal value or a missing attribute gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // The colour is read before recycle returns the TypedArray for reuse, after which it must
        // not be touched.
        a.recycle();
        return color;
    }

    public static int getTextColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }
}
