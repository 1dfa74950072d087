package com.cyrevik.Abdulbasit;

public interface TrackTagsListener {
    void onTrackTags(TrackTags tags);
}
