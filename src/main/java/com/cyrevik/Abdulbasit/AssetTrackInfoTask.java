package com.cyrevik.Abdulbasit;

import android.content.res.AssetFileDescriptor;

// Compile-only stub until issue 5.
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoListener listener) {}

    @Override protected Void doInBackground(AssetFileDescriptor... files) { return null; }
}
