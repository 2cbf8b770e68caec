/*
 * Checks, under Robolectric, the status broadcasts of the four playlist manager services and the
 * Playlist rules for moving between tracks, saving and loading files and building from track
 * arrays. The manager test calls each service's onHandleIntent by reflection on the test thread. A
 * receiver set up by listen collects the reports, which assertReport reads after idling the main
 * looper. The Playlist tests start from playlist(size), a small built list of alternating asset
 * and remote tracks.
 */
package com.mivorio.dev850235.app1033414;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The playlist managers' reports and the Playlist rules the pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Extras use this one prefix for all four managers, while each manager's actions and
     * broadcasts carry the per-manager prefix built below.
     */
    private static final String EXTRA = "com.mivorio.dev850235.app1033414.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void managersReportNotFoundErrorAndCancelled() throws Exception {
        Class<?>[] managers = {Audio593685_PlaylistManager.class, Audio594036_PlaylistManager.class,
            Audio594037_PlaylistManager.class, Audio594038_PlaylistManager.class};
        for (Class<?> type : managers) {
            // The first 11 characters of the simple name are the page name:
            // Audio593685_PlaylistManager gives the prefix
            // com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.
            String prefix = "com.mivorio.dev850235.app1033414." + type.getSimpleName().substring(0, 11) + ".PlaylistManager.";
            List<Intent> got = listen(prefix + "broadcast.");
            // The created service is never started; its intents are handled by direct calls below,
            // so every step runs on the test thread, in order.
            Service manager = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);

            // A file name that does not exist reports PLAYLIST_NOT_LOADED with NOT_FOUND, while a
            // LOAD with no file name at all reports ERROR with ERROR_LOADING.
            handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            assertReport(got, prefix + "broadcast.PLAYLIST_NOT_LOADED", "NOT_FOUND");
            handle.invoke(manager, new Intent(prefix + "action.LOAD"));
            assertReport(got, prefix + "broadcast.ERROR", "ERROR_LOADING");

            // setCurrentPlaylist is static, hence the null receiver; the id "base" set here is the
            // one the expand report must carry.
            Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrent.setAccessible(true);
            setCurrent.invoke(null, new Playlist.PlaylistBuilder("base", null).build());
            // The cancel goes through onStartCommand rather than onHandleIntent; after it both a
            // LOAD and an EXPAND report cancellation instead of doing their work.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            assertReport(got, prefix + "broadcast.ERROR", "CANCELLED_LOADING");
            handle.invoke(manager, new Intent(prefix + "action.EXPAND"));
            Intent report = assertReport(got, prefix + "broadcast.ERROR", "CANCELLED_EXPANDING");
            assertEquals("base", report.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
    }

    @Test
    public void advanceAndPreviousWrapByReasonRepeatModeAndPlayOrder() {
        // An empty list has nothing to advance to, and previous leaves its index at -1 rather than
        // wrapping.
        Playlist empty = playlist(0);
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());

        Playlist list = playlist(5);
        // Stepping back from a fresh list wraps to the last of five tracks, index 4.
        list.previous();
        assertEquals(4, list.getCurrentIndex());
        // With ONE_TRACK a track ending reports false and stays at 4, but a MANUAL advance still
        // wraps from 4 to 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(4, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        // After stepping back to 4, ALL_TRACKS lets a track ending wrap to 0 and report true.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());

        // Shuffled: the chosen track first, then every other track once, then the end.
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Starting at 3, each advance must give an index not yet played, so the loop ends after
        // the other four tracks, when advance returns false.
        list.setCurrentIndex(3);
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        List<Integer> order = new ArrayList<Integer>();
        while (list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            // a pause and resume picks the playing track again, which must not reorder the rest
            list.setCurrentIndex(list.getCurrentIndex());
            assertTrue(played.add(list.getCurrentIndex()));
            order.add(list.getCurrentIndex());
        }
        assertEquals(5, played.size());
        // order holds the four tracks played after 3; stepping back from the last gives the third,
        // order.get(2), so previous follows the shuffled order.
        list.previous();
        assertEquals(order.get(2), Integer.valueOf(list.getCurrentIndex()));
        // One MANUAL advance returns to order.get(3); the next wraps to 3, the track the shuffle
        // started from.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void loaderRoundTripsAndReportsMissingBadAndCancelledFiles() throws Exception {
        // Non-default order, repeat mode, key and an artist on item 1 let the round trip check
        // each of these fields.
        Playlist saved = playlist(3);
        saved.storageKey = "key";
        saved.playOrder = Playlist.PlayOrder.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.getItem(1).artist = "Artist";
        new Playlist.PlaylistLoader(saved).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertEquals(new File(app.getFilesDir(), "p.json").lastModified(), loader.lastModified);
        Playlist read = loader.createPlaylist(app);
        // folder was never set on saved, yet reads back as audio.
        assertEquals("id|T|key|audio|SHUFFLE|ALL_TRACKS|3", read.id + "|" + read.title + "|" + read.storageKey + "|"
                + read.folder + "|" + read.playOrder + "|" + read.repeatMode + "|" + read.size());
        AudioItem item = read.getItem(1);
        // Item 1 has an odd index, so playlist made it a FILE track.
        assertEquals("t1|u1|d1|Artist|FILE", item.title + "|" + item.uri + "|" + item.description + "|" + item.artist + "|" + item.source);
        // Saving leaves no p.json.tmp file behind.
        assertFalse(new File(app.getFilesDir(), "p.json.tmp").exists());

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // A missing file fails in load itself and marks the loader failed.
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        // Truncated JSON and an unknown playOrder both load without error; the IOException comes
        // only from createPlaylist.
        for (String text : new String[] {"{", "{\"items\":[],\"playOrder\":\"BACKWARDS\"}"}) {
            FileWriter writer = new FileWriter(new File(app.getFilesDir(), "bad.json"));
            writer.write(text);
            writer.close();
            Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
            bad.load(app, "bad.json");
            try {
                bad.createPlaylist(app);
                fail(text);
            } catch (IOException expected) {
            }
        }

        // A loader already CANCELLED refuses to save, and the reload below shows p.json still
        // holds the earlier three-track playlist.
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(playlist(1));
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            cancelled.save(app, "p.json");
            fail();
        } catch (InterruptedIOException expected) {
        }
        loader.load(app, "p.json");
        assertEquals(3, loader.createPlaylist(app).size());
    }

    @Test
    public void builderExpandsFoldersAndBuildsNothingWhenCancelled() {
        new Playlist.PlaylistBuilder(app);
        // drum.ogg at index 2 and a size of 3 show that the waves folder becomes the first two
        // tracks and the entry typed other adds nothing.
        Playlist built = new Playlist.PlaylistBuilder("id", "T").addTracks(new String[] {"waves", "drum.ogg", "x"},
                new String[] {"Waves", "Drum", "X"}, new String[] {"Sea", "", ""}, new String[] {"folder", "asset", "other"}).build();
        assertEquals(3, built.size());
        AudioItem tide = built.getItem(1);
        // A folder track is titled by its file name without extension and gets the folder-relative
        // uri and an empty description, not the folder's "Sea".
        assertEquals("low_tide|waves/low_tide.ogg||ASSET", tide.title + "|" + tide.uri + "|" + tide.description + "|" + tide.source);
        assertEquals("drum.ogg", built.getUri(2));

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "T");
        // Adding tracks after cancel leaves isCancelled true, and build then returns null.
        cancelled.cancel();
        cancelled.addTracks(new String[] {"drum.ogg"}, new String[] {""}, new String[] {""}, new String[] {"asset"});
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }

    /** Tracks t0.. with uris u0.., every second one a remote FILE. */
    private static Playlist playlist(int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "u" + i;
            titles[i] = "t" + i;
            descriptions[i] = "d" + i;
            // Even indices are bundled assets and odd ones remote files: size 3 gives asset, file,
            // asset.
            types[i] = i % 2 == 0 ? "asset" : "file";
        }
        return new Playlist.PlaylistBuilder("id", "T").addTracks(files, titles, descriptions, types).build();
    }

    /**
     * Registers one receiver on the application's LocalBroadcastManager for the five report
     * actions under prefix and returns the list it fills.
     */
    private List<Intent> listen(String prefix) {
        final List<Intent> got = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // Every category of an intent must be in the filter, so this lets reports tagged
        // CATEGORY_DEFAULT match as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** One of the broadcasts since the last check has this action and status; clears them. */
    private static Intent assertReport(List<Intent> got, String action, String status) {
        // LocalBroadcastManager delivers on the main looper, so pending reports reach got only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : got) {
            if (action.equals(intent.getAction()) && status.equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                // Clearing on a match means the next check sees only later reports.
                got.clear();
                return intent;
            }
        }
        throw new AssertionError(action + " " + status + " not among " + got.size());
    }
}
