package com.cyrevik.Abdulbasit;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; the callback hears on the main thread whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
