package com.cyrevik.Abdulbasit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its Shoutcast-style server's 7.html status page. A server
 * that gives no such page yields StreamMetadata.empty(), and request hears the stream's URI with
 * code -1 (no answer or an HTTP error) or -3 (a page that does not parse).
 */
class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private final StreamMetadataListener listener;
    private final TrackInfoRequest.Listener request;

    StreamMetadataTask(StreamMetadataListener listener, TrackInfoRequest.Listener request) {
        this.listener = listener;
        this.request = request;
    }

    @Override protected StreamMetadata doInBackground(String... uris) {
        try {
            // The page is at the server's root, whatever path the stream itself has.
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    request.onError(uris[0], -1);
                    return StreamMetadata.empty();
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                StreamMetadata metadata = parse(page.toString());
                if (metadata == StreamMetadata.empty()) {
                    request.onError(uris[0], -3);
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            request.onError(uris[0], -1);
            return StreamMetadata.empty();
        }
    }

    @Override protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }

    /**
     * The page is "current listeners,stream status,peak,max,unique listeners,bitrate,song title",
     * usually wrapped in html and body tags; the song title may itself hold commas.
     */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
