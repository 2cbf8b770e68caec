package com.mivorio.dev850235.app1033414;

import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev850235.app1033414.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache state of one cache file: an entry per audio uri with the local file name (within the
 * cache directory), the downloaded flag, the CacheState and the saved playback position.
 * AudioCacheService keeps the current map; AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * read and write maps as JSON files:
 * <pre>
 * {"entries":[{"uri":"http://host/a.mp3","file":"3f2a.mp3","downloaded":true,
 *              "state":"DOWNLOADED","position":0}, ...]}
 * </pre>
 * The methods are synchronized because the service's main thread, the pages' CacheSyncTask and
 * the saver's and updater's worker threads use the same map.
 */
public class AudioCacheMap {
    /** Reports the result of deleting a cached file. */
    public interface DeleteListener {
        void onDeleteResult(String key, String localPath, boolean success);
    }

    /** The shared empty map. AudioCacheService replaces it before writing, so it stays empty. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The map of "audio_cache.dat", the cache file every page switches AudioCacheService to; null
     * until the service has it in memory.
     */
    static AudioCacheMap shared() {
        return AudioCacheService.lookupCacheMap("audio_cache.dat");
    }

    /**
     * Told on every setStatus, after the entry has changed. The service attaches its listener
     * and detaches it in onDestroy.
     */
    StatusListener statusListener;
    /**
     * Set by the service (through the constructor and directly). No call of this map deletes a
     * file, so the map itself never calls it.
     */
    DeleteListener deleteListener;

    /** Entries by uri, in the order they were first tracked. */
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The cache directory, on external storage so that no Context is needed to find it. */
    static File getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev850235.app1033414/cache/audio");
    }

    /** The absolute path of the directory the cache files are downloaded into. */
    public String getDirectory() {
        return getCacheDirectory().getAbsolutePath();
    }

    public synchronized boolean isTracked(String uri) {
        return entries.containsKey(uri);
    }

    /** True when the entry is marked as downloaded; whether the file is still there is not checked. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = entries.get(uri);
        return item != null && item.downloaded;
    }

    /** The cache directory + "/" + the entry's file name, or "" when the entry has no file name. */
    public synchronized String getLocalPath(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null || item.filePath == null || item.filePath.length() == 0)
            return "";
        return getDirectory() + "/" + item.filePath;
    }

    /** A copy of the entry, so callers cannot change the map; CacheItem.empty() when untracked. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null)
            return CacheItem.empty();
        return new CacheItem(item.downloaded, item.filePath, item.state, item.position);
    }

    /** The entry's state; NONE when untracked. */
    public synchronized CacheState getStatus(String uri) {
        CacheItem item = entries.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    // The setters below start tracking an untracked uri, so for example the QUEUED status that
    // startDownload sets makes the uri tracked and its downloader broadcasts are handled.

    /**
     * Sets the state and then tells statusListener, on every call, also when the state is
     * unchanged. The listener is called outside the lock.
     */
    public void setStatus(String uri, CacheState state) {
        synchronized (this) {
            entry(uri).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(uri, state);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    /** Stores a file name within the cache directory; getLocalPath resolves it from then on. */
    public synchronized void setFileName(String uri, String fileName) {
        entry(uri).filePath = fileName;
    }

    /** Stores the saved playback position in milliseconds. */
    public synchronized void setProgress(String uri, int position) {
        entry(uri).position = position;
    }

    /**
     * A new file name for the uri, unused by any entry and by any file in the cache directory,
     * keeping the extension of the uri's last path segment. For example "http://host/a/b.mp3?x=1"
     * gives "3f2a...c4.mp3"; a uri without an extension gives a name without one.
     */
    public synchronized String createFileName(String uri) {
        String extension = "";
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0) {
                extension = segment.substring(dot);
            }
        }

        File directory = getCacheDirectory();
        String name;
        do {
            name = UUID.randomUUID().toString().replace("-", "") + extension;
        } while (isFileNameUsed(name) || new File(directory, name).exists());
        return name;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : entries.values()) {
            if (name.equals(item.filePath))
                return true;
        }
        return false;
    }

    /**
     * Takes over the other map's entries for uris this map lacks; where both have an entry, this
     * map's is kept. The taken entries are copies, so the two maps share nothing afterwards.
     */
    public void merge(AudioCacheMap other) {
        // Copied under the other map's lock first, so the two locks are never held together.
        Map<String, CacheItem> taken = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                CacheItem item = entry.getValue();
                taken.put(entry.getKey(), new CacheItem(item.downloaded, item.filePath, item.state, item.position));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                if (!entries.containsKey(entry.getKey())) {
                    entries.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            entries.put(uri, item);
        }
        return item;
    }

    /**
     * Writes the map as JSON (format in the class comment), first to file + ".tmp" and then
     * renamed over file, so a reader never sees a half-written file.
     */
    void writeTo(File file) throws IOException {
        String text;
        try {
            text = toJson().toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }

        File tempFile = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tempFile);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to rename " + tempFile + " to " + file);
        }
    }

    /** Reads a map written by writeTo. A missing file gives FileNotFoundException. */
    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        try {
            return fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a state name that is not a CacheState.
            throw new IOException("Invalid cache file " + file + ": " + e.getMessage(), e);
        }
    }

    private synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("file", item.filePath != null ? item.filePath : "");
            object.put("downloaded", item.downloaded);
            object.put("state", (item.state != null ? item.state : CacheState.NONE).name());
            object.put("position", item.position);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("entries", array);
        return root;
    }

    private static AudioCacheMap fromJson(JSONObject root) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = root.getJSONArray("entries");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(
                    object.optBoolean("downloaded", false),
                    object.optString("file", ""),
                    CacheState.valueOf(object.optString("state", CacheState.NONE.name())),
                    object.optInt("position", 0));
            map.entries.put(object.getString("uri"), item);
        }
        return map;
    }
}
