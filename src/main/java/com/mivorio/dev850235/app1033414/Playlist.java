package com.mivorio.dev850235.app1033414;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A page's list of tracks plus its settings (play order, repeat mode) and the current track.
 * The list order shown never changes; SHUFFLE only changes the order advance and previous walk
 * through it. Built by PlaylistBuilder, stored as a JSON file by PlaylistLoader.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /** ONE_TRACK is carried out by AudioService (it replays the track); advance ignores it. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the playlist manager expands "folder" tracks without asking. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a prev/next press, TRACK_ENDED the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";

    /** Assets folder of ASSET tracks unless a builder says otherwise. */
    private static final String DEFAULT_FOLDER = "audio";

    private static final Random random = new Random();

    /** Counts every Playlist made (built, expanded or loaded), for logState. */
    private static final AtomicInteger playlistsBuilt = new AtomicInteger();

    /**
     * The managers build with PlaylistBuilder(id, title) on their worker thread and hold no
     * Context, so folder expansion lists assets through this one. It is captured by
     * PlaylistBuilder(Context) and by isAssetPlaylist, which both run in the page before the
     * page asks its manager to expand.
     */
    private static volatile AssetManager assetManager;

    public String id;
    public String title;
    public String storageKey;
    /** Assets folder of ASSET items; the asset path is folder + "/" + uri when folder is set. */
    public String folder = DEFAULT_FOLDER;
    public String description;
    public String artist;
    public String album;
    public String imageUrl;
    public String category;
    public String link;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** What the service reports for the current track; the rows show it. Never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Index into items of the current track, -1 for none. */
    private int currentIndex = -1;
    /** Play order while shuffled: a permutation of the item indexes. Null until shuffled. */
    private int[] shuffleOrder;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        playlistsBuilt.incrementAndGet();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1). While shuffled, a newly chosen
     * track moves to the front of the play order, so every other track still plays once after it.
     */
    public void setCurrentIndex(int index) {
        int previous = currentIndex;
        currentIndex = isValidIndex(index) ? index : -1;
        if (shuffleOrder != null && currentIndex != -1 && currentIndex != previous) {
            int position = positionOf(shuffleOrder, currentIndex);
            if (position > 0) {
                shuffleOrder[position] = shuffleOrder[0];
                shuffleOrder[0] = currentIndex;
            }
        }
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Finds this very item object; -1 when absent. indexOf(String) finds an equal uri instead. */
    public int indexOf(AudioItem item) {
        return item != null ? items.indexOf(item) : -1;
    }

    /** Index of the first item with this uri, -1 when absent. */
    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri))
                    return i;
            }
        }
        return -1;
    }

    /** Null for an index outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Makes a new random play order; the list order shown stays. The current track, if any,
     * comes first, so shuffle then plays every other track once before the order runs out.
     */
    public void shuffle() {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++)
            order[i] = i;
        // Fisher-Yates.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            int position = positionOf(order, currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track: the next index in SEQUENTIAL order, the next position of the
     * shuffled order in SHUFFLE. From no current track it starts at the first one. At the end a
     * MANUAL advance wraps to the start; TRACK_ENDED wraps only with RepeatMode.ALL_TRACKS, and
     * otherwise returns false with the index unchanged, so playback stops. False on an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0)
            return false;
        boolean wraps = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
        if (playOrder == PlayOrder.SHUFFLE) {
            int[] order = getShuffleOrder();
            int position = positionOf(order, currentIndex) + 1;
            if (position >= size) {
                if (!wraps)
                    return false;
                position = 0;
            }
            currentIndex = order[position];
        } else {
            int index = currentIndex + 1;
            if (index >= size) {
                if (!wraps)
                    return false;
                index = 0;
            }
            currentIndex = index;
        }
        return true;
    }

    /**
     * Mirrors advance: the previous index or shuffled position, wrapping from the start to the
     * end. From no current track it goes to the last one. Nothing happens on an empty list.
     */
    public void previous() {
        int size = items.size();
        if (size == 0)
            return;
        if (playOrder == PlayOrder.SHUFFLE) {
            int[] order = getShuffleOrder();
            int position = positionOf(order, currentIndex) - 1;
            if (position < 0)
                position = size - 1;
            currentIndex = order[position];
        } else {
            int index = currentIndex - 1;
            if (index < 0)
                index = size - 1;
            currentIndex = index;
        }
    }

    /**
     * The play order may be set to SHUFFLE directly (the pages do after a load), so the shuffled
     * order is made here when it is missing.
     */
    private int[] getShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size())
            shuffle();
        return shuffleOrder;
    }

    /** Position of index in order, -1 when absent (as for the -1 "no track" index). */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /** Same playlist, and every item of other (by uri) is also in this one. */
    public boolean containsPlaylist(Playlist other) {
        if (!isSamePlaylist(other))
            return false;
        for (AudioItem item : other.items) {
            if (indexOf(item.uri) == -1)
                return false;
        }
        return true;
    }

    /** True only for this very instance. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** Same non-null id. Null-safe: a null playlist is never the same. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Diagnostics only. */
    public static void logState() {
        Log.d(TAG, playlistsBuilt.get() + " playlists built");
    }

    /**
     * True when any track type is "folder": such a playlist is expandable, its folder entries are
     * expanded into their asset files (by the page's playlist manager). Types come first, then
     * files, as the pages pass them; only the types decide. Also captures the AssetManager used
     * for that expansion.
     */
    public static boolean isAssetPlaylist(Context context, int typesRes, int filesRes) {
        assetManager = context.getAssets();
        String[] types = context.getResources().getStringArray(typesRes);
        for (String type : types) {
            if ("folder".equals(type))
                return true;
        }
        return false;
    }

    /** The path of an ASSET item in the assets: folder + "/" + uri, or uri without a folder. */
    static String assetPath(String folder, String name) {
        return folder != null && !"".equals(folder) ? folder + "/" + name : name;
    }

    /**
     * Collects tracks and settings and makes a Playlist. Expansion state: pending until addTracks
     * starts, running during it, done after it. cancel() stops the expansion loop, and build()
     * then returns null; so does a folder that could not be listed.
     */
    public static class PlaylistBuilder {

        public String storageKey;
        /** Becomes Playlist.id. */
        public String playlistId;
        public String description;
        public String artist;
        public String album;
        public String imageUrl;
        public String category;
        public String link;
        public String folder = DEFAULT_FOLDER;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For the pages. Captures the AssetManager used to expand folders (see assetManager). */
        public PlaylistBuilder(Context context) {
            assetManager = context.getAssets();
            this.title = null;
        }

        /** For the managers: the id and title of the playlist being expanded. */
        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel string arrays; files come first, types last. */
        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Entry i of each array describes track i. Type "asset" is a file in the assets folder,
         * "file" a downloadable http uri, "live" a live stream uri, "folder" a sub-folder of the
         * assets folder that becomes one ASSET track per file in it (title = file name without
         * extension, no description). Any other type adds no track.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                String type = types[i];
                if ("asset".equals(type))
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.ASSET));
                else if ("file".equals(type))
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.FILE));
                else if ("live".equals(type))
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.LIVE));
                else if ("folder".equals(type))
                    addFolder(files[i]);
            }
            moveTo(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /** The uri of each track is relative to the playlist folder: "waves/low_tide.ogg". */
        private void addFolder(String name) {
            AssetManager assets = assetManager;
            try {
                if (assets == null)
                    throw new IOException("no AssetManager captured to list " + name);
                String[] files = assets.list(assetPath(folder, name));
                if (files == null)
                    throw new IOException("no assets folder " + assetPath(folder, name));
                // Sorted so the list order does not depend on how the assets are stored.
                Arrays.sort(files);
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    String file = files[i];
                    int dot = file.lastIndexOf('.');
                    String trackTitle = dot > 0 ? file.substring(0, dot) : file;
                    items.add(new AudioItem(trackTitle, name + "/" + file, "", AudioItem.Source.ASSET));
                }
            } catch (IOException e) {
                Log.e(TAG, "cannot expand folder " + name, e);
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
        }

        /** Null when the expansion was cancelled or failed. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED)
                return null;
            Playlist playlist = new Playlist(playlistId, title, items);
            playlist.storageKey = storageKey;
            playlist.folder = folder;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.link = link;
            playlist.expandMode = expandMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Called from the main thread while addTracks may be running on a worker thread. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** A cancel or failure is final. */
        private void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED && state != PlaylistLoader.LoaderState.FAILED)
                state = next;
        }
    }

    /**
     * Reads or writes a playlist as a JSON file in the app's files directory. One loader does
     * one job: ctor () then load and createPlaylist, or ctor (Playlist) then save. The managers
     * cancel it from the main thread by setting state to CANCELLED; load and save check it
     * between their steps.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Modified time of the file read by load, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        /** The file text read by load, parsed by createPlaylist. */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file text and its modified time. A missing file throws FileNotFoundException,
         * another read error IOException; both leave the state FAILED. A cancel returns early with
         * nothing read.
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            if (isCancelled())
                return;
            File file = new File(context.getFilesDir(), filename);
            try {
                InputStream in = new FileInputStream(file);
                try {
                    long modified = file.lastModified();
                    if (isCancelled())
                        return;
                    String read = readText(in);
                    if (isCancelled())
                        return;
                    text = read;
                    lastModified = modified;
                } finally {
                    in.close();
                }
                moveTo(LoaderState.DONE);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Parses the text read by load. Nothing loaded, or text that is not a playlist, throws. */
        public Playlist createPlaylist(Context context) throws IOException {
            if (text == null)
                throw new IOException("no playlist file has been loaded");
            try {
                return fromJson(new JSONObject(text));
            } catch (JSONException e) {
                throw new IOException("not a playlist file", e);
            } catch (IllegalArgumentException e) {
                // valueOf of an unknown enum name.
                throw new IOException("not a playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the ctor. The JSON goes to filename + ".tmp" first and is
         * then renamed over the file, so a reader never sees half a file. A cancel before the
         * rename throws InterruptedIOException and leaves the old file.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            if (isCancelled())
                throw new InterruptedIOException("save cancelled");
            File dir = context.getFilesDir();
            File file = new File(dir, filename);
            File temp = new File(dir, filename + ".tmp");
            try {
                String json = toJson(playlist).toString(2);
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    Writer writer = new OutputStreamWriter(out, "UTF-8");
                    writer.write(json);
                    writer.flush();
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (isCancelled())
                    throw new InterruptedIOException("save cancelled");
                if (!temp.renameTo(file))
                    throw new IOException("cannot rename " + temp + " to " + file);
                lastModified = file.lastModified();
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("cannot write playlist", e);
            } catch (IOException e) {
                temp.delete();
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancel is final, so a worker step never overwrites it. */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED)
                state = next;
        }

        private static String readText(InputStream in) throws IOException {
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1)
                text.append(buffer, 0, count);
            return text.toString();
        }

        /**
         * The file format: one object with every Playlist field (enums by name) and "items", an
         * array of objects with every AudioItem field. A null field is left out.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("storageKey", playlist.storageKey);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("imageUrl", playlist.imageUrl);
            json.put("category", playlist.category);
            json.put("link", playlist.link);
            json.put("playOrder", nameOf(playlist.playOrder));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("expandMode", nameOf(playlist.expandMode));
            json.put("playbackState", nameOf(playlist.playbackState));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("uri", item.uri);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("source", nameOf(item.source));
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        /** Missing enum fields get the Playlist defaults. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                String source = string(itemJson, "source");
                AudioItem item = new AudioItem(string(itemJson, "title"), string(itemJson, "uri"), string(itemJson, "description"), source != null ? AudioItem.Source.valueOf(source) : null);
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items);
            playlist.storageKey = string(json, "storageKey");
            playlist.folder = string(json, "folder");
            playlist.description = string(json, "description");
            playlist.artist = string(json, "artist");
            playlist.album = string(json, "album");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.category = string(json, "category");
            playlist.link = string(json, "link");
            if (!json.isNull("playOrder"))
                playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            if (!json.isNull("repeatMode"))
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            if (!json.isNull("expandMode"))
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            if (!json.isNull("playbackState"))
                playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            return playlist;
        }

        /** Null when the key is missing (a null field was left out). */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }
    }
}
