/*
 * Tests the playlist side of the pages. It covers where a page's rows come from, either a saved
 * JSON file in the files dir or the expanded resource arrays, and the refresh option that expands
 * and saves again. It also covers the shuffle and repeat indicators and menu checks that survive a
 * restart, and previous and next moving the bold current row. Helpers write and read playlist
 * files through Playlist.PlaylistLoader, read row titles and the bold row through PageDriver, and
 * listen for a manager's local broadcasts to tell a file load from an expansion.
 */
package com.mivorio.dev850235.app1033414;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists as a user meets them: the list, refresh, shuffle and repeat, previous and next. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPageTest {

    private static final String FILE = "Audio594036_playlist.json";
    /**
     * %s takes the page name. PLAYLIST_LOADED or PLAYLIST_EXPANDED is appended to form the action.
     */
    private static final String BROADCAST = "com.mivorio.dev850235.app1033414.%s.PlaylistManager.broadcast.";
    /** Audio594036's arrays with the "waves" folder expanded. */
    private static final List<String> EXPANDED = Arrays.asList("high_tide", "low_tide", "Hand Drum", "Live Radio", "Temple Bell");

    @Test
    public void listUsesTheSavedFileOnlyWhileYoungerThanADay() throws Exception {
        Application app = writeOneTrackFile(FILE);
        PageDriver driver = PageDriver.open("Audio594036");
        assertEquals(Arrays.asList("From File"), titles(driver));
        driver.close();
        // Setting the time 25 h back puts the file past a day old: 25 × 3600 × 1000 = 90,000,000
        // ms, more than 86,400,000. The page then ignores the file and shows the expanded arrays.
        new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        driver = PageDriver.open("Audio594036");
        assertEquals(EXPANDED, titles(driver));
    }

    @Test
    public void refreshSpinsExpandsSavesAndTheNextStartLoadsTheFile() throws Exception {
        Application app = writeOneTrackFile(FILE);
        PageDriver driver = PageDriver.open("Audio594036");
        MenuItem refresh = shadowOf(driver.activity).getOptionsMenu().findItem(R.id.refresh);
        // Clicked without settle, so the refresh item's action view can be seen expanded while the
        // work is still pending; it collapses once settle runs that work.
        shadowOf(driver.activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        driver.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, titles(driver));
        // Refresh also rewrites the saved file, which now holds the five expanded tracks instead
        // of the one-track file.
        assertEquals(EXPANDED.size(), load(app, FILE).size());
        driver.close();

        assertLoadedAtNextStart(app, "Audio594036");
    }

    @Test
    public void audio594037RefreshesThroughItsOwnManagerIntoItsOwnFile() throws Exception {
        Application app = writeOneTrackFile("Audio594037_playlist.json");
        PageDriver driver = PageDriver.open("Audio594037");
        assertEquals(Arrays.asList("From File"), titles(driver));
        driver.pickOption(R.id.refresh);
        assertEquals(EXPANDED, titles(driver));
        assertEquals(EXPANDED.size(), load(app, "Audio594037_playlist.json").size());
        // This test never writes Audio594036's file, so its absence shows that the refresh saved
        // only to Audio594037's file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
        driver.close();
        assertEquals(PlaylistStatus.SAVED, Audio594037_PlaylistManager.getStatus(app));
        assertLoadedAtNextStart(app, "Audio594037");
    }

    /** The page's next start loads the saved file through the page's own manager, without expanding. */
    private static void assertLoadedAtNextStart(Application app, String page) throws Exception {
        String broadcast = String.format(BROADCAST, page);
        // The listener is registered before the page opens, so broadcasts sent during its start
        // are recorded; the list of seen actions is the failure message.
        List<String> seen = listen(app, broadcast);
        PageDriver driver = PageDriver.open(page);
        assertEquals(EXPANDED, titles(driver));
        assertTrue(seen.toString(), seen.contains(broadcast + "PLAYLIST_LOADED") && !seen.contains(broadcast + "PLAYLIST_EXPANDED"));
    }

    @Test
    public void shuffleAndRepeatChangeModeTintToastMenuAndSurviveARestart() throws Exception {
        for (String page : new String[] {"Audio593685", "Audio594036"}) {
            PageDriver driver = PageDriver.open(page);
            Activity activity = driver.activity;
            ColorFilter off = tint(activity, R.id.indicator_shuffle);
            // Both indicators start with the same off tint and with both off items checked.
            assertEquals(off, tint(activity, R.id.indicator_repeat));
            assertChecked(activity, R.id.shuffle_mode_off, R.id.repeat_mode_off);

            driver.click(R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), PageDriver.lastToast());
            ColorFilter on = tint(activity, R.id.indicator_shuffle);
            assertNotEquals(off, on);
            // The first repeat click selects single repeat and gives the repeat indicator the same
            // on tint as shuffle.
            driver.click(R.id.indicator_repeat);
            assertEquals(activity.getString(R.string.repeating_current_song), PageDriver.lastToast());
            assertEquals(on, tint(activity, R.id.indicator_repeat));
            assertChecked(activity, R.id.shuffle_mode_on, R.id.repeat_mode_single);

            driver.pickOption(R.id.repeat_mode_all);
            driver.pickOption(R.id.shuffle_mode_off);
            assertEquals(off, tint(activity, R.id.indicator_shuffle));
            driver.pickOption(R.id.shuffle_mode_on);
            driver.close();

            // A new start must show the modes chosen last, shuffle on and repeat all, in both the
            // tints and the menu checks.
            driver = PageDriver.open(page);
            assertEquals(on, tint(driver.activity, R.id.indicator_shuffle));
            assertEquals(on, tint(driver.activity, R.id.indicator_repeat));
            assertChecked(driver.activity, R.id.shuffle_mode_on, R.id.repeat_mode_all);
            // back to the defaults: the pages share these settings
            driver.click(R.id.indicator_repeat);
            assertEquals(activity.getString(R.string.repeat_is_off), PageDriver.lastToast());
            driver.click(R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_off), PageDriver.lastToast());
            assertEquals(off, tint(driver.activity, R.id.indicator_repeat));
            assertEquals(off, tint(driver.activity, R.id.indicator_shuffle));
            driver.close();
        }
    }

    @Test
    public void prevAndNextMoveTheCurrentRowOrSayThereIsNoPlaylist() throws Exception {
        // Each page while the player holds the other page's playlist.
        PageDriver driver = PageDriver.open("Audio594036");
        for (String page : new String[] {"Audio593685", "Audio594036"}) {
            // Tapping row 0 makes the player hold the current page's playlist. Then the other page
            // opens on top, so its rows start with no current row.
            driver.tapRow(0);
            openOnTop(driver, page);
            int last = driver.list().getAdapter().getItemCount() - 1;
            assertEquals(-1, currentRow(driver));
            // next and previous move only the bold row: two nexts reach row 1, and two previouses
            // wrap from row 0 to the last row. The last row's empty status shows that moving did
            // not play it.
            driver.click(R.id.next);
            driver.click(R.id.next);
            assertEquals(1, currentRow(driver));
            driver.click(R.id.prev);
            assertEquals(0, currentRow(driver));
            driver.click(R.id.prev);
            assertEquals(last, currentRow(driver));
            assertEquals("", driver.rowStatus(last));
        }

        // Audio594036 before its playlist manager has answered: no playlist yet.
        Activity early = Robolectric.buildActivity(Audio594036.class, PageDriver.launcherIntent(driver.app, "Audio594036")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int button : new int[] {R.id.next, R.id.prev}) {
            // Reset before each click so the toast read back is the one that button produced.
            ShadowToast.reset();
            early.findViewById(button).performClick();
            assertEquals(early.getString(R.string.error_no_playlist), PageDriver.lastToast());
        }
    }

    /**
     * Opens page over the driver's page, which stays started: StartPage.ServiceHost tells a bind
     * from a start only while the number of bound connections grows.
     */
    private static void openOnTop(PageDriver driver, String page) throws Exception {
        Intent launcher = PageDriver.launcherIntent(driver.app, page);
        // The previous controller is neither paused nor stopped, so the earlier page stays started
        // under the new one.
        driver.controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        driver.activity = driver.controller.get();
        driver.settle();
    }

    /** Saves a one-track playlist file, as a manager would, and returns the app. */
    private static Application writeOneTrackFile(String file) throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio594036", null);
        builder.addTracks(new String[] {"drum.ogg"}, new String[] {"From File"}, new String[] {""}, new String[] {"asset"});
        // The builder's id is always Audio594036, even when the file is written for Audio594037;
        // only the file name differs.
        new Playlist.PlaylistLoader(builder.build()).save(app, file);
        return app;
    }

    private static Playlist load(Application app, String file) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The file is read first, then createPlaylist builds the playlist from what was read.
        loader.load(app, file);
        return loader.createPlaylist(app);
    }

    private static List<String> titles(PageDriver driver) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < driver.list().getAdapter().getItemCount(); i++) {
            titles.add(driver.rowTitle(i));
        }
        return titles;
    }

    /** The row whose title is bold (the current track), -1 for none. */
    private static int currentRow(PageDriver driver) {
        int current = -1;
        for (int i = 0; i < driver.list().getAdapter().getItemCount(); i++) {
            TextView title = (TextView) driver.row(i).findViewById(R.id.row_title);
            // A row counts as current if its title has a bold typeface or fake bold paint. The
            // assertion fails if a second row also matches.
            if (title.getTypefaceStyle() == Typeface.BOLD || title.getPaint().isFakeBoldText()) {
                assertEquals(-1, current);
                current = i;
            }
        }
        return current;
    }

    private static ColorFilter tint(Activity activity, int id) {
        // The indicator's color filter is compared with equals to tell the on and off tints apart.
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    /** Opens the options menu as the user does and checks which submenu items are checked. */
    private static void assertChecked(Activity activity, int order, int repeat) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called first so the checked items reflect the current modes
        // before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(order).isChecked());
        assertTrue(menu.findItem(repeat).isChecked());
    }

    /** Records the actions of the broadcasts a playlist manager sends. */
    private static List<String> listen(Context context, String broadcast) {
        final List<String> seen = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }
}
