package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 5.
public class TrackInfoRequest {
    public interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String response, int code);
    }
}
