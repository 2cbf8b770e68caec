/*
 * Opens each of the four launcher pages in turn through PageDriver and checks what a fresh start
 * shows before any track is picked: the activity title, the first row's title, idle player
 * controls and at least four rows.
 */
package com.mivorio.dev850235.app1033414;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each page opens from its launcher intent with its title, its rows and idle player controls. */
@RunWith(RobolectricTestRunner.class)
public class PageStartTest {

    @Test
    public void everyPageOpensWithTitleRowsAndNoTrack() throws Exception {
        // Each entry holds the page's class name, its expected activity title and the expected
        // title of row 0; three pages share the same first row.
        String[][] pages = {
            {"Audio593685", "Relaxing Sounds", "Glass Chime"},
            {"Audio594036", "Ocean Waves", "high_tide"},
            {"Audio594037", "Evening Chimes", "high_tide"},
            {"Audio594038", "Morning Tones", "high_tide"},
        };
        for (String[] page : pages) {
            PageDriver driver = PageDriver.open(page[0]);
            Activity activity = driver.activity;
            assertEquals(page[1], activity.getTitle().toString());
            assertEquals(page[2], driver.rowTitle(0));
            // With no current track, the title field shows the no_track string, the total time
            // reads zero, play is shown and pause is hidden.
            assertEquals(activity.getString(R.string.no_track), driver.text(R.id.track_title));
            assertEquals("0:00", driver.text(R.id.time_total));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            assertTrue(driver.list().getAdapter().getItemCount() >= 4);
            // Closing tears this page down before the next one is opened with its own driver.
            driver.close();
        }
    }
}
