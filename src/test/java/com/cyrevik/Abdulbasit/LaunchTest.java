/*
 * Launches the app once through Host and checks the starting screen. The toolbar title is "Audio",
 * no track is shown, every playback control is visible except Pause, and the options menu has its
 * items with repeat off checked.
 */
package com.cyrevik.Abdulbasit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensListWithToolbarControlsAndMenu() {
        Audio23470 activity = Host.launch();

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        assertEquals("Audio", toolbar.getTitle().toString());
        assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        // Every one of these controls is visible before anything plays, while Pause stays hidden
        // until playback begins.
        for (int id : new int[] { R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        for (int id : new int[] { R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode_on, R.id.repeat_mode_all }) {
            assertNotNull(menu.findItem(id));
        }
        // Repeat off is the checked repeat choice on a first launch.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }
}
