package com.mivorio.dev850235.app1033414;

/**
 * The cache settings, held in static fields so that AudioCacheService and the pages' CacheSyncTask
 * read them without a Context. Nothing in the app changes them yet, so the defaults apply: cached
 * files are kept, nothing is downloaded automatically, and the cache is enabled.
 */
public final class CachePrefs {
    static volatile boolean keepCachedFiles = true;
    static volatile boolean autoDownload = false;
    static volatile boolean cacheEnabled = true;

    private CachePrefs() {
    }

    /** False makes CacheSyncTask clear the downloaded flag of every entry on its next pass. */
    public static boolean keepCachedFiles() {
        return keepCachedFiles;
    }

    /** True makes CacheSyncTask queue a download for every QUEUED entry it finds. */
    public static boolean isAutoDownload() {
        return autoDownload;
    }

    /** False stops AudioCacheService from starting downloads and deleting cached files. */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }
}
