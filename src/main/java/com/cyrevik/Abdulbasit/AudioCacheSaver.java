package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's private files,
 * and broadcasts SAVED, CANCELLED (no map is registered under the name any more) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Written to a temporary file first, so a failed write leaves the previous file whole.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName + ".tmp", MODE_PRIVATE)))) {
            map.write(out);
        }
        if (!context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to replace " + fileName);
        }
    }

    /**
     * The saver and the updater are started with startForegroundService, so each start must put
     * them in the foreground. The channel is the one AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /** Broadcasts a result of the loader, saver or updater with the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyrevik.Abdulbasit.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply(this, "com.cyrevik.Abdulbasit.AudioCacheSaver.broadcast." + result, intent);
    }
}
