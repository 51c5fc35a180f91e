/*
 * Reads the default player type from the default shared preferences, falling back to STREAM when
 * none is stored; a stored name matching no constant makes valueOf throw.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static DefaultPlayerType getDefaultPlayerType(Context context) {
        return DefaultPlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("default_player_type", DefaultPlayerType.STREAM.name()));
    }
}
