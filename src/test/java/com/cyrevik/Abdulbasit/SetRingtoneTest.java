/*
 * Robolectric tests for the row menu items that set a track as the ringtone, notification or alarm
 * sound, and for sharing. Before each test, a fake MediaStore provider is installed, external
 * storage is mounted and the storage permission is granted. Tests change these conditions where a
 * case needs it. Each test drives the activity through Host, then checks the system default sound
 * URI, the MediaStore row behind it and the copied file. Other tests cover the write-settings and
 * permission round trips through activity results, and the toasts shown on refusal.
 */
package com.cyrevik.Abdulbasit;

import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * NOTIFICATION is the exact menu label matched in the row menu; STORAGE is the permission the
     * tests grant, deny and answer.
     */
    static final String NOTIFICATION = "Set as notification sound", STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * This runs before every test, so a test that needs unmounted storage or a denied permission
     * must change it afterwards.
     */
    @Before public void device() {
        // Robolectric's own MediaStore provider, on its native SQLite
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
    }

    /**
     * Sets the per-app WRITE_SETTINGS app op for this uid and package: MODE_ERRORED withholds the
     * right, MODE_ALLOWED grants it.
     */
    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Returns null while no default has been set for the type, which the tests use to prove that
     * nothing changed.
     */
    Uri sound(int type) {
        return getActualDefaultRingtoneUri(app, type);
    }

    /** The default sound of type: a MediaStore row flagged for it only, track1 copied to its public folder. */
    void assertDefault(int type) throws Exception {
        // Maps the type to index 0, 1 or 2, used for both the folder and the flag column. Any type
        // other than ringtone or notification falls to the alarm index 2.
        int i = type == TYPE_RINGTONE ? 0 : type == TYPE_NOTIFICATION ? 1 : 2;
        // The projection order matters: column 0 is the file path, and columns 1 to 3 are the
        // flags, in the same order as the index i.
        try (Cursor c = app.getContentResolver().query(sound(type), new String[] { DATA, IS_RINGTONE, IS_NOTIFICATION, IS_ALARM }, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            String folder = new String[] { DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS }[i];
            // The copy must sit directly in the public folder for its type, under the external
            // storage root.
            assertEquals(new File(getExternalStorageDirectory(), folder), file.getParentFile());
            // A byte-for-byte match with the asset proves the whole track was copied.
            assertArrayEquals(app.getAssets().open("audio/track1.wav").readAllBytes(), Files.readAllBytes(file.toPath()));
            // Exactly one flag must be set. For a notification (i = 1) this expects IS_RINGTONE 0,
            // IS_NOTIFICATION 1 and IS_ALARM 0.
            for (int f = 0; f < 3; f++) { assertEquals(f == i ? 1 : 0, c.getInt(1 + f)); }
        }
    }

    @Test public void notificationSound() throws Exception {
        assertTrue(Host.rowMenu(Host.launch(), 0, NOTIFICATION));
        assertDefault(TYPE_NOTIFICATION);
    }

    @Test public void ringtoneAndAlarmHaveTheirOwnFolderAndDefault() throws Exception {
        Audio23470 activity = Host.launch();
        // Both choices come from the same row, yet each must end with its own file, flag and
        // default, so the second choice must not overwrite the first.
        assertTrue(Host.rowMenu(activity, 0, "Set as ringtone"));
        assertTrue(Host.rowMenu(activity, 0, "Set as alarm sound"));
        assertDefault(TYPE_RINGTONE);
        assertDefault(TYPE_ALARM);
    }

    /** Chooses the notification sound and answers the write-settings question with OK or cancel. */
    void askWriteSettings(Audio23470 activity, boolean ok) {
        assertTrue(Host.rowMenu(activity, 0, NOTIFICATION));
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // Idling runs the work posted by the click or cancel, so any settings screen it opens is
        // recorded before the caller checks.
        if (ok) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); } else { dialog.cancel(); }
        Host.idle();
    }

    @Test public void writeSettingsScreenAndItsResult() throws Exception {
        // With the op errored, choosing the item must first ask the user before any sound is set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio23470 activity = Host.launch();
        askWriteSettings(activity, false);
        // Cancelling the question must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        askWriteSettings(activity, true);
        var screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:com.cyrevik.Abdulbasit", screen.intent.getDataString());
        // Request code 50 ties the returning result to this flow.
        assertEquals(50, screen.requestCode);
        // Returning while the right is still withheld must leave no notification sound.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertNull(sound(TYPE_NOTIFICATION));

        askWriteSettings(activity, true);
        // The right is granted while the settings screen is open, and the result still reports
        // RESULT_CANCELED. The sound being set afterwards shows the app re-checks the right
        // instead of trusting the result code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertDefault(TYPE_NOTIFICATION);
    }

    /** The user answers the system's storage permission dialog. */
    void answer(Audio23470 activity, int result) {
        // The permission answer arrives as an activity result carrying the names and results
        // extras. It is delivered with RESULT_OK whatever the user chose.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        Host.idle();
    }

    @Test public void storagePermissionRequestAndItsResult() throws Exception {
        // With storage denied, choosing the item must request the permission instead of copying.
        shadowOf(app).denyPermissions(STORAGE);
        Audio23470 activity = Host.launch();
        // The same activity is asked twice: a denial leaves no alarm, and a grant sets one. Each
        // time the request uses code 3.
        for (int result : new int[] { PERMISSION_DENIED, PERMISSION_GRANTED }) {
            assertTrue(Host.rowMenu(activity, 0, "Set as alarm sound"));
            assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
            answer(activity, result);
            assertEquals(result == PERMISSION_GRANTED, sound(TYPE_ALARM) != null);
        }
    }

    @Test public void refusalsToast() throws Exception {
        Audio23470 activity = Host.launch();
        // Storage is unmounted only after launch, so the refusal comes at the moment of choosing.
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        assertTrue(Host.rowMenu(activity, 0, NOTIFICATION));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);

        // A ringtone asked for before telephony went away (its item goes too).
        shadowOf(app).denyPermissions(STORAGE);
        assertTrue(Host.rowMenu(activity, 0, "Set as ringtone"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony, the ringtone item is no longer offered, so rowMenu reports false.
        assertFalse(Host.rowMenu(activity, 0, "Set as ringtone"));
        // The granted answer now meets a device without telephony, so the app refuses with a toast
        // and sets no ringtone.
        answer(activity, PERMISSION_GRANTED);
        assertEquals("Unable to set a ringtone on a device without telephony", ShadowToast.getTextOfLatestToast());
        assertNull(sound(TYPE_RINGTONE));
    }

    /** The app starts from a list an earlier run saved: a live stream and a track on a local server. */
    @Test public void savedListRemoteTrackAndLiveStream() throws Exception {
        // Port 0 picks a free port. The single root context answers every path with the track1
        // bytes, and a length of 0 means a chunked body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(app.getAssets().open("audio/track1.wav").readAllBytes());
            exchange.close();
        });
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        // These are parallel arrays, one entry per row: URI, title, description and type. Row 0 is
        // a live stream and row 1 a plain audio file.
        Host.savePlaylist(new String[] { site + "/live", site + "/tone.wav" }, new String[] { "Live", "Tone" },
                new String[] { "", "" }, new String[] { "live_stream", "audio" });
        Audio23470 activity = Host.launch();
        assertTrue(Host.rowMenu(activity, 0, NOTIFICATION));
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.rowMenu(activity, 1, NOTIFICATION));
        // Stopping the server before checking shows the download had already completed when the
        // menu choice returned.
        server.stop(0);
        assertDefault(TYPE_NOTIFICATION);
        assertTrue(Host.rowMenu(activity, 1, "Share"));
        // For a remote row, the share text is the title followed by its URL.
        assertEquals("Listening to Tone " + site + "/tone.wav", shared(activity));
    }

    String shared(Audio23470 activity) {
        // getNextStartedActivity consumes the recorded intent, so successive calls see each share
        // in turn.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test public void shareFromRowAndToolbar() {
        Audio23470 activity = Host.launch();
        assertTrue(Host.rowMenu(activity, 0, "Share"));
        // For this row, the share text is the title alone, with no URI appended.
        assertEquals("Listening to Tone A", shared(activity));
        shadowOf(activity).clickMenuItem(R.id.share);
        // The toolbar share, before any row is tapped, uses the generic "Audio" text.
        assertEquals("Listening to Audio", shared(activity));
        // Tapping row 1 makes it the item the toolbar share describes.
        activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone B", shared(activity));
    }
}
