package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Intent;

// Compile-only stub until issue 7.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override protected void onHandleIntent(Intent intent) {}
}
