/*
 * Reads the player type kept in the app's private preferences file under one key, as the name of a
 * PlayerType constant.
 */
package com.mivorio.dev230101.app214417;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev230101.app214417.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
