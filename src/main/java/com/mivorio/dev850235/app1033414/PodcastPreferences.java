package com.mivorio.dev850235.app1033414;

import android.content.Context;

/**
 * Player settings read by the pages when they start.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player to use. PlayerType has the single STREAM player and no setting chooses another,
     * so this is always STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
