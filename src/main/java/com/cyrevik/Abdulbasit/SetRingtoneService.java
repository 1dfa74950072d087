package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started by Audio23470.setRingtone with the track (AUDIO_ITEM), the playlist folder its assets
 * live under (AUDIO_FOLDER) and a RingtoneManager type (RINGTONE_TYPE). The track is copied into
 * the public Ringtones, Notifications or Alarms folder through MediaStore, flagged for that use
 * only, and made the default sound of that type. RINGTONE_SET or ERROR is broadcast through
 * LocalBroadcastManager when done.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.cyrevik.Abdulbasit.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cyrevik.Abdulbasit.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.cyrevik.Abdulbasit.SetRingtoneService.RINGTONE_TYPE", -1);
        String action = "com.cyrevik.Abdulbasit.SetRingtoneService.ERROR";
        try {
            setSound(item, folder, type);
            action = "com.cyrevik.Abdulbasit.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // The broadcast below reports the failure.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:     directory = Environment.DIRECTORY_RINGTONES; break;
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM:        directory = Environment.DIRECTORY_ALARMS; break;
            default:                                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        if (item.title != null && item.title.length() > 0) {
            values.put(MediaStore.MediaColumns.TITLE, item.title);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore places the file in the public folder and names its path itself.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
        }

        // The source is opened first, so a missing track leaves no MediaStore row behind.
        InputStream in = openTrack(item, folder);
        try {
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            in.close();
        }
    }

    /**
     * Remote tracks are fetched over HTTP, relative paths are assets under the playlist folder and
     * anything else is a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            // getInputStream throws for an HTTP error status.
            HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
            return connection.getInputStream();
        } else if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        } else {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
    }
}
