package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file itself, else a new one) and saves that file. It
 * broadcasts SAVED, CANCELLED (the file at PATH is gone) or ERROR with the request's extras, KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.KEY");
        String path = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.PATH");
        String result = "SAVED";
        if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.reply(this, "com.cyrevik.Abdulbasit.AudioCacheUpdater.broadcast." + result, intent);
    }
}
