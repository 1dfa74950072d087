package com.cyrevik.Abdulbasit;

/**
 * A Shoutcast-style server's figures from its 7.html status page. streamStatus 0 means no source
 * is streaming. empty() is the one instance that stands for "no figures".
 */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
