/*
 * onStartCommand sees each intent on the main thread as it arrives and, for a cancel, records its
 * time in cancelTimes at once; IntentService then queues the intent, and onHandleIntent runs
 * queued requests one at a time on its worker thread, skipping cancel intents. This shared
 * concurrent map is how a cancel reaches a download that is running or still waiting. isCancelled
 * compares the cancel time with the request's TIMESTAMP before the connection opens and again
 * after each chunk read. Results leave only as local broadcasts whose action ends in the result
 * name.
 */
package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL intent is read
 * as soon as it arrives: it stops the running download of its URI, or skips a queued one, when
 * that was requested before the cancel. A cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Intents with this action only record a cancel time; they start no work.
     */
    private static final String CANCEL = "com.cyrevik.Abdulbasit.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra key; senders and receivers must use it with the same names.
     */
    private static final String EXTRA = "com.cyrevik.Abdulbasit.extra.";
    // The time of the latest cancel for each URI.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Names the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel is recorded
     * while earlier requests are still queued or downloading. A cancel without TIMESTAMP uses the
     * current time and so covers every request for that URI made until now.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel applies to requests for the same URI made at or before it: with a cancel at 1000, a
     * request stamped 1000 is cancelled and one stamped 1001 runs. A request without TIMESTAMP
     * reads as 0, so any recorded cancel for its URI stops it.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * The action is the fixed prefix plus the result name, such as ...broadcast.ERROR. All request
     * extras are copied in so a receiver can tell which request the broadcast concerns.
     */
    private void broadcast(Intent request, String result, long progressBytes, long totalBytes, String errorMessage) {
        Intent intent = new Intent("com.cyrevik.Abdulbasit.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Cancel intents were fully handled in onStartCommand.
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any network work, so a request cancelled while queued opens no
        // connection.
        if (isCancelled(fromUri, requestTime)) {
            broadcast(intent, "CANCELLED", 0, 0, null);
            return;
        }
        broadcast(intent, "DOWNLOADING", 0, 0, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (intent.hasExtra(EXTRA + "ACCEPT_HEADER")) {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException and ends as ERROR. For example,
            // 404 / 100 is 4.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The media type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Entries of UNACCEPTABLE_MIME_TYPES must be lowercase and without parameters to
            // match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = Math.max(connection.getContentLength(), 0); // 0: the server gave no length
            long done = 0;
            boolean cancelled = false;
            // Opening the FileOutputStream creates or truncates the target. Try-with-resources
            // closes both streams before the file is deleted or reported.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long reportTime = SystemClock.elapsedRealtime();
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked once per chunk of up to 16 KB, so a cancel takes effect after at
                    // most one more read, and the bytes of that read are not written.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second.
                    if (SystemClock.elapsedRealtime() - reportTime >= 500) {
                        // Chunks arriving 200, 450 and 520 ms after the last report produce one
                        // report, at 520.
                        reportTime = SystemClock.elapsedRealtime();
                        broadcast(intent, "PROGRESS", done, total, null);
                    }
                }
            }
            if (cancelled) {
                // The streams are already closed here, so the partial file can be removed.
                file.delete();
                broadcast(intent, "CANCELLED", done, total, null);
            } else {
                // The throttle may have skipped the last chunks, so a final PROGRESS carries the
                // full count before DOWNLOADED.
                broadcast(intent, "PROGRESS", done, total, null);
                broadcast(intent, "DOWNLOADED", done, total, null);
            }
        } catch (IOException e) {
            file.delete();
            // Also reached for a malformed URL, since MalformedURLException is an IOException. The
            // message falls back to toString when it is null.
            broadcast(intent, "ERROR", 0, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on success, cancel and error alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
