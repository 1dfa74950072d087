/*
 * Reads the player mode stored under player_mode in default shared preferences, STREAM when unset;
 * an unknown stored name makes valueOf throw.
 */
package com.cyrevik.Abdulbasit;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {}

    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("player_mode", PlayerMode.STREAM.name());
        return PlayerMode.valueOf(mode);
    }
}
