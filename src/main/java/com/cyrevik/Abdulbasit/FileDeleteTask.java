package com.cyrevik.Abdulbasit;

import android.os.AsyncTask;

// Compile-only stub until issue 7.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    public FileDeleteTask(Callback callback) {}

    @Override protected Boolean doInBackground(String... paths) { return false; }
}
