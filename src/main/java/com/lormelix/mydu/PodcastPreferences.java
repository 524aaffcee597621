package com.lormelix.mydu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the shared preferences.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.lormelix.mydu.PodcastPreferences";
    private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * Returns the player type stored in the preferences, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
