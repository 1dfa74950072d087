package com.cyrevik.Abdulbasit;

public interface StreamMetadataListener {
    void onMetadataLoaded(StreamMetadata metadata);
}
