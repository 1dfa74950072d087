package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 5.
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    public UrlTrackInfoTask(TrackInfoListener listener) {}

    @Override protected Void doInBackground(String... uris) { return null; }
}
