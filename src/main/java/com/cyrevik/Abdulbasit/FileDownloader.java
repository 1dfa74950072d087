package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Intent;

// Compile-only stub until issue 7.
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }

    @Override protected void onHandleIntent(Intent intent) {}
}
