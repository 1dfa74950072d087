package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 7.
public final class NetworkState {
    public static boolean isAvailable() { return false; }
}
