package com.cyrevik.Abdulbasit;

import android.widget.Toast;

final class Audio23470_ShowTrackInfoError
    implements Runnable
{
    final Audio23470 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio23470_ShowTrackInfoError(Audio23470 audio)
    {
        this$0 = audio;
    }
}
