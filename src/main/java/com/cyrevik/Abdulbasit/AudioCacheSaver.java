package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Intent;

// Compile-only stub until issue 7.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override protected void onHandleIntent(Intent intent) {}
}
