package com.mivorio.dev850235.app1033414;

/**
 * Holds the listener of the Shoutcast status lookup (Downloader).
 */
class PlaylistCallback {

    /**
     * Receives the result of a Downloader, on the main thread. onError gets the stream uri and a
     * code: -1 the source answered with something that is not a status page, -2 connection or IO
     * failure, -3 the source answered with an HTTP error status.
     */
    interface Listener {

        void onMediaInfoLoaded(ShoutcastInfo info);

        void onError(String source, int code);
    }
}
