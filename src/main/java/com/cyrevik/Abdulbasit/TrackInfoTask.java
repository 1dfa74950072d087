package com.cyrevik.Abdulbasit;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info fetch. Audio23470 keeps the running one in infoTask and stops it with cancel(true);
 * a cancelled task tells its listener nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads a track's tags with MediaMetadataRetriever from the source setDataSource gives it.
     */
    abstract static class Tags<Params> extends TrackInfoTask<Params, TrackTags> {
        private final TrackInfoListener listener;

        Tags(TrackInfoListener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override protected void onPreExecute() {
            listener.preExecute();
        }

        @Override protected TrackTags doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    setDataSource(retriever, sources[0]);
                    TrackTags tags = new TrackTags();
                    tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    tags.artData = retriever.getEmbeddedPicture();
                    return tags;
                } finally {
                    retriever.release();
                }
            } catch (IOException | RuntimeException e) {
                // The retriever throws when it cannot open or read the source.
                return null;
            }
        }

        @Override protected void onPostExecute(TrackTags tags) {
            if (tags == null) {
                tags = new TrackTags();
            }
            // Tags hold neither stream status nor description, and no duration is estimated here.
            listener.postExecute(tags.title, tags.artist, tags.album, tags.year, null, null, tags.artData, false);
        }
    }
}
