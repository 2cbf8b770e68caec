package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (by name, in the app's files directory) into an AudioCacheMap for
 * AudioCacheService. The map is published with AudioCacheService.registerCacheMap under the file
 * name before LOADED is broadcast, because the service takes it from the registry. Each request
 * ends with one local broadcast: LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, carrying FILENAME and
 * the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev850235.app1033414.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev850235.app1033414.extra.MERGE_AND_DELETE";

    /** Set when the service is destroyed while a load runs; the load then reports CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }

        AudioCacheMap cacheMap;
        try {
            cacheMap = AudioCacheMap.readFrom(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }

        // Checked before publishing, so a cancelled load leaves the registry as it was.
        if (cancelled) {
            broadcast("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            return;
        }

        AudioCacheService.registerCacheMap(filename, cacheMap);
        broadcast("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
