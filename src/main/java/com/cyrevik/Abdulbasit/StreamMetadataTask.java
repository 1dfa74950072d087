package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 5.
public class StreamMetadataTask extends TrackInfoTask<String> {
    public StreamMetadataTask(StreamMetadataListener listener) {}

    @Override protected Void doInBackground(String... uris) { return null; }
}
