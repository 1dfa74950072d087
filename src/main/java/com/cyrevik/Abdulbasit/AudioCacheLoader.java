package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into an AudioCacheMap registered
 * under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this app does not know
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.cyrevik.Abdulbasit.AudioCacheLoader.broadcast." + result, intent);
    }
}
