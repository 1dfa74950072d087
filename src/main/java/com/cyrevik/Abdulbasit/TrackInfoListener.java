package com.cyrevik.Abdulbasit;

/**
 * Hears an AssetTrackInfoTask or UrlTrackInfoTask on the main thread. A track whose tags could
 * not be read gets postExecute with every field null.
 */
interface TrackInfoListener {
    void preExecute();

    void postExecute(String title, String artist, String album, String year, String shoutcast, String description, byte[] artData, boolean approximateDuration);
}
