package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to the file of that
 * name in the app's files directory. Each request ends with one local broadcast, SAVED, ERROR or
 * CANCELLED, carrying FILENAME. Started with startForegroundService, so every start enters the
 * foreground at once; the foreground ends when the request has been handled.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev850235.app1033414.extra.FILENAME";

    /** Set when the service is destroyed while a save runs; the save then reports CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet foreground notification of the saver and the updater, on AudioCacheService's
     * "audio_cache" channel, which exists by the time the service starts them.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, because each startForegroundService needs its startForeground,
        // also when the request waits behind another one.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.lookupCacheMap(filename);

        if (cacheMap == null) {
            // nothing registered under the name, so there is nothing to save
            broadcast("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.ERROR", filename);
        } else if (cancelled) {
            broadcast("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.CANCELLED", filename);
        } else {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                broadcast("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.SAVED", filename);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.ERROR", filename);
            }
        }
        stopForeground(true);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
