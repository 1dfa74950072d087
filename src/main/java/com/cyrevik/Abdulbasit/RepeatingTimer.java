package com.cyrevik.Abdulbasit;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread once its runnable is posted; runnable reposts
 * itself while running is set.
 */
public class RepeatingTimer {
    public final Handler handler = new Handler();
    public int interval = 500;
    public boolean running;
    public final Runnable runnable;

    public RepeatingTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
