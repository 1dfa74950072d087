/*
 * Covers how the screen's list is saved, reloaded and refreshed. The list is stored in
 * Audio23470_playlist.json, and a status is kept in the manager's preferences. Tests edit that
 * JSON between launches, and which titles show afterwards tells whether the file was loaded or the
 * shipped list was expanded again. Other tests check the manager's error and cancel broadcasts,
 * that shuffle, repeat and scroll position outlast a restart, the next and previous rules of a
 * bare Playlist, and the expansion of an m3u file served over local HTTP.
 */
package com.cyrevik.Abdulbasit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaylistTest {
    /**
     * The titles the shipped list expands to, in display order.
     */
    static final List<String> SHIPPED = Arrays.asList("Tone A", "Tone B", "Tone D (from the playlist file)",
            "Tone E (from the playlist file)", "Tone C");

    /**
     * Reads only the rows currently laid out, taking the first child of each row as its title. The
     * tall screen configured above lets all five rows appear.
     */
    static List<String> rows(Audio23470 a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < a.recyclerView.getChildCount(); i++) {
            titles.add(((TextView)((ViewGroup)a.recyclerView.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    static File saved(Context c) {
        return c.getFileStreamPath("Audio23470_playlist.json");
    }

    static JSONObject read(Context c) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved(c).toPath()), StandardCharsets.UTF_8));
    }

    static void write(Context c, JSONObject json) throws Exception {
        Files.write(saved(c).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Leaves the screen for good; it saves its list on the way. */
    static void quit() {
        Host.controller.pause().stop().destroy();
        // The idle lets the save started on the way out finish before the file is read.
        Host.idle();
    }

    static PlaylistStatus status(Audio23470 a) {
        return Audio23470_PlaylistManager.readStatus(a);
    }

    @Test
    public void firstStartExpandsTheShippedListAndSavesIt() throws Exception {
        Audio23470 a = Host.launch();
        assertEquals(SHIPPED, rows(a));
        assertEquals(PlaylistStatus.SAVED, status(a));
        JSONObject json = read(a);
        assertEquals("Tone D (from the playlist file)", json.getJSONArray("items").getJSONObject(2).getString("title"));
        assertEquals("track4.wav", json.getJSONArray("items").getJSONObject(2).getString("uri"));
        // The saved timestamp is the time of saving, within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - json.getLong("timestamp")) < 60000);
    }

    @Test
    public void laterStartLoadsAFreshFileAndExpandsAStaleOrFutureOne() throws Exception {
        Audio23470 a = Host.launch();
        quit();
        JSONObject json = read(a);
        json.getJSONArray("items").getJSONObject(0).put("title", "From the file");
        write(a, json);
        a = Host.launch();
        // A fresh file is loaded as it stands, so the edited title shows.
        assertEquals("From the file", rows(a).get(0));

        // One file is 90000000 ms (25 hours) old and one is a minute in the future. Both are
        // discarded, the shipped list is expanded again, and the file is rewritten with the
        // current time.
        for (long age : new long[] { 90000000L, -60000L }) {
            quit();
            json = read(a);
            json.getJSONArray("items").getJSONObject(0).put("title", "From the file");
            json.put("timestamp", System.currentTimeMillis() - age);
            write(a, json);
            a = Host.launch();
            assertEquals(SHIPPED, rows(a));
            assertTrue(Math.abs(System.currentTimeMillis() - read(a).getLong("timestamp")) < 60000);
        }
    }

    @Test
    public void refreshShowsSpinnerWhileExpandingAndRestartFollowsStoredStatus() throws Exception {
        Audio23470 a = Host.launch();
        Menu menu = shadowOf(a).getOptionsMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item shows its expanded action view while the expansion is pending. Only the
        // idle lets it finish and collapse.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        Host.idle();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(SHIPPED, rows(a));

        // A stop and restart without destroying the screen. The reload on restart picks up the
        // edited file.
        Host.controller.pause().stop();
        Host.idle();
        JSONObject json = read(a);
        json.getJSONArray("items").getJSONObject(0).put("title", "From the file");
        write(a, json);
        Host.controller.restart().resume();
        Host.idle();
        assertEquals("From the file", rows(a).get(0));

        Host.controller.pause().stop();
        Host.idle();
        // Storing EXPANDED as the status makes the restart run a fresh expansion, so the spinner
        // shows before idling.
        a.getSharedPreferences("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        Host.controller.restart().resume();
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        Host.idle();
        assertEquals(SHIPPED, rows(a));
    }

    @Test
    public void managerErrorsAndCancelsAreReportedAndKeepTheList() throws Exception {
        Audio23470 a = Host.launch();
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cyrevik.Abdulbasit.Audio23470.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.cyrevik.Abdulbasit.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // LOAD and SAVE are sent without any playlist data. Each reports its own error status in a
        // local broadcast.
        String prefix = Audio23470_PlaylistManager.getActionPrefix() + "action.";
        for (String action : new String[] { "LOAD", "SAVE" }) {
            a.startService(new Intent(prefix + action, null, a, Audio23470_PlaylistManager.class));
            Host.idle();
        }
        assertEquals(Arrays.asList("ERROR_LOADING", "ERROR_SAVING"), errors);

        // A CANCEL reaches the running manager before the work it is given next.
        Host.controller.pause().stop();
        Host.idle();
        Playlist before = Audio23470_PlaylistManager.getCurrentPlaylist();
        // The CANCEL is queued while stopped, ahead of the load the restart requests. The status
        // then reads CANCELLED_LOADING and the current playlist is the same object.
        a.startService(new Intent(prefix + "CANCEL", null, a, Audio23470_PlaylistManager.class));
        Host.controller.restart().resume();
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(a));
        assertSame(before, Audio23470_PlaylistManager.getCurrentPlaylist());

        a.startService(new Intent(prefix + "CANCEL", null, a, Audio23470_PlaylistManager.class));
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        // The current list is captured after the refresh has been asked for but before it runs, so
        // that the cancelled expansion can be seen not to replace it.
        before = Audio23470_PlaylistManager.getCurrentPlaylist();
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(a));
        assertSame(before, Audio23470_PlaylistManager.getCurrentPlaylist());
        assertEquals(SHIPPED, rows(a));
        assertEquals(Arrays.asList("ERROR_LOADING", "ERROR_SAVING", "CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
    }

    @Test
    public void shuffleAndRepeatChosenOnScreenSurviveARestart() throws Exception {
        Audio23470 a = Host.launch();
        Menu menu = shadowOf(a).getOptionsMenu();
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        quit();
        JSONObject json = read(a);
        // The file is overwritten with the opposite modes. The menu still shows the modes chosen
        // on screen after the relaunch, so the file does not decide them.
        json.put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF");
        write(a, json);
        a = Host.launch();
        menu = shadowOf(a).getOptionsMenu();
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void comingBackKeepsTheListScrolledWhereItWas() {
        Audio23470 a = Host.launch();
        a.recyclerView.scrollToPosition(4);
        Host.idle();
        int first = a.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        Host.controller.pause().stop();
        Host.idle();
        // Scrolling back while stopped must be undone when the screen resumes.
        a.recyclerView.scrollToPosition(0);
        Host.controller.restart().resume();
        Host.idle();
        assertEquals(first, a.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeatRules() {
        // A bare three-track list needs no context. Example: at index 2 with repeat off, a manual
        // next fails. Repeat-one keeps index 2 when a track completes, but a manual next wraps to
        // 0 and previous wraps back to 2.
        Playlist p = new Playlist.Builder(null).setTracks(new String[] { "a", "b", "c" },
                new String[3], new String[3], new String[] { "audio", "audio", "audio" }).build();
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> walked = new ArrayList<>(Arrays.asList(p.getCurrentIndex()));
        // Walking by track completion follows shuffleOrder exactly and visits each of 0, 1 and 2.
        // Repeat-all then wraps to the first shuffled index.
        while (p.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            walked.add(p.getCurrentIndex());
        }
        assertEquals(p.shuffleOrder, walked);
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new TreeSet<>(walked)));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(walked.get(0).intValue(), p.getCurrentIndex());
    }

    @Test
    public void remotePlaylistFileIsExpandedAndAMissingOneFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", ex -> {
            // The EXTINF line gives the first entry its title. The relative sub/one.mp3 must
            // resolve against the list's base URL, while the absolute second entry stays as
            // written.
            byte[] body = "#EXTM3U\n#EXTINF:5,Remote one\nsub/one.mp3\nhttp://127.0.0.1:1/two.mp3\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String[] types = { "audio", "playlist", "live_stream" };
            Playlist p = new Playlist.Expander("id", "name").expand(new String[] { "x.wav", base + "list.m3u", "http://127.0.0.1:1/live" },
                    new String[] { "X", "L", "Live" }, new String[3], types).getPlaylist();
            // x.wav, the list's two entries and the live stream make four items, with the list's
            // entries at indexes 1 and 2.
            assertEquals(4, p.size());
            assertEquals("Remote one", p.getItem(1).title);
            assertEquals(base + "sub/one.mp3", p.getItemUri(1));
            assertEquals("http://127.0.0.1:1/two.mp3", p.getItemUri(2));
            assertTrue(p.getItem(3).type.isLiveStream());
            // No context serves gone.m3u, so expanding it yields no playlist at all.
            assertNull(new Playlist.Expander("id", "name").expand(new String[] { base + "gone.m3u" },
                    new String[1], new String[1], new String[] { "playlist" }).getPlaylist());
        } finally {
            server.stop(0);
        }
    }
}
