/*
 * Receives a track's TrackTags once read; a tag the file lacks is null.
 */
package com.cyrevik.Abdulbasit;

interface TrackTagsListener {
    void onTrackTags(TrackTags tags);
}
