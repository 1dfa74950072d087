package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 7.
public final class DownloadPolicy {
    public static boolean isDownloadAllowed() { return false; }
}
