package com.mivorio.dev585695.app703883;

import android.content.Context;

/**
 * Player preferences; there is no preference screen, so the values are fixed.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
