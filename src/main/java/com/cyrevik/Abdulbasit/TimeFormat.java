package com.cyrevik.Abdulbasit;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {}

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time shows as 0:00. */
    public static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
