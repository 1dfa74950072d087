package com.cyrevik.Abdulbasit;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL (http, https) or file path.
 */
class UrlTrackInfoTask extends TrackInfoTask.Tags<String> {

    UrlTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The variant with headers is the one that takes a network URL as well as a path.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
