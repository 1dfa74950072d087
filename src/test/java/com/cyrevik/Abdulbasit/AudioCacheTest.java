/*
 * Robolectric tests of downloading, cancelling, deleting and persisting audio cache entries,
 * driven through the playlist screen's row context menus. setUp resets the static cache registry
 * and the LocalBroadcastManager singleton, starts a loopback HTTP server whose reply depends on
 * the path, saves a four-row playlist pointing at it, and records AudioCache broadcasts into
 * heard. Each test launches the screen, picks menu items by row and title, then checks the
 * service's item status, the file on disk, the saved cache file and the heard list.
 */
package com.cyrevik.Abdulbasit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioCacheTest {
    /**
     * PRE prefixes action names; EXTRA prefixes extra keys such as FROM_URI, FILE and
     * ERROR_MESSAGE.
     */
    static final String PRE = "com.cyrevik.Abdulbasit.", EXTRA = PRE + "extra.";
    /**
     * Every reply body; setUp fills it with 7s so a downloaded file can be compared byte for byte
     * with Arrays.equals.
     */
    static final byte[] BODY = new byte[20000];
    /**
     * Row i is served at base + NAMES[i]; the server keys on the substrings page, missing and
     * slow, so track.mp3 gets a plain 200 audio reply.
     */
    static final String[] NAMES = { "track.mp3", "page.mp3", "missing.mp3", "slow.mp3" };
    HttpServer server;
    String base;
    /**
     * Each broadcast as "ACTION uri" or "ACTION uri: message", in arrival order; tests compare the
     * whole list.
     */
    final List<String> heard = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        // Android starts each test's process anew: no cache maps and no receivers of earlier tests
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Nulling mInstance makes the next getInstance build a fresh manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Arrays.fill(BODY, (byte)7);
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends slow chunked, with no size given in advance; missing gets status
            // 404 but still a body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("slow") ? 0 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // slow writes 200 chunks with 20 ms pauses, at least 4 s and 4,000,000 bytes,
                // giving a test time to cancel mid-download; other paths write BODY once.
                for (int i = 0; i < (path.contains("slow") ? 200 : 1); i++) {
                    out.write(BODY);
                    out.flush();
                    Thread.sleep(path.contains("slow") ? 20 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool lets the slow reply keep sending while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The saved list the screen loads at start
        String[] uris = new String[4];
        for (int i = 0; i < 4; i++) { uris[i] = uri(i); }
        // Four rows, one per NAMES entry, each pointing at the local server.
        Host.savePlaylist(uris, NAMES, new String[4], new String[] { "audio", "audio", "audio", "audio" });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR" }) { filter.addAction(PRE + "AudioCache.broadcast." + action); }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String heardNow = intent.getAction().replace(PRE + "AudioCache.broadcast.", "") + " "
                        + intent.getStringExtra(EXTRA + (intent.hasExtra(EXTRA + "FROM_URI") ? "FROM_URI" : "FILE"))
                        + (intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? ": " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : "");
                // Not "ERROR ": the first start finds no audio_cache.dat
                if (!heardNow.equals("ERROR ")) { heard.add(heardNow); }
            }
        }, filter);
    }

    @After public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges, such as a slow reply still
        // sending.
        server.stop(0);
    }

    /**
     * For example row 3 gives base + "slow.mp3".
     */
    String uri(int row) {
        return base + NAMES[row];
    }

    static AudioCacheService cache() {
        return Host.instance(AudioCacheService.class);
    }

    static AudioCacheMap saved(Context context, String fileName) throws Exception {
        // Reads the cache file from disk, so assertions see what was saved rather than the
        // in-memory map.
        return AudioCacheLoader.read(context, fileName);
    }

    /**
     * Row 0 gets a 200 audio reply, so the download completes: the file lies under the cache
     * directory with BODY's bytes, the item is DOWNLOADED and saved in memory and in
     * audio_cache.dat, one DOWNLOADED broadcast arrives, and the download ran in the foreground
     * under the download notification and left it.
     */
    @Test public void downloadFetchesPinsBroadcastsAndSaves() throws Exception {
        Audio23470 a = Host.launch();
        assertTrue(Host.rowMenu(a, 0, "Download"));
        String path = cache().getPath(uri(0));
        assertTrue(path.startsWith(cache().cache.getDirectory()));
        assertTrue(Arrays.equals(BODY, Files.readAllBytes(new File(path).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(uri(0)).status);
        assertTrue(cache().isSaved(uri(0)));
        assertEquals(Arrays.asList("DOWNLOADED " + uri(0)), heard);
        assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertTrue(saved(a, "audio_cache.dat").isSaved(uri(0)));
        // Now downloaded: the row offers deleting, not downloading
        assertFalse(Host.rowMenu(a, 0, "Download"));
    }

    @Test public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        Audio23470 a = Host.launch();
        // Chosen without Host.rowMenu, which would wait for the download to end
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Row 3 is slow.mp3, whose reply lasts long enough to cancel.
        a.recyclerView.findViewHolderForAdapterPosition(3).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("Download".contentEquals(menu.getItem(i).getTitle())) { a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i)); }
        }
        // Hands the start intent the menu queued to FileDownloader; the loop below then waits for
        // bytes to arrive.
        Host.instance(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        File file = new File(cache().getPath(uri(3)));
        // Polls up to 500 times at 10 ms, about 5 s, until the first bytes land, so the cancel
        // meets a partly written file.
        for (int i = 0; i < 500 && file.length() == 0; i++) { Thread.sleep(10); }
        assertTrue(file.length() > 0);
        // Cancelling sets CANCELLED, removes the partial file and unpins the item, and the row
        // then offers Download again.
        assertTrue(Host.rowMenu(a, 3, "Cancel download"));
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri(3)).status);
        assertFalse(file.exists());
        assertFalse(cache().isSaved(uri(3)));
        assertTrue(Host.rowMenu(a, 3, "Download"));
    }

    /**
     * page.mp3 answers text/html and missing.mp3 answers 404, so both end as ERROR with the reason
     * in the broadcast and no file; offline, Download on row 0 creates no item and starts no
     * service.
     */
    @Test public void serverErrorsGiveErrorAndNoNetworkNoDownload() throws Exception {
        Audio23470 a = Host.launch();
        assertTrue(Host.rowMenu(a, 1, "Download"));
        assertTrue(Host.rowMenu(a, 2, "Download"));
        assertEquals(Arrays.asList("ERROR " + uri(1) + ": Unacceptable content type text/html; charset=utf-8", "ERROR " + uri(2) + ": HTTP 404 Not Found"), heard);
        for (int row = 1; row <= 2; row++) {
            assertEquals(CacheItem.Status.ERROR, cache().getItem(uri(row)).status);
            assertFalse(new File(cache().getPath(uri(row))).exists());
        }
        // A null active network stands for being offline.
        shadowOf((ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Host.rowMenu(a, 0, "Download"));
        assertFalse(cache().hasItem(uri(0)));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test public void deleteDownloadRemovesFileAndUnpins() throws Exception {
        Audio23470 a = Host.launch();
        Host.rowMenu(a, 0, "Download");
        String path = cache().getPath(uri(0));
        // Deleting the local file needs no network
        shadowOf((ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Host.rowMenu(a, 0, "Delete download"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isSaved(uri(0)));
        // The entry stays, back at READY, rather than being removed.
        assertEquals(CacheItem.Status.READY, cache().getItem(uri(0)).status);
        // heard.get(0) is the DOWNLOADED broadcast from the earlier download; DELETED follows it.
        assertEquals("DELETED " + uri(0), heard.get(1));
    }

    @Test public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records each data source the player opens and reports a 60000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
        Audio23470 a = Host.launch();
        assertTrue(Host.rowMenu(a, 0, "Download and play"));
        AudioService player = Host.instance(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(uri(0), player.getCurrentItem().uri);
        // Exactly one source was opened: the cached file's file URI, not the HTTP URI.
        assertEquals(Arrays.asList(DataSource.toDataSource(a, Uri.fromFile(new File(cache().getPath(uri(0)))))), played);
    }

    /**
     * Row 1 has no position yet, so Back to start is absent. Row 1 then row 0 each play 2 s and
     * pause, leaving row 1's resume position at 2000 ms or more; Back to start on row 1 clears
     * only the stored position, while on row 0, the current item, it also seeks the player to 0.
     */
    @Test public void backToStartRewindsThePlayingRowOrResetsAnotherRowsPosition() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio23470 a = Host.launch();
        AudioService player = Host.instance(AudioService.class);
        assertFalse(Host.rowMenu(a, 1, "Back to start"));
        for (int row : new int[] { 1, 0 }) {
            Host.rowMenu(a, row, "Play");
            // Advances the scheduler 2000 ms so the playback position moves.
            Host.idleFor(2000);
            Host.rowMenu(a, row, "Pause");
        }
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(map.getResumePosition(uri(1)) >= 2000);
        assertTrue(Host.rowMenu(a, 1, "Back to start"));
        assertEquals(0, map.getResumePosition(uri(1)));
        // The player still holds row 0, untouched by resetting row 1.
        assertTrue(player.getCurrentPosition() >= 2000);
        assertTrue(Host.rowMenu(a, 0, "Back to start"));
        assertEquals(0, map.getResumePosition(uri(0)));
        assertEquals(0, player.getCurrentPosition());
    }

    /**
     * An older Audio23470_cache.dat with row 1 at 1234 ms is merged into audio_cache.dat on first
     * launch and deleted; a relaunch after resetting the registry recovers it from file, and
     * LOAD_CACHE rereads the file, picking up row 2's 99.
     */
    @Test public void cacheSurvivesRestartAndOlderFileIsMerged() throws Exception {
        AudioCacheMap older = new AudioCacheMap(null);
        older.setResumePosition(uri(1), 1234);
        // Written under the older name before the first launch.
        AudioCacheSaver.write(app, "Audio23470_cache.dat", older);
        Audio23470 a = Host.launch();
        assertEquals(1234, cache().getItem(uri(1)).resumePosition);
        // The older file is gone and its entries are saved in the shared one
        assertFalse(app.getFileStreamPath("Audio23470_cache.dat").exists());
        assertEquals(1234, saved(a, "audio_cache.dat").getResumePosition(uri(1)));
        // A new process: the map comes back from the file
        Host.controller.pause().stop().destroy();
        // Clears the in-memory registry so nothing carries over from the previous launch.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host.launch();
        assertEquals(1234, cache().getItem(uri(1)).resumePosition);
        // LOAD_CACHE reads the file again
        older.setResumePosition(uri(2), 99);
        AudioCacheSaver.write(app, "audio_cache.dat", older);
        // Starts AudioCacheService with LOAD_CACHE; the idle call lets it run.
        app.startService(new Intent(PRE + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        Host.idle();
        assertEquals(99, cache().getItem(uri(2)).resumePosition);
    }

    /**
     * A download started with AUDIO_CACHE_FILENAME other.dat records DOWNLOADED and saved in
     * other.dat rather than in the screen's audio_cache.dat map, yet the broadcast is still sent.
     */
    @Test public void downloadForAnotherCacheFileIsMarkedThere() throws Exception {
        Host.launch();
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri(0));
        // createPath gives a target inside the running cache's directory; only the recorded cache
        // file differs.
        intent.putExtra(EXTRA + "TO_PATH", cache().cache.createPath(uri(0)));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat");
        app.startService(intent);
        Host.idle();
        AudioCacheMap other = saved(app, "other.dat");
        assertTrue(other.isSaved(uri(0)));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri(0)));
        assertFalse(cache().hasItem(uri(0)));
        assertEquals(Arrays.asList("DOWNLOADED " + uri(0)), heard);
    }

    /**
     * audio_cache.dat holds row 1 pinned to a path with no file and row 0 queued. On Wi-Fi the
     * launch finishes row 0's download and unpins row 1, which then offers no Delete download; row
     * 3, played and then kept through a stop and restart of the screen, still reads STREAMING.
     */
    @Test public void launchAndBindingBringStatesInLine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPinned(uri(1), true);
        // A pinned entry whose file does not exist; after launch it is no longer saved.
        map.lookup(uri(1)).filePath = "/gone.mp3";
        map.setStatus(uri(0), CacheItem.Status.QUEUED);
        AudioCacheSaver.write(app, "audio_cache.dat", map);
        // On an unmetered network a queued download restarts at once
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Audio23470 a = Host.launch();
        assertTrue(cache().isSaved(uri(0)) && new File(cache().getPath(uri(0))).exists());
        assertFalse(cache().isSaved(uri(1)));
        assertFalse(Host.rowMenu(a, 1, "Delete download"));
        Host.rowMenu(a, 3, "Play");
        Host.controller.pause().stop();
        // Stopping and restarting the activity rebinds it to the running player before the status
        // is read.
        Host.controller.restart().resume();
        Host.idle();
        assertEquals(CacheItem.Status.STREAMING, cache().getItem(uri(3)).status);
    }

    /**
     * An earlier run left row 0 QUEUED and row 1 DOWNLOADING; each row offers Cancel download,
     * which sets CANCELLED, and a fresh Download on row 0 then succeeds and saves it.
     */
    @Test public void leftoverQueuedOrDownloadingEntryIsCancelled() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(uri(0), CacheItem.Status.QUEUED);
        map.setStatus(uri(1), CacheItem.Status.DOWNLOADING);
        AudioCacheSaver.write(app, "audio_cache.dat", map);
        // On a metered network the queued one waits
        Audio23470 a = Host.launch();
        for (int row = 0; row < 2; row++) {
            assertTrue(Host.rowMenu(a, row, "Cancel download"));
            assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri(row)).status);
        }
        assertTrue(Host.rowMenu(a, 0, "Download"));
        assertTrue(cache().isSaved(uri(0)));
    }
}
