/*
 * Downloads one URL per queued intent on the IntentService worker thread and writes it to a file,
 * reporting downloading, progress, downloaded, cancelled and error states as local broadcasts that
 * carry the starting intent's extras. Cancel intents are handled in onStartCommand on the main
 * thread, so they act while a download is still running. They set the cancelled flag and the
 * running listener's cancelRequested, and onProgress hands that back to DownloadUtils. The fields
 * fromUri and timestamp describe the current download; onHandleIntent writes them, and
 * onStartCommand reads them to decide whether a cancel applies. A Wi-Fi lock is held only for the
 * transfer.
 */
package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Provides the ability to download a file.
 * <p>When calling {@link android.content.Context#startService(android.content.Intent)} the following extras are required</p>
 * <ul>
 * <li>{@link #EXTRA_FROM_URI}</li>
 * <li>{@link #EXTRA_TO_PATH}</li>
 * </ul>
 * <p>and the following extras are optional</p>
 * <ul>
 * <li>{@link #EXTRA_ACCEPT_HEADER}</li>
 * <li>{@link #EXTRA_UNACCEPTABLE_MIME_TYPES}</li>
 * <li>{@link #EXTRA_OVERWRITE}</li>
 * <li>{@link #EXTRA_TIMESTAMP}</li>
 * </ul>
 * <p>
 * {@link #EXTRA_TO_PATH} can contain either a full file path, or a directory.
 * </p>
 */
public class FileDownloader extends IntentService {
    /**
     * Keys read from the start intent; the progress, total and error keys are only written into
     * outgoing broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev850235.app1033414.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev850235.app1033414.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev850235.app1033414.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev850235.app1033414.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev850235.app1033414.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev850235.app1033414.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev850235.app1033414.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev850235.app1033414.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev850235.app1033414.extra.ERROR_MESSAGE";

    /**
     * A cancel intent may carry EXTRA_FROM_URI and EXTRA_TIMESTAMP to pick which download it
     * stops.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev850235.app1033414.FileDownloader.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them, each
     * with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev850235.app1033414.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev850235.app1033414.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev850235.app1033414.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev850235.app1033414.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev850235.app1033414.FileDownloader.broadcast.ERROR";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Volatile because the worker thread and the main thread both touch these fields, in
     * onHandleIntent and in onStartCommand.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Listener of the latest download, kept so onStartCommand and onDestroy can flag it; it is
     * null until the first download starts.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and onCreate runs before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download that is still running stop at its next progress callback.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelRequested = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!= null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromCancel = intent.getStringExtra(EXTRA_FROM_URI);
                long timestampCancel = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean valid = true;

                // a cancel request older than the current download does not apply to it
                if (timestampCancel != 0 && timestamp != 0) {
                    if (timestampCancel < timestamp) {
                        valid = false;
                    }
                }

                // A cancel without a URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal the current one and not be older. Example: current timestamp
                // 200, cancel at 150 gives valid false and the cancel is ignored; a cancel with
                // timestamp 0 is still honoured.
                if (fromCancel == null || (fromCancel.length() > 0 && fromCancel.equals(fromUri) && valid)) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelRequested = true;
                    }

                    broadcastCancelled(fromUri, intent);
                    // The cancel intent still goes to super below, so it is also queued for
                    // onHandleIntent.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued here as well, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields so later cancel requests can be matched against them; overwrite
        // defaults to true.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without both required extras nothing is fetched, and only an error broadcast is sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins over success, even if a file object was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile already broadcast an error.
        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file, including an existing one that is kept, or null after an
     * IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory the name is guessed from the URL, so a URL ending in /a.zip and a
        // directory d give d/a.zip.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // An existing file is returned as if downloaded, with no downloading broadcast.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);

                try {
                    // If acquire fails the error is only logged and the download goes on without
                    // the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);

            // The listener is stored before the transfer starts, so a cancel arriving mid-download
            // can reach it. It gets its own copy of the source intent.
            DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                    progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent)));
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Checked with isHeld because acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Source extras are copied first, so the URI and the resolved absolute path put below
        // override any same-key values.
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copies the source intent's extras before the URI and message overwrite their keys.
        if (sourceIntent != null) intent.putExtras(sourceIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) intent.putExtras(sourceIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the total size for interval and progress reports, and reports cancelRequested back to
     * the caller on each progress callback.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        boolean cancelRequested;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel request no further progress is broadcast.
            if (!cancelRequested) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }

            return cancelRequested;
        }

        @Override
        public final int getProgressInterval() {
            // In bytes. A 100 MB total gives 5 MB. A 10 MB total gives 0.5 MB, so the 2 MB floor
            // applies, and so does a total of 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% of the total size, at least 2 MB
        }
    }

    private void broadcastProgress(String fromUri, long bytesRead, long totalSize, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Source extras go first; the URI and the byte counts put below override them.
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalSize);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Source extras go first; the URI and the final absolute path override them.
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }
}
