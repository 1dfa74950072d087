package com.cyrevik.Abdulbasit;

/**
 * StreamMetadata's other name: the info a TrackInfoRequest.Listener receives is what
 * Audio23470.showTrackInfo shows.
 */
class TrackInfo extends StreamMetadata {
}
