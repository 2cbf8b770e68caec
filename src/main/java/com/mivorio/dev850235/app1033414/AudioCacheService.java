/*
 * Keeps one in-memory AudioCacheMap for the current cache file and coordinates the separate
 * services that load, save, download and update it, talking to them only through intents and
 * in-process local broadcasts. Callers bind or send actions to switch files, start or cancel
 * downloads and delete cached audio, then learn the outcome from AudioCache broadcasts that this
 * service sends after its four receivers handle reports from FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. A static registry maps filenames to map objects, because
 * those intents carry only a filename. Two timestamps decide whether the map still needs saving,
 * and a counter of started downloads holds the foreground notification until it drops to zero,
 * when the map is saved.
 */
package com.mivorio.dev850235.app1033414;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev850235.app1033414.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance wrapped in a ServiceBinder from onBind, while started clients
 * drive it with the actions handled in onStartCommand; both reach the same cacheMap and file-name
 * state.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose entries cacheMap holds; empty until setCurrentFile runs. It is
     * stamped on each download so FileDownloaderReceiver can tell whether a report belongs to this
     * map.
     */
    private String currentFileName = "";
    /**
     * A file waiting to be loaded once the running save ends; every branch of the saver receiver
     * starts it, and startLoading or a LOADED report for it clears it.
     */
    private String queuedFileName = "";
    /**
     * File that AudioCacheSaver is working on, null until onCreate sets it to "". startSaving
     * drops a second request for the same name, and the saver receiver ignores reports for any
     * other name.
     */
    private String savingFileName;
    /**
     * File that AudioCacheLoader is working on; startLoading skips a repeat request for it, and
     * the CANCELLED, FILE_NOT_FOUND and ERROR handlers act only on this name before resetting it
     * to "".
     */
    private String loadingFileName;
    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;
    /**
     * Stamped by status changes, loads and merges; compared with lastSavedTime in
     * hasUnsavedChanges.
     */
    private long lastChangedTime;
    /**
     * Stamped only when the saver reports SAVED, so a cancelled or failed save leaves the map
     * counted as unsaved.
     */
    private long lastSavedTime;
    /**
     * Shared by every instance of this class and created on first registration; a
     * ConcurrentHashMap so lookups and updates from different threads do not corrupt it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers cacheMap under filename, or removes the entry when cacheMap is null, so the map
     * can be found again from the filename alone. An empty or null filename is ignored.
     */
    static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null)
            return;

        if (cacheMap == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, cacheMap);
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map is
     * stored under the name.
     */
    static AudioCacheMap lookupCacheMap(String filename) {
        return (filename == null || filename.length() == 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
    }

    /**
     * Saves the current map only when it changed after the last save; for example lastChangedTime
     * 2000 and lastSavedTime 1500 starts a save, equal values do not.
     */
    private void persistIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a file no longer needs loading,
     * so loadAndMerge skips it later; null or empty names are ignored.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        // For a file named "old.cache" the key written is "notfound_old.cache"; apply() writes the
        // change in the background without reporting failure.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Hands a map to AudioCacheSaver as a foreground service; nothing happens for an empty name, a
     * null map or a name already being saved.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null) {
            return;
        }

        if (filename.equals(this.savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map must be registered before the saver starts, since the intent carries only the
        // filename.
        AudioCacheService.registerCacheMap(filename, cacheMap);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILENAME", filename);

        // Set before the start call so a second request for this name arriving meanwhile is
        // dropped by the check above.
        this.savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles saver results for the file in savingFileName only. Each outcome re-broadcasts as an
     * AudioCache action, clears savingFileName and then starts a load that was waiting in
     * queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;

                // Only a completed save moves lastSavedTime forward, which makes hasUnsavedChanges
                // false until the next change.
                lastSavedTime = System.currentTimeMillis();
                broadcastSaved(filename);
                // Cleared after the broadcast so a new save of the same name is accepted from here
                // on.
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    // startLoading clears this itself when it starts the load, but returns early
                    // when the name is already loading, so it is cleared here as well.
                    queuedFileName = "";
                }

            } else if ("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;

                broadcastCancelled(filename);
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }

            } else if ("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;

                broadcastError();
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results of two kinds: ordinary loads of the current file, and loads flagged
     * MERGE_AND_DELETE that loadAndMerge starts to fold an older cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;

                // Merge reports are handled here and never reach the ordinary path below, because
                // this branch always returns.
                if (intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.MERGE_AND_DELETE", false)) {
                    boolean changed = false;
                    // A merge report for the current file itself is ignored.
                    if (filename.length() > 0 && !filename.equals(currentFileName)) {
                        // If no map is registered under the loaded name, nothing is merged and no
                        // LOADED broadcast is sent.
                        AudioCacheMap loadedMap = AudioCacheService.lookupCacheMap(filename);
                        if (loadedMap != null) {
                            // Rebinding both listeners makes deletes and status changes of the
                            // adopted map reach this service.
                            loadedMap.deleteListener = cacheMapListener;
                            loadedMap.statusListener = cacheMapStatusListener;
                            // the loaded map takes over the entries of the current one
                            if (loadedMap != cacheMap && cacheMap != null) {
                                loadedMap.merge(cacheMap);
                            }
                            // The loaded map now holds the merged entries and is registered under
                            // currentFileName, so the next save writes them under the current name
                            // rather than the old one.
                            cacheMap = loadedMap;
                            AudioCacheService.registerCacheMap(currentFileName, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the old cache file is removed once merged.
                            File fileToDelete = getFileStreamPath(filename);
                            final String filePath = fileToDelete.getAbsolutePath();

                            if (fileToDelete.exists()) {
                                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // result ignored, the file is only cleaned up
                                    }
                                })).execute(filePath);
                            }

                            // Flagging the name and dropping its registry entry stops loadAndMerge
                            // from loading the deleted file again.
                            markFileNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null)
                                cacheMaps.remove(filename);
                            changed = true;
                        }
                    }
                    // Stamping lastChangedTime makes the merged map count as unsaved, so the next
                    // persistIfChanged writes it.
                    if (changed) {
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // An ordinary LOADED report for a file other than the current one is ignored, for
                // example after switchToFile already moved to another file.
                if (!filename.equals(currentFileName))
                    return;

                // With update true, the map registered under filename absorbs the entries of the
                // in-memory map before it becomes cacheMap.
                setCurrentFile(filename, true);

                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }

                // The loaded map counts as changed, so the next persistIfChanged saves it.
                lastChangedTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFileName = "";
            } else if ("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
                // Only a cancellation of the load in progress is re-broadcast and clears
                // loadingFileName.
                if (filename == null)
                    return;
                if (filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
                // For merge loads a missing file is only recorded, silently; an ordinary load of
                // the file in loadingFileName reports an error instead.
                if (intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.MERGE_AND_DELETE", false)) {
                    // keep track of notfound files
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
                // Errors from merge loads are dropped; only an ordinary load of the file in
                // loadingFileName re-broadcasts an error.
                if (!intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader reports. A report counts when its AUDIO_CACHE_FILENAME matches the
     * current file or its URI is tracked in cacheMap; the action checks are separate ifs, but at
     * most one matches a given action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache file that was current when the download started, as stamped by
            // startDownload or cancelDownload.
            String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFileName);

            if ("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // DOWNLOADING marks the URI and adds it to pendingDownloads; a URI already added
                // by startDownload stays a single entry in the set.
                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    // get to path
                    String toPath = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    // get to path
                    String toPath = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH");
                    // The downloaded flag is set before the status so that status listeners
                    // already see the item as downloaded.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                    // check if autoplay is expected
                    if (intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", false)) {
                        // The requester's PendingIntent is fired here to start playback; a
                        // cancelled PendingIntent is ignored.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Read before the removal below, which would otherwise make isPendingDownload
                    // false.
                    boolean isPendingDownload = isCurrentFile || isPendingDownload(fromUri);
                    // The set is dropped once empty; addPendingDownload and isPendingDownload
                    // accept a null set.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only counted downloads release the count, and it never goes below zero. With
                    // two downloads started the count is 2; the first report brings it to 1 and
                    // the notification stays, the second brings it to 0, saves the map and removes
                    // the notification.
                    if (isPendingDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download stamped with another cache file is handed to AudioCacheUpdater with
                // SET_DOWNLOADED, carrying the original extras plus the file, key and path, so
                // that file's stored map records it. This runs whether or not the block above
                // handled the URI.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updateIntent = new Intent("com.mivorio.dev850235.app1033414.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.mivorio.dev850235.app1033414.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // Progress updates the shared notification; totals arrive as longs and are narrowed to
            // int for setProgress.
            if ("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev850235.app1033414.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev850235.app1033414.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH");
                    String filenameText = "";
                    if (toPath != null) {
                        // Shows only the last path segment: "/music/a/song.mp3" gives "song.mp3",
                        // "C:\\a\\song.mp3" with no '/' gives "song.mp3", and a path with no
                        // separator is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filenameText = toPath.substring(pos + 1);
                        } else {
                            filenameText = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // A cancelled download is marked CANCELLED and releases its count the same way a
                // finished one does, saving the map when the count reaches zero.
                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // A failed download is marked ERROR and reported before its count is released.
                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries it in the FILE extra; without
                    // one, broadcastError sends an empty FILE extra instead.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev850235.app1033414.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file; only
     * the KEY extra identifies the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.PATH");
                    // check if autoplay is expected
                    if (intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // A key already removed by the DOWNLOADED handler is not counted twice, so the
                    // count drops only if the key is still pending.
                    boolean isPendingDownload = isPendingDownload(key);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is re-broadcast for any non-empty key, pending or not.
                    broadcastDownloaded(key, path);
                    if (isPendingDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.KEY");
                // Cancelled and failed updates only release a pending count; nothing is
                // re-broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this process; every receiver and broadcast in this class
        // goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map with the delete listener; it is replaced
        // only if it is missing or the EMPTY instance, and the status listener is attached here
        // because the initializer passes only the delete listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = cacheMapStatusListener;

        // Each receiver is created and registered once; the null checks keep a second onCreate on
        // the same instance from registering twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1033414.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName starts as "" once the saver receiver is registered, so no earlier
                // save blocks startSaving.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFileName starts as "" once the loader receiver is registered, so
                // startLoading accepts any name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; every path returns START_NOT_STICKY, so the system does not
        // restart the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev850235.app1033414.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.mivorio.dev850235.app1033414.AudioCache.action.SAVE_CACHE")) {
            // get filename
            String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
            // An empty or missing filename falls back to the current file; if both are empty,
            // startSaving does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // check for 'only if changed'
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed after the last
            // completed save.
            if (onlyIfChanged && !hasUnsavedChanges())
                return START_NOT_STICKY;
            saveCacheFile(filename);
        } else if (action.equals("com.mivorio.dev850235.app1033414.AudioCache.action.LOAD_CACHE")) {
            // get filename
            String filename = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // startLoading ignores an empty name and a name already loading.
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev850235.app1033414.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev850235.app1033414.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY_INTENT");
            // The returned flag is dropped; results arrive as DOWNLOADING, DOWNLOADED,
            // ALREADY_IN_CACHE or ERROR broadcasts.
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev850235.app1033414.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Queries below read the current map and return false, "" or CacheItem.empty() while cacheMap
     * is null, as after onDestroy.
     */
    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }
        return "";
    }

    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Builds the notification template once and reuses it; setContentText and setProgress calls
     * change this shared builder, so each build() shows the latest values set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Queues a download without overwrite, autoplay or a PendingIntent.
     */
    public boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; false when there is no map, the URI is empty, or
     * CachePrefs.isCacheEnabled() returns false.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before the argument checks; isPendingDownload itself accepts a null URI.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // A cached entry whose file is gone from disk falls through and is downloaded again.
        if (!overwrite) {
            if (cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getLocalPath(fromUri);
                File destFile = new File(toPath);
                if (destFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }

        if (CachePrefs.isCacheEnabled()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Only a download that is started holds a count and the foreground notification; its
            // DOWNLOADED, CANCELLED or ERROR report gives them back.
            activeDownloads++;
            // Starting foreground on each download with the same id keeps one notification while
            // any counted download runs.
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(fromUri, CacheState.QUEUED);
            // Makes sure the cache directory exists; the result of mkdirs is not checked.
            new File(cacheMap.getDirectory()).mkdirs();
            // The local file name is assigned before getLocalPath so toPath includes it.
            cacheMap.setFileName(fromUri, cacheMap.createFileName(fromUri));
            String toPath = cacheMap.getLocalPath(fromUri);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH", toPath);
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", autoplay);
            // currentFileName is stamped so the reports can be matched to this map even after
            // switchToFile changes file.
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY_INTENT", pendingIntent);
            // The overwrite argument only decides the cache check above; the downloader always
            // receives false.
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            // Responses with the text/html type are listed as unacceptable for the downloader.
            downloadIntent.putStringArrayListExtra("com.mivorio.dev850235.app1033414.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            // Marked pending after the start call; the count was already taken above.
            addPendingDownload(fromUri);
            return true;
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the count is released later when
     * FileDownloader reports CANCELLED.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return;

        CacheState state = cacheMap.getStatus(fromUri);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent downloadIntent = new Intent("com.mivorio.dev850235.app1033414.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.TIMESTAMP", System.currentTimeMillis());
            downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(downloadIntent);
        }
    }

    /**
     * Returns true for a cached entry even while deletion is still running; the outcome arrives as
     * a DELETED or ERROR broadcast. Returns false when there is no map, the URI is empty, caching
     * is disabled or the entry is not cached.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0 || !CachePrefs.isCacheEnabled())
            return false;

        if (cacheMap.isCached(fromUri)) {
            final String localPath = cacheMap.getLocalPath(fromUri);
            if (localPath != null && localPath.length() > 0) {
                File fileToDelete = new File(localPath);
                if (fileToDelete.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, localPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    })).execute(localPath);
                } else {
                    // file no longer exists, so delete info
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader for a file, unless the name is empty or that file is already
     * loading.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        // check if already loading
        if (filename.equals(loadingFileName)) {
            return;
        }

        // start the loader service
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILENAME", filename);

        // Set before the start so a repeat request arriving meanwhile is dropped.
        loadingFileName = filename;
        startService(intent);

        // also clear the queued filename
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Makes filename the current file. With no registered map, a fresh one is registered and a
     * load started; with one, that map is adopted and, when update is true, absorbs the entries of
     * the map in use.
     */
    private void setCurrentFile(String filename, boolean update) {
        AudioCacheMap registeredMap = AudioCacheService.lookupCacheMap(filename);
        if (registeredMap == null) {
            // When LOADED later arrives for this name, setCurrentFile runs again with update true,
            // and the map then registered under the name absorbs this one.
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = cacheMapStatusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            registeredMap.deleteListener = cacheMapListener;
            registeredMap.statusListener = cacheMapStatusListener;
            if (update && cacheMap != null) {
                if (registeredMap != cacheMap) {
                    registeredMap.merge(cacheMap);
                }
            }
            cacheMap = registeredMap;
        }
        // Set last, after the map for the name is in place.
        currentFileName = filename;
    }

    /**
     * Switches to another cache file. The same name returns at once; with no current name yet, the
     * in-memory entries are merged into the new file; otherwise the old file's map is registered
     * and saved before switching without merging.
     */
    public void switchToFile(String filename) {
        if (filename.length() == 0) {
            return;
        }

        if (cacheMap != null) {
            if (filename.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }

            // The old map stays registered under its name so the saver can find it and a later
            // switch back can reuse it.
            AudioCacheService.registerCacheMap(currentFileName, cacheMap);
            saveCacheFile(currentFileName);
        }
        // Also reached when cacheMap is null, where the new file is adopted without saving
        // anything.
        setCurrentFile(filename, false);
    }

    /**
     * Starts a merge-and-delete load of an older cache file, unless that file was already flagged
     * as not found or merged, or is the current file.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() == 0) {
            return;
        }

        boolean knownNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                knownNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (knownNotFound || filename.equals(currentFileName))
            return;

        // start the loader service
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILENAME", filename);
        // MERGE_AND_DELETE routes the loader's reports to the merge branches of
        // AudioCacheLoaderReceiver.
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wraps this instance on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so no report changes state while the service shuts down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save of unsaved changes is started before the map is released.
        persistIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map may stay in the static registry and must not
            // call into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * Saves the current map under the given name; startSaving ignores an empty name or a null map.
     */
    private void saveCacheFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Setters pass through to the current map and do nothing while cacheMap is null.
     */
    public void setSavedPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, position);
        }
    }

    public void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public void setItemStatus(String key, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Receives the results of deletes performed by the map itself and turns them into DELETED
     * broadcasts, or ERROR broadcasts with a readable message.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String localPath, boolean success) {
            if (success) {
                broadcastDeleted(key, localPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    // declared after cacheMapListener so the listener is set when the map is created
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Each setItemStatus call on this listener stamps lastChangedTime, making hasUnsavedChanges
     * true, then sends STATUS_CHANGE and forwards the change to externalListener if one is set.
     */
    private StatusListener cacheMapStatusListener = new StatusListener() {
        @Override
        public void setItemStatus(String key, CacheState status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.setItemStatus(key, status);
            }
        }
    };

    //<editor-fold defaultstate="collapsed" desc="Broadcasts...">
    final void broadcastLoaded(String filename) {
        // Broadcasts in this section go out through the local manager with CATEGORY_DEFAULT,
        // matching the filters in onCreate, and carry the file name or URI in extras.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This plain ERROR form carries an empty FILE extra; broadcastErrorMessage puts the key in
        // FILE and the text in ERROR_MESSAGE, while the download error path puts the text in FILE.
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant name, so receivers parse it back with
        // CacheState.valueOf.
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.ERROR_MESSAGE", error);
        // Here FILE carries the key or URI that failed and ERROR_MESSAGE the readable text.
        intent.putExtra("com.mivorio.dev850235.app1033414.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    //</editor-fold>

    private void addPendingDownload(String fromUri) {
        // The set is created on first use and dropped again once empty; adding a URI twice keeps
        // one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        // False for a null URI or while no download is pending.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * URIs of downloads whose count is still held; null while empty.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast and receiver registration in this class uses it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and shared by every download and progress
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload whose result has not yet been handled; clamped
     * at zero, and reaching zero saves the map and leaves the foreground state.
     */
    private int activeDownloads;
}
