package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev850235.app1033414.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED; extras AUDIO_CACHE_FILENAME, KEY = the uri, PATH = the downloaded file).
 * The file's map is taken from the service's registry when it is there, else read from the file
 * (or started empty when there is no file); entry KEY is marked downloaded with PATH's file name
 * and state DOWNLOADED, and the map is written back to the file. Each request ends with one local
 * broadcast, SAVED, ERROR or CANCELLED, carrying all the request's extras (so KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT). Started with startForegroundService, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    /** Set when the service is destroyed while an update runs; the update then reports CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, because each startForegroundService needs its startForeground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev850235.app1033414.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.KEY");
            String path = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.PATH");

            if (cancelled) {
                broadcast("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.CANCELLED", intent);
            } else {
                try {
                    File file = getFileStreamPath(filename);
                    AudioCacheMap cacheMap = AudioCacheService.lookupCacheMap(filename);
                    if (cacheMap == null) {
                        cacheMap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                    }
                    // The map keeps file names within the cache directory. PATH is the full path
                    // the service gave the downloader, that directory plus the name.
                    cacheMap.setFileName(key, new File(path).getName());
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheState.DOWNLOADED);
                    cacheMap.writeTo(file);
                    broadcast("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.SAVED", intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.ERROR", intent);
                }
            }
        }
        stopForeground(true);
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
