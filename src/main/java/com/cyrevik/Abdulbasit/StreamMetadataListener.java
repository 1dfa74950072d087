/*
 * Hears what StreamMetadataTask loaded, StreamMetadata.empty() when no usable page came back.
 */
package com.cyrevik.Abdulbasit;

interface StreamMetadataListener {
    void onMetadataLoaded(StreamMetadata metadata);
}
