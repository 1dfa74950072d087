package com.cyrevik.Abdulbasit;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; the descriptor is closed once read.
 */
class AssetTrackInfoTask extends TrackInfoTask.Tags<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
