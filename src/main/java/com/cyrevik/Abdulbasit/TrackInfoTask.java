package com.cyrevik.Abdulbasit;

import android.os.AsyncTask;

// Compile-only stub until issue 5.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {}
