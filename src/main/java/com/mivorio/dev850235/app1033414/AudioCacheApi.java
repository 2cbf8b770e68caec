package com.mivorio.dev850235.app1033414;

import java.io.File;

/**
 * Calls the pages make on the bound AudioCacheService. getItemPath is a default method here because
 * the service itself does not declare it.
 */
public interface AudioCacheApi {
    /** Stores the saved playback position (in milliseconds) of the entry for key. */
    void setSavedPosition(String key, int position);

    /**
     * The absolute path of a cache file name: the cache directory plus the name. For example
     * "3f2a.mp3" gives ".../Android/data/com.mivorio.dev850235.app1033414/cache/audio/3f2a.mp3".
     * An absolute name is returned as is.
     */
    default String getItemPath(String fileName) {
        if (new File(fileName).isAbsolute())
            return fileName;
        return new File(AudioCacheMap.getCacheDirectory(), fileName).getAbsolutePath();
    }
}
