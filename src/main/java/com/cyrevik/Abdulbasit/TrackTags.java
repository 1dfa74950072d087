package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 5.
public class TrackTags {
    public String artist, album, year;
}
