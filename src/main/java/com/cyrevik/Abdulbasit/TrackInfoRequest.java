package com.cyrevik.Abdulbasit;

/**
 * A request for a track's info; its Listener hears the info or the error.
 */
class TrackInfoRequest {

    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String uri, int code);
    }
}
