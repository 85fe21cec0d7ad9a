/*
 * Reads the player type from the default shared preferences and falls back to STREAM.
 */
package com.mivorio.dev27966.app213835;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored PlayerType name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
