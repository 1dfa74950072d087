/*
 * Tests of the "Track info" dialog for asset, remote and live-stream rows, each started from a
 * saved playlist. A fetch shows a progress dialog first, then an info dialog whose optional fields
 * hide together with their headings. Tags are faked through ShadowMediaMetadataRetriever, keyed by
 * data source. Live-stream status pages come from local HttpServers that share the asked counter
 * and are stopped after each test. Further cases cover failed reads, cancelling the progress
 * dialog, and screen recreation during or after a fetch.
 */
package com.cyrevik.Abdulbasit;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Long-press a row, choose "Track info", read dialog 2. Rows come from a saved playlist file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * This status body is comma-separated. As the expected text at 409 traces it: 12 listeners,
     * online 1, peak 30, max 100, unique 9, bitrate 128, then the title "Kiraat, live", which
     * keeps its own comma.
     */
    static final String PAGE = "<html><body>12,1,30,100,9,128,Kiraat, live</body></html>";
    final Context app = RuntimeEnvironment.getApplication();
    final List<HttpServer> servers = new ArrayList<>();
    /**
     * One counter is shared by every server in a test, so it totals the status-page requests
     * across all rows.
     */
    final AtomicInteger asked = new AtomicInteger();

    /**
     * Runs after each test, so no server outlives its test.
     */
    @After public void stop() {
        for (HttpServer s : servers) { s.stop(0); }
    }

    /** A stream server on 127.0.0.1, counting the asks for 7.html; with no handler it answers 404. */
    String server(HttpHandler statusPage) throws Exception {
        // Only /7.html has a handler, so asked counts how often the app fetched this host's status
        // page. The returned stream URI points at the root.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/7.html", ex -> {
            asked.incrementAndGet();
            if (statusPage != null) { statusPage.handle(ex); } else { ex.sendResponseHeaders(404, -1); ex.close(); }
        });
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/;stream.mp3";
    }

    static HttpHandler page(String body) {
        return ex -> {
            // The byte length is known, so the response is sent with a fixed length rather than
            // chunked.
            byte[] b = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        };
    }

    /** Saves a playlist of these rows (each titled T, described D) as the app would, then starts the app. */
    Audio23470 start(String type, String... uris) throws Exception {
        // Cloning gives three separate arrays of the same length, each filled independently.
        String[] t = new String[uris.length], d = t.clone(), types = t.clone();
        Arrays.fill(t, "T");
        Arrays.fill(d, "D");
        Arrays.fill(types, type);
        Host.savePlaylist(uris, t, d, types);
        return Host.launch();
    }

    /** Long-presses the row, chooses "Track info" and gives the dialog shown last. */
    static Dialog info(Audio23470 activity, int row) {
        assertTrue(Host.rowMenu(activity, row, "Track info"));
        // If the fetch has not finished, this is the progress dialog rather than the info dialog.
        return ShadowDialog.getLatestDialog();
    }

    Dialog info(String uri, String type) throws Exception {
        return info(start(type, uri), 0);
    }

    /** The text of a field, or null when the field and its heading are hidden. */
    static String field(Dialog d, int text, int heading) {
        // A field and its heading must always share one visibility; a mismatch fails here.
        TextView v = d.findViewById(text);
        assertEquals(v.getVisibility(), d.findViewById(heading).getVisibility());
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    static void assertShows(Dialog d, String title, String artist, String album, String year, String shoutcast, String description) {
        // Only d may still be showing, which proves any progress dialog shown before it was
        // dismissed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertEquals(shown == d, shown.isShowing()); // the progress dialog is gone
        }
        assertEquals(title, ((TextView)d.findViewById(R.id.title_text)).getText().toString());
        assertEquals(artist, field(d, R.id.artist_text, R.id.artist_heading));
        assertEquals(album, field(d, R.id.album_text, R.id.album_heading));
        assertEquals(year, field(d, R.id.year_text, R.id.year_heading));
        assertEquals(shoutcast, field(d, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals(description, field(d, R.id.description_text, R.id.description_heading));
    }

    @Test public void assetTrackShowsItsTags() throws Exception {
        // The transform names every opened descriptor "asset@" plus its offset. The key built from
        // the asset's start offset therefore matches what the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + app.getAssets().openFd("audio/track1.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Abdulbasit");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1967");
        // Album and status are hidden. The description "D" comes from the saved playlist, not from
        // the tags.
        assertShows(info("track1.wav", "audio"), "Al-Fatiha", "Abdulbasit", null, "1967", null, "D");
    }

    @Test public void rotatingWhileAnAssetsTagsLoadKeepsTheFetch() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + app.getAssets().openFd("audio/track2.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Al-Mulk");
        Audio23470 activity = start("audio", "track2.wav");
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the fetch stays pending across the
        // recreation and the progress dialog is still up.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(info(activity, 0) instanceof ProgressDialog);
        // The list comes back from the playlist manager only after the new screen is restored.
        Host.controller.recreate();
        // The held work runs only after recreation, so its result must reach the restored screen's
        // dialog.
        held.forEach(Runnable::run);
        Host.idle();
        assertShows(ShadowDialog.getLatestDialog(), "Al-Mulk", null, null, null, null, "D");
    }

    @Test public void remoteTrackShowsTagsReadFromItsUrl() throws Exception {
        String uri = server(null).replace(";stream.mp3", "sura.mp3"), bad = uri + "?gone";
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Ya-Sin");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Mujawwad");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        Audio23470 activity = start("audio", uri, bad);
        assertShows(info(activity, 0), "Ya-Sin", null, "Mujawwad", null, null, "D");
        // Tags that cannot be read: the progress dialog goes and the user is told.
        Dialog d = info(activity, 1);
        // After a failed read, the progress dialog is dismissed and no info dialog replaces it.
        assertTrue(d instanceof ProgressDialog && !d.isShowing());
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test public void liveStreamShowsItsServersFigures() throws Exception {
        String n = System.lineSeparator();
        // Row 0 has a real status page, row 1 gets a 404, and row 2 serves a page that is not a
        // status page.
        Audio23470 activity = start("live_stream", server(page(PAGE)), server(null), server(page("<html><body>Stream, not, a, status, page, at, all</body></html>")));
        // The title gains two line breaks and the server's title. The server's figures fill the
        // status field, one per line.
        assertShows(info(activity, 0), "T" + n + n + "Kiraat, live", null, null, null,
                "Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbps", "D");
        // A server with no status page, or another page: the item's plain info, and that server
        // is not asked again, after a rotation too.
        for (int row : new int[] { 1, 1, 2, 2 }) {
            assertShows(info(activity, row), "T", null, null, null, null, "D");
            if (row == 2) {
                Host.controller.recreate();
                Host.idle();
                activity = Host.controller.get();
            }
        }
        assertEquals(3, asked.get());
    }

    @Test public void assetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        // A missing asset falls back to the playlist's title and description.
        assertShows(info("missing.wav", "audio"), "T", null, null, null, null, "D");
    }

    @Test public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpHandler answer = page(PAGE);
        Dialog d = info(server(ex -> {
            // The user cancels while the server is still answering.
            new Handler(Looper.getMainLooper()).post(() -> {
                ShadowDialog.getLatestDialog().cancel();
                cancelled.countDown();
            });
            try { cancelled.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
            answer.handle(ex);
        }), "live_stream");
        assertTrue(d instanceof ProgressDialog);
        // The cancelled progress dialog is the latest one and is no longer showing.
        assertFalse(d.isShowing());
    }

    @Test public void rotatingKeepsTheInfoDialog() throws Exception {
        Dialog before = info(server(page(PAGE)), "live_stream");
        String title = ((TextView)before.findViewById(R.id.title_text)).getText().toString();
        String status = field(before, R.id.shoutcast_text, R.id.shoutcast_heading);
        // Recreation must show a new dialog instance with the same title and status text.
        Host.controller.recreate();
        Host.idle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertShows(after, title, null, null, null, status, "D");
    }
}
