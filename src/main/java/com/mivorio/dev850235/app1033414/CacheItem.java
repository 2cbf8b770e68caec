package com.mivorio.dev850235.app1033414;

/**
 * The cache record of one audio uri, as AudioCacheMap keeps it and hands out copies of it:
 * whether its file is downloaded, the file's name within the cache directory, its state and the
 * saved playback position in milliseconds.
 */
public class CacheItem {
    public boolean downloaded;
    /** A file name within the cache directory; "" when none was given yet. */
    public String filePath;
    public CacheState state;
    public int position;

    /**
     * Sent by name in STATUS_CHANGE broadcasts and stored by name in the cache file, so the names
     * must stay stable.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        /** The file is in the cache, or was deleted and may be downloaded again. */
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    CacheItem(boolean downloaded, String filePath, CacheState state, int position) {
        this.downloaded = downloaded;
        this.filePath = filePath;
        this.state = state;
        this.position = position;
    }

    /** A new item for an untracked uri: not downloaded, no file, state NONE, position 0. */
    public static CacheItem empty() {
        return new CacheItem(false, "", CacheState.NONE, 0);
    }
}
