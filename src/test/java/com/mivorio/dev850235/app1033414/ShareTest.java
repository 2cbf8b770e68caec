/*
 * Checks the text of the plain-text ACTION_SEND intent a page starts for sharing, from the options
 * menu and from a row's context menu. The second test first saves a tagged playlist under the
 * page's file name, so the page opened afterward shares those tags.
 */
package com.mivorio.dev850235.app1033414;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sharing sends "Listening to" and what is known of the track, else the app's name. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareSendsTheTrackOrTheAppName() throws Exception {
        PageDriver driver = PageDriver.open("Audio593685");
        driver.pickOption(R.id.share);
        // Nothing has been picked yet, so the share names the app.
        assertEquals("Listening to Mivorio Sounds", shared(driver));
        driver.pickContextItem(0, R.string.audio_context_menu_share);
        // Row 0 is a bundled track, so only its title is shared.
        assertEquals("Listening to Glass Chime", shared(driver));
        driver.pickContextItem(4, R.string.audio_context_menu_share);
        // A remote file adds its uri after the title.
        assertEquals("Listening to Hand Drum http://localhost:8765/media/drum.ogg", shared(driver));
        // Tapping row 3 makes the live stream the track the options share names.
        driver.tapRow(3);
        driver.pickOption(R.id.share);
        assertEquals("Listening to Live Radio http://localhost:8765/live", shared(driver));
    }

    /** Tags come with a saved playlist: only the known ones are listed; an untitled track is its uri. */
    @Test
    public void shareTextListsTheKnownTags() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio594036/playlist_1033414_850235_594036";
        builder.playlistId = Audio594036.class.getName();
        Playlist playlist = builder.withResources(app, R.array.Audio594036_track_files, R.array.Audio594036_track_titles,
                R.array.Audio594036_track_descriptions, R.array.Audio594036_track_types).build();
        tag(playlist.getItem(0), "high_tide", "Band", "Live", "2020");
        tag(playlist.getItem(1), "low_tide", null, "Live", "2020");
        // An empty title falls back to the uri, here drum.ogg.
        tag(playlist.getItem(2), "", "Band", "Live", "2020");
        // A null artist and an empty album are both left out, giving "(2020)".
        tag(playlist.getItem(3), "Live Radio", null, "", "2020");
        tag(playlist.getItem(4), "Temple Bell", "Band", null, null);
        new Playlist.PlaylistLoader(playlist).save(app, "Audio594036_playlist.json");
        PageDriver driver = PageDriver.open("Audio594036");
        // Tags appear in artist, album, year order inside parentheses, and only the remote rows 3
        // and 4 add a uri.
        String[] expected = {
            "high_tide (Band, Live, 2020)", "low_tide (Live, 2020)", "drum.ogg",
            "Live Radio (2020) http://localhost:8765/live", "Temple Bell (Band) http://localhost:8765/media/bell.ogg"};
        for (int i = 0; i < expected.length; i++) {
            driver.pickContextItem(i, R.string.audio_context_menu_share);
            assertEquals("Listening to " + expected[i], shared(driver));
        }
    }

    private static void tag(AudioItem item, String title, String artist, String album, String year) {
        item.title = title;
        item.artist = artist;
        item.album = album;
        item.year = year;
    }

    /** The text of the share intent the page started. */
    private static String shared(PageDriver driver) {
        // Each call takes the oldest started activity off Robolectric's record, so every share
        // must be read once, in order.
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
