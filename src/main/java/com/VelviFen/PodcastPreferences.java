/*
 * Reads the player type stored under PLAYER_TYPE as an enum constant name in private shared
 * preferences, falling back to STREAM.
 */
package com.VelviFen;

import android.content.Context;

public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.VelviFen.PodcastPreferences";
    private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE_KEY, null);
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
