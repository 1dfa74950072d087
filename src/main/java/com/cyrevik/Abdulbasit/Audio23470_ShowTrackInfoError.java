/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.cyrevik.Abdulbasit;

import android.widget.Toast;

final class Audio23470_ShowTrackInfoError
    implements Runnable
{
    final Audio23470 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio23470_ShowTrackInfoError(Audio23470 activity)
    {
        this.activity = activity;
    }
}
