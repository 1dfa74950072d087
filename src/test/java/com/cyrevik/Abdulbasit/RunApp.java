/*
 * Runs the nested Start test through JUnitCore from main, so Robolectric builds its sandbox
 * without a Surefire run, and turns the outcome into the process exit status. The test launches
 * the activity and prints the toolbar title, the now-playing line, each laid-out list row and the
 * visible controls. It then renders the decor view into a bitmap and saves it.
 */
package com.cyrevik.Abdulbasit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric outside Surefire (mvn -q test-compile exec:exec@run-app):
 * prints what the screen shows and writes target/screen.png.
 */
public class RunApp {
    public static void main(String[] args) {
        // Failures are collected in the Result rather than thrown, so their traces are printed to
        // stderr here.
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // A non-zero status lets the exec goal fail the build when the test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw() rasterize real pixels into the bitmap; legacy mode would
     * not render the screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Audio23470 activity = Host.launch();
            System.out.println("Title: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
            System.out.println("Now playing: " + ((TextView)activity.findViewById(R.id.track_title)).getText()
                    + "  " + ((TextView)activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
            // A RecyclerView's children are only the rows currently laid out, not the whole
            // adapter, and each row is read as a group whose first two children are TextViews.
            ViewGroup rows = activity.recyclerView;
            for (int i = 0; i < rows.getChildCount(); i++) {
                ViewGroup row = (ViewGroup)rows.getChildAt(i);
                System.out.println("Row " + i + ": " + ((TextView)row.getChildAt(0)).getText() + "  " + ((TextView)row.getChildAt(1)).getText());
            }
            StringBuilder controls = new StringBuilder("Controls:");
            // The array fixes the printed order, and hidden controls are skipped, so only what the
            // user can see is listed.
            for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat }) {
                View v = activity.findViewById(id);
                if (v.getVisibility() == View.VISIBLE) { controls.append(' ').append(v.getContentDescription()); }
            }
            System.out.println(controls);
            View root = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has zero width or height, so the layout must
            // have run by this point.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream fails if target
            // does not exist.
            try (OutputStream os = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Picture: target/screen.png");
        }
    }
}
