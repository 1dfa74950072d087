package com.cyrevik.Abdulbasit;

public interface TrackInfoListener {
    void preExecute();

    void postExecute(String title, String artist, String album, String year, String shoutcast, String description, byte[] artData, boolean approximateDuration);
}
