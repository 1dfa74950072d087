/*
 * Runs the Audio23470 screen through Host under Robolectric while ShadowMediaPlayer stands in for
 * the player. Each test launches the screen and stores it in the field a, which every helper
 * reads. It then taps rows or controls, moves the main looper clock forward with Host.idleFor, and
 * checks row titles, control visibility, toasts, saved preferences and AudioService state. All
 * playback timing comes from the media info registered here: every track takes 100 ms to prepare
 * and lasts the time the @Before method gives it. So each wait in a test is a sum of these
 * numbers.
 */
package com.cyrevik.Abdulbasit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioServiceTest {
    /**
     * The screen under test. Each test must set it before any helper runs, and must set it again
     * after a recreate because the old activity is then gone.
     */
    Audio23470 a;

    /** trackN.wav lasts N + 1 s (rows 0-4: 2, 3, 5, 6, 4 s) and takes 100 ms to prepare. */
    @Before public void tracks() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // Example: for i = 3 this registers track3.wav at 4000 ms, which the shipped list
            // shows at row 4.
            media(track(i), 1000 * (i + 1));
        }
    }

    static DataSource track(int n) throws Exception {
        // Wraps the asset's file descriptor as a DataSource. ShadowMediaPlayer looks up media info
        // by this key when the app plays that asset.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication().getAssets().openFd("audio/track" + n + ".wav"));
    }

    static MediaInfo media(DataSource source, int duration) {
        // The second argument is the preparation delay of 100 ms. The info is returned so that a
        // test can schedule an error on it.
        MediaInfo info = new MediaInfo(duration, 100);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    void tap(int row) {
        // Throws if the row is not laid out, because findViewHolderForAdapterPosition then returns
        // null. The idle afterwards lets the service intents and broadcasts the click causes be
        // handled.
        a.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.idle();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    String text(int id) {
        return ((TextView)a.findViewById(id)).getText().toString();
    }

    String row(int row) {
        return ((TextView)a.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_title)).getText().toString();
    }

    boolean shows(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test public void tappingRowPreparesThenPlaysIt() {
        a = Host.launch();
        tap(1);
        assertEquals("Tone B (Preparing)", row(1));
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        // The 100 ms preparation delay ends here, so the row moves from Preparing to Playing.
        Host.idleFor(100);
        assertEquals("Tone B (Playing)", row(1));
        // track2 was registered at 3000 ms, so the seek bar's maximum equals the duration in
        // milliseconds.
        assertEquals(3000, ((SeekBar)a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test public void pauseBlinksPlayResumesStopResets() {
        a = Host.launch();
        tap(0);
        // This is 100 ms of preparation plus 1000 ms of playback, so the pause happens at position
        // 1000.
        Host.idleFor(1100);
        click(R.id.pause);
        assertEquals("Tone A (Paused)", row(0));
        Host.idleFor(500);
        // While paused, the current time blinks. Its visibility 500 ms apart must differ.
        boolean first = shows(R.id.time_current);
        Host.idleFor(500);
        assertTrue(first != shows(R.id.time_current));
        click(R.id.play);
        assertEquals("Tone A (Playing)", row(0));
        assertTrue(shows(R.id.time_current) && shows(R.id.pause));
        Host.idleFor(500);
        // Playback resumed at 1000 ms and has run 500 ms more. 1500 ms reads as 0:01 because only
        // whole seconds are shown.
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.stop);
        assertEquals("Tone A", row(0));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar)a.findViewById(R.id.seekbar)).getProgress());
        tap(4);
        Host.idleFor(100);
        // Row 4 is stopped from the options menu item rather than the Stop button. Both lead to
        // the same idle state.
        shadowOf(a).clickMenuItem(R.id.stop);
        Host.idle();
        assertEquals("Tone C", row(4));
        assertTrue(shows(R.id.play));
        // Tone A starts where it was stopped
        tap(0);
        Host.idleFor(100);
        // The 1500 ms position survived the stop and another track's playback.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test public void previousAndNextMoveThroughTheList() {
        a = Host.launch();
        tap(0);
        // Next is pressed before Tone A has finished preparing. The wait that follows covers Tone
        // B's own 100 ms preparation.
        click(R.id.next);
        Host.idleFor(100);
        assertEquals("Tone B (Playing)", row(1));
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        Host.idleFor(100);
        assertEquals("Tone A (Playing)", row(0));
        // The service on another playlist: the buttons only move the list's cursor
        AudioService service = Host.instance(AudioService.class);
        click(R.id.stop);
        Playlist.Builder other = new Playlist.Builder(a);
        other.id = "other";
        // The service now holds a playlist with a different id from the screen's list.
        service.setPlaylist(other.build());
        click(R.id.next);
        // Next only advanced the adapter's own playlist to index 1. The service stayed stopped.
        assertTrue(((AudioListAdapter)a.recyclerView.getAdapter()).playlist.isCurrentIndex(1));
        assertTrue(service.isStopped());
        // A screen whose playlist has not arrived yet
        Audio23470 early = Robolectric.buildActivity(Audio23470.class).setup().get();
        early.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test public void trackEndFollowsRepeatAndShuffle() {
        a = Host.launch();
        // The first press sets repeat-one, as the toast and the icon's resource show.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView)a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(0);
        // Tone A needs 100 ms to prepare and plays for 2000 ms. When it ends it starts preparing
        // again instead of moving on.
        Host.idleFor(2100);
        assertEquals("Tone A (Preparing)", row(0));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The second press sets repeat-all and stores it in the screen's preferences under
        // REPEAT_MODE.
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.cyrevik.Abdulbasit.AudioActivity", 0).getString("REPEAT_MODE", null));
        tap(4);
        // Row 4 (Tone C) is 4000 ms long plus 100 ms of preparation. When it ends, playback wraps
        // to row 0.
        Host.idleFor(4100);
        assertEquals("Tone A (Preparing)", row(0));
        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        tap(4);
        Host.idleFor(4100);
        // With repeat off, the last row ends without wrapping and the screen falls back to showing
        // Play.
        assertEquals("Tone C", row(4));
        assertTrue(shows(R.id.play));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist list = Host.instance(AudioService.class).getPlaylist();
        // Starts at the first shuffled index so that the next index is known ahead of time.
        tap(list.shuffleOrder.get(0));
        // The table gives each row's duration. For example, if row 3 comes first, the wait is 100
        // + 6000 ms.
        Host.idleFor(100 + new int[] {2000, 3000, 5000, 6000, 4000}[list.getCurrentIndex()]);
        int second = list.shuffleOrder.get(1);
        assertEquals(second, list.getCurrentIndex());
        // When that track ends, the cursor moves to the second shuffled entry, which starts
        // preparing.
        assertTrue(row(second).endsWith("(Preparing)"));
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", a.getSharedPreferences("com.cyrevik.Abdulbasit.AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    @Test public void draggingSeekBarSeeksPlayer() {
        a = Host.launch();
        // Row 2 is Tone D, registered at 5000 ms.
        tap(2);
        Host.idleFor(100);
        SeekBar bar = (SeekBar)a.findViewById(R.id.seekbar);
        // The x position is the middle of the track between the paddings, so the drag lands at
        // 50%, which is 2500 ms.
        int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // A down, move and up sequence at the same point makes a complete drag, so the seek is
            // committed on release.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        Host.idle();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, Host.instance(AudioService.class).getCurrentPosition());
    }

    @Test public void launchWithAutoPlayTrackPlaysItOnce() {
        // The extra asks the screen to start row 3 by itself once it has launched.
        a = Host.launch(new Intent().putExtra("AutoPlayTrack", 3));
        Host.idleFor(100);
        assertEquals("Tone E (from the playlist file) (Playing)", row(3));
        // A rotation after Stop does not start it again
        click(R.id.stop);
        // Recreating the activity keeps the services, so this checks that the auto-play extra is
        // not acted on again.
        Host.controller.recreate();
        Host.idleFor(100);
        a = Host.controller.get();
        assertEquals("Tone E (from the playlist file)", row(3));
        assertTrue(Host.instance(AudioService.class).isStopped());
    }

    @Test public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        String[] files = new String[30], types = new String[30];
        for (int i = 0; i < 30; i++) { files[i] = "track" + (i % 5 + 1) + ".wav"; types[i] = "audio"; }
        // The titles equal the file names, so rows read as track1.wav through track5.wav, and row
        // 24 is track5.wav (24 % 5 + 1).
        Host.savePlaylist(files, files, new String[30], types);
        a = Host.launch(new Intent().putExtra("AutoPlayTrack", 24));
        // Scrolling to the top leaves row 24 unbound, which the null check below confirms.
        a.recyclerView.scrollToPosition(0);
        Host.idleFor(100);
        assertNull(a.recyclerView.findViewHolderForAdapterPosition(24));
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        Host.idleFor(100);
        assertEquals("track5.wav (Playing)", row(24));
    }

    @Test public void playerErrorShowsItsMessage() throws Exception {
        // Tone B fails 500 ms into playback. The arguments after the offset are the codes the
        // error carries.
        media(track(2), 3000).scheduleErrorAtOffset(500, 1, -1004);
        a = Host.launch();
        tap(1);
        // The wait covers 100 ms of preparation, 500 ms of play, then a margin.
        Host.idleFor(700);
        assertEquals("Unable to play Tone B", text(R.id.track_title));
        assertEquals("Tone B", row(1));
        assertTrue(shows(R.id.play));
        // Reached by playing on, the failing track is skipped
        tap(0);
        // Tone A prepares 100 ms and plays 2000 ms, ending at 2100. Tone B prepares 100 ms and
        // fails after 500 ms, at 2700. Tone D then prepares 100 ms, playing at 2800.
        Host.idleFor(2800);
        assertEquals("Tone D (from the playlist file) (Playing)", row(2));
    }

    @Test public void remoteTrackStreamsAndItsDownloadPlaysTheFile() throws Exception {
        // Port 0 makes the system pick a free port, which is read back into the URI below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Every path gets 1000 zero bytes labelled audio/mpeg, enough for the download to
            // complete.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/talk.mp3";
        Host.savePlaylist(new String[] { uri }, new String[] { "Talk" }, new String[] { "" }, new String[] { "audio" });
        // The stream is registered at 5000 ms, while the downloaded file gets 7000 ms. The total
        // time shown later tells which one is playing.
        media(DataSource.toDataSource(uri), 5000);
        a = Host.launch();
        tap(0);
        Host.idleFor(100);
        AudioService service = Host.instance(AudioService.class);
        assertEquals("Talk (Playing)", row(0));
        assertTrue(service.isStreaming());
        click(R.id.stop);
        // Downloaded and played by a service that has lost its list: it has the list loaded first
        File file = new File(AudioCacheService.getCache("audio_cache.dat").createPath(uri));
        media(DataSource.toDataSource(a, Uri.fromFile(file)), 7000);
        service.setPlaylist(null);
        assertTrue(Host.rowMenu(a, 0, "Download and play"));
        Host.idleFor(100);
        // The server stops only after the download and its playback have been handled.
        server.stop(0);
        assertEquals("Talk (Playing)", row(0));
        assertTrue(file.exists() && !service.isStreaming());
        // 7000 ms shows as 0:07, proving the local file, not the stream, is playing.
        assertEquals("0:07", text(R.id.time_total));
    }
}
