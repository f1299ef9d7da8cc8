/*
 * Reads the playback choice from the default shared preferences each time it is asked.
 */
package com.mivorio.dev540217.app737912;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, in the app's default shared preferences.
 */
public class PodcastPreferences {
    /** The player type stored under "player_type"; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        // Nothing is cached. A stored string that names no PlayerType makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
