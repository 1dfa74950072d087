package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 5.
public class TrackInfo extends StreamMetadata {}
