package com.cyrevik.Abdulbasit;

/**
 * A track's tags as MediaMetadataRetriever reads them; a tag the file lacks is null.
 */
class TrackTags {
    String title;
    String artist;
    String album;
    String year;
    byte[] artData;
}
