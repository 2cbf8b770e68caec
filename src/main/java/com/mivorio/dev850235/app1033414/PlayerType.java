package com.mivorio.dev850235.app1033414;

/**
 * The kinds of player the pages can drive. The app has one, the streaming AudioService player;
 * its ordinal 0 is the PLAYER_TYPE extra the pages send.
 */
enum PlayerType {
    STREAM
}
