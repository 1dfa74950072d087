package com.cyrevik.Abdulbasit;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {}

    /** The title string "<class>_activity_title" of the screen at index in activity_000_classes, or "". */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) { return ""; }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
