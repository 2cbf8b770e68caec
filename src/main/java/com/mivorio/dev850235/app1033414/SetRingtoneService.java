package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (a bundled asset, or
 * a remote file already downloaded into the cache) is copied into the shared Ringtones,
 * Notifications or Alarms folder, registered with the media store and set as the default for the
 * type (this needs the WRITE_SETTINGS grant the pages ask for). The result is a local broadcast:
 * RINGTONE_SET (with the type and the sound's uri) or ERROR (with the reason). Live streams are
 * refused by the pages before they start this service.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev850235.app1033414.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        String fileName = new File(Uri.parse(item.uri).getPath()).getName();

        Uri soundUri;
        try {
            InputStream in = openTrack(item, folder);
            if (in == null) {
                sendError(getString(R.string.ringtone_error_not_downloaded, title));
                return;
            }
            soundUri = saveSound(in, type, fileName, title);
        } catch (IOException e) {
            sendError(getString(R.string.ringtone_error_copy_failed, title, e.getMessage()));
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (SecurityException e) {
            // The app may not write system settings (not granted on Android 6.0 and later).
            sendError(getString(R.string.ringtone_error_settings_not_writable));
            return;
        }

        Intent result = new Intent(ACTION_RINGTONE_SET);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled asset opens from the assets folder (folder + "/" + uri, or uri alone when folder
     * is empty); a remote track only from its downloaded file in the cache. Null when a remote
     * track is not downloaded.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        AudioCacheMap cacheMap = AudioCacheMap.shared();
        if (cacheMap != null && cacheMap.isCached(item.uri))
            return new FileInputStream(cacheMap.getLocalPath(item.uri));
        return null;
    }

    /**
     * Copies in (and closes it) as fileName into the shared folder of the sound type and registers
     * it with the media store, flagged as a ringtone, notification or alarm sound. Returns the uri
     * of the sound. From Android 10 on, apps reach the shared folders only through the media
     * store: the entry is inserted with the folder as its relative path and the copy is written
     * into it. Before that, the file is copied into the folder and inserted by its path; without
     * an entry the copied file's own uri is used.
     */
    private Uri saveSound(InputStream in, int type, String fileName, String title) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri soundUri = insert(resolver, values);
                if (soundUri == null)
                    throw new IOException(getString(R.string.ringtone_error_media_store));
                copy(in, resolver.openOutputStream(soundUri));
                return soundUri;
            }
            File sound = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            sound.getParentFile().mkdirs();
            copy(in, new FileOutputStream(sound));
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            Uri soundUri = insert(resolver, values);
            return soundUri != null ? soundUri : Uri.fromFile(sound);
        } finally {
            in.close();
        }
    }

    /**
     * The media store refuses values it cannot take (e.g. a file type that is not audio) with
     * IllegalArgumentException; that is reported like any other failed copy.
     */
    private Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
        try {
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * The MIME type of the file's extension; "audio/*" when the extension is unknown.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    private void sendError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
