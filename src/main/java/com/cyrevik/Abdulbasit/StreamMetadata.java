package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 5.
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    public String getSongTitle() { return ""; }
    public static StreamMetadata empty() { return EMPTY; }
}
