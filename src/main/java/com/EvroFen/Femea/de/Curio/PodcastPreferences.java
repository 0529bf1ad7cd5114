/*
 * Reads the PLAYER_TYPE key from one private SharedPreferences file and turns the stored name back
 * into a PlayerType constant.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.Context;

/**
 * Player settings kept in the app's private preferences.
 */
public class PodcastPreferences {
    private static final String PREFS_NAME = "com.EvroFen.Femea.de.Curio.PodcastPreferences";

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf needs the exact constant name; any other stored string makes it throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
