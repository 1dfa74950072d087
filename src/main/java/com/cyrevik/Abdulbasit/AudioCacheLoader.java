package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Intent;

// Compile-only stub until issue 7.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override protected void onHandleIntent(Intent intent) {}
}
