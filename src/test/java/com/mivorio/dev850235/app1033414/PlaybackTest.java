/*
 * Tests playback as a user drives it. Most tests open a page through PageDriver, tap rows, press
 * the player buttons or pick options and context items, advance the main looper's clock with run,
 * and then read back both the page and the AudioService. The service is reached through service,
 * which binds to it the way a page does and unbinds at once, so assertions can read its position,
 * state and playlist directly. playingRows turns the rows' status texts into one string such as
 * "1=Playing", so a single assertion covers which row is marked and how. The last test calls
 * AudioService directly, without a page, to check how a play request waits for the playlist it
 * names.
 */
package com.mivorio.dev850235.app1033414;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through AudioService as the user drives it from a page. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        // On this page row 1 is Temple Bell; the seek bar's maximum must equal TRACK_MILLIS and
        // the total time must read 3:00.
        PageDriver d = PageDriver.open("Audio593685");
        d.tapRow(1);
        assertEquals("Temple Bell", d.text(R.id.track_title));
        assertEquals("3:00", d.text(R.id.time_total));
        assertEquals(StartPage.TRACK_MILLIS, seekBar(d).getMax());
        assertControls(d, true);
        assertEquals("1=Playing", playingRows(d));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() throws Exception {
        PageDriver d = PageDriver.open("Audio593685");
        d.tapRow(1);
        // Lets the track run 5 s so the pause lands mid-track, with a position above zero.
        run(d, 5000);
        d.click(R.id.pause);
        assertControls(d, false);
        assertEquals("1=Paused", playingRows(d));
        AudioService service = service(d);
        // Recorded right after the pause; while paused the position must stay at this value
        // through the blinking.
        int at = service.getCurrentPosition();
        View time = d.activity.findViewById(R.id.time_current);
        // While paused, the current-time view hides after 500 ms and shows again 500 ms later.
        run(d, 500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(d, 500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(at, service.getCurrentPosition());

        d.click(R.id.play);
        assertControls(d, true);
        // redrawing the page moves the clock by a frame or two
        assertTrue(service.getCurrentPosition() >= at && service.getCurrentPosition() - at < 100);
        // The resumed page shows the time at which it paused, formatted the same way, not zero.
        assertEquals(TimeFormatter.format(at), d.text(R.id.time_current));
        assertEquals("1=Playing", playingRows(d));

        // Stop is reached from the options menu. It must reset the seek bar, the current time, the
        // title and every row mark together.
        d.pickOption(R.id.stop);
        assertControls(d, false);
        assertEquals(0, seekBar(d).getProgress());
        assertEquals("0:00", d.text(R.id.time_current));
        assertEquals(d.activity.getString(R.string.no_track), d.text(R.id.track_title));
        assertEquals("", playingRows(d));
    }

    @Test
    public void nextPreviousAndSeekBarDrag() throws Exception {
        PageDriver d = PageDriver.open("Audio593685");
        d.tapRow(1);
        // From row 1, next moves to row 2. Two presses of previous then reach row 0, with each
        // step marking its own row.
        d.click(R.id.next);
        assertEquals("Soft Rain", d.text(R.id.track_title));
        assertEquals("2=Playing", playingRows(d));
        d.click(R.id.prev);
        d.click(R.id.prev);
        assertEquals("Glass Chime", d.text(R.id.track_title));
        assertEquals("0=Playing", playingRows(d));

        // a press at the middle of the bar drags the thumb there
        SeekBar bar = seekBar(d);
        // x is the middle of the track between the paddings. For example, with a width of 720 and
        // 16 px padding on each side, x = 16 + 688 / 2 = 360.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap, and the bar moves its thumb to
        // the tapped spot.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        d.settle();
        int half = StartPage.TRACK_MILLIS / 2;
        // The position must land within 2 s of half the track length, and the time text must match
        // it.
        assertTrue(Math.abs(service(d).getCurrentPosition() - half) < 2000);
        assertEquals(TimeFormatter.format(service(d).getCurrentPosition()), d.text(R.id.time_current));
    }

    /**
     * Each mode is checked by running one track length plus a second, so the end of the track is
     * reached before the assertions.
     */
    @Test
    public void repeatModesAndShuffle() throws Exception {
        PageDriver d = PageDriver.open("Audio593685");
        // With single repeat, the same track restarts: the title and row stay the same and the
        // position is back under 2 s.
        d.pickOption(R.id.repeat_mode_single);
        d.tapRow(1);
        run(d, StartPage.TRACK_MILLIS + 1000);
        assertEquals("Temple Bell", d.text(R.id.track_title));
        assertEquals("1=Playing", playingRows(d));
        assertTrue(service(d).getCurrentPosition() < 2000);

        // With repeat all, the end of row 4, the last of five rows, wraps round to row 0.
        d.pickOption(R.id.repeat_mode_all);
        d.tapRow(4);
        run(d, StartPage.TRACK_MILLIS + 1000);
        assertEquals("Glass Chime", d.text(R.id.track_title));
        assertEquals("0=Playing", playingRows(d));

        // With repeat off, the end of the last row stops playback and clears the title, controls
        // and row marks.
        d.pickOption(R.id.repeat_mode_off);
        d.tapRow(4);
        run(d, StartPage.TRACK_MILLIS + 1000);
        assertEquals(d.activity.getString(R.string.no_track), d.text(R.id.track_title));
        assertControls(d, false);
        assertEquals("", playingRows(d));

        // shuffled from the third row: every track once, then playback stops
        d.pickOption(R.id.shuffle_mode_on);
        d.tapRow(2);
        assertEveryTrackOnceFrom(d, "Soft Rain");
        // the last track, started again after the stop, leads a new round
        int last = service(d).getPlaylist().getCurrentIndex();
        String title = d.rowTitle(last);
        d.tapRow(last);
        assertEveryTrackOnceFrom(d, title);
    }

    /**
     * Records one title per track until the service goes inactive. The cap of 10 makes a player
     * that never stops fail the size check instead of looping forever. Five entries that contain
     * all five row titles mean no track was repeated.
     */
    private static void assertEveryTrackOnceFrom(PageDriver d, String first) throws Exception {
        List<String> played = new ArrayList<String>();
        while (service(d).isActive() && played.size() < 10) {
            played.add(d.text(R.id.track_title));
            run(d, StartPage.TRACK_MILLIS + 1000);
        }
        assertEquals(first, played.get(0));
        assertEquals(5, played.size());
        for (int i = 0; i < 5; i++) {
            assertTrue(played.contains(d.rowTitle(i)));
        }
    }

    @Test
    public void contextMenuActsOnItsRowAndOptionsGoToCurrentTrack() throws Exception {
        PageDriver d = PageDriver.open("Audio593685");
        // Context menu items act on the row they were opened from. Row 2 starts Soft Rain, and row
        // 1, which is not playing, offers no pause.
        d.pickContextItem(2, R.string.audio_context_menu_play);
        assertEquals("Soft Rain", d.text(R.id.track_title));
        assertEquals("2=Playing", playingRows(d));
        assertFalse(d.offers(1, R.string.audio_context_menu_pause));
        run(d, 10000);
        d.pickContextItem(2, R.string.audio_context_menu_pause);
        assertEquals("2=Paused", playingRows(d));
        d.pickContextItem(2, R.string.audio_context_menu_resume);
        assertEquals("2=Playing", playingRows(d));
        // Resume continues from where the pause left it, so the position keeps the 10 s already
        // played.
        assertTrue(service(d).getCurrentPosition() >= 10000);
        d.pickContextItem(2, R.string.audio_context_menu_rewind);
        assertEquals(0, service(d).getCurrentPosition());
        assertEquals("0:00", d.text(R.id.time_current));
        d.pickContextItem(2, R.string.audio_context_menu_stop);
        assertEquals(d.activity.getString(R.string.no_track), d.text(R.id.track_title));
        assertEquals("", playingRows(d));

        // After the stop there is no current track, so going to it only shows the no_current_track
        // toast.
        d.pickOption(R.id.goto_current_track);
        assertEquals(d.activity.getString(R.string.no_current_track), PageDriver.lastToast());
    }

    @Test
    public void anotherPlaylistsPageLeavesThePlayerAlone() throws Exception {
        PageDriver d = PageDriver.open("Audio593685");
        d.tapRow(1);
        // the second page opens over the first (pause, open, stop) on the same running services
        ActivityController<?> first = d.controller;
        // Follows Android's order when one activity opens over another: the first page pauses, the
        // second is created and set up, and only then does the first page stop. The second page's
        // tracks are registered before it is built.
        first.pause();
        StartPage.registerTracks(d.app, "Audio594036");
        d.controller = Robolectric.buildActivity(Audio594036.class, PageDriver.launcherIntent(d.app, "Audio594036")).setup();
        d.activity = d.controller.get();
        d.settle();
        first.stop();
        run(d, 2000);

        // The new page shows its own rows but no track and no marks, because the player still
        // holds the first page's playlist and goes on playing Temple Bell.
        assertEquals("high_tide", d.rowTitle(0));
        assertEquals(d.activity.getString(R.string.no_track), d.text(R.id.track_title));
        assertEquals("0:00", d.text(R.id.time_total));
        assertControls(d, false);
        assertEquals("", playingRows(d));
        AudioService service = service(d);
        assertTrue(service.isPlaying());
        assertEquals("Temple Bell", service.getCurrentTitle());
    }

    /** Only the paused track itself resumes; another track starts from its beginning. */
    @Test
    public void anotherTrackWhilePausedStartsFromItsBeginning() throws Exception {
        PageDriver d = PageDriver.open("Audio593685");
        d.tapRow(1);
        run(d, 5000);
        d.click(R.id.pause);
        d.tapRow(2);
        assertEquals("Soft Rain", d.text(R.id.track_title));
        assertEquals("2=Playing", playingRows(d));
        // Under 100 ms means Soft Rain started from the beginning and did not take the paused 5 s
        // position.
        assertTrue(service(d).getCurrentPosition() < 100);
    }

    @Test
    public void sourceAndPlaybackErrorsShowTheErrorAndStop() throws Exception {
        PageDriver d = PageDriver.open("Audio593685");
        // the live stream cannot be opened; the drum file fails one second into playback
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("refused"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(StartPage.TRACK_MILLIS, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/media/drum.ogg"), broken);

        // Row 3 fails at once when opened, so its title shows the error, the controls are idle and
        // the state is Stopped.
        d.tapRow(3);
        assertEquals("Cannot open Live Radio", d.text(R.id.track_title));
        assertControls(d, false);
        assertEquals("", playingRows(d));
        assertEquals(AudioService.PlaybackState.Stopped, service(d).getPlaybackState());

        d.tapRow(4);
        // Two seconds pass the scheduled one-second error. MEDIA_ERROR_UNKNOWN is 1 and
        // MEDIA_ERROR_IO is -1004, which gives the two numbers shown in the title.
        run(d, 2000);
        assertEquals("Cannot play Hand Drum (error 1, -1004)", d.text(R.id.track_title));
        assertControls(d, false);
        assertEquals("", playingRows(d));
        assertEquals(AudioService.PlaybackState.Stopped, service(d).getPlaybackState());

        // Stop clears the error text back to no_track.
        d.pickOption(R.id.stop);
        assertEquals(d.activity.getString(R.string.no_track), d.text(R.id.track_title));
    }

    /**
     * Play after download names its playlist: a service holding another one asks for it to be
     * loaded and, still started, waits for exactly that playlist before playing the index.
     */
    @Test
    public void playAfterDownloadWaitsForItsPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartPage.registerTracks(app, "Audio593685");
        // The service is created without a page and first holds the "other" playlist. The play
        // request names "wanted", track 1, and carries a PendingIntent that starts the Audio593685
        // manager with the action "load".
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist other = twoTracks("other");
        service.setPlaylist(other);
        Intent load = new Intent("load").setClass(app, Audio593685_PlaylistManager.class);
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "wanted")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Handling the request must start the load intent, and unbinding must not stop the
        // service, because it is still waiting.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        service.onUnbind(new Intent());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A playlist with a different id is ignored: the held playlist stays the same object and
        // nothing plays.
        loadedOnWorker(twoTracks("unrelated"));
        assertSame(other, service.getPlaylist());
        assertFalse(service.isActive());

        Playlist wanted = twoTracks("wanted");
        // The matching id is adopted as that same object, and index 1 of twoTracks, Temple Bell,
        // plays.
        loadedOnWorker(wanted);
        assertSame(wanted, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Temple Bell", service.getCurrentTitle());

        // a playlist that its manager expands instead reaches the waiting service, added tracks and all
        String extra = "com.mivorio.dev850235.app1033414.PlaylistManager.extra.";
        for (Class<?> type : new Class<?>[] {Audio593685_PlaylistManager.class, Audio594036_PlaylistManager.class,
                Audio594037_PlaylistManager.class, Audio594038_PlaylistManager.class}) {
            // The id is the manager's simple class name, and its first 11 characters, for example
            // "Audio593685", form the page prefix of that manager's EXPAND action.
            String id = type.getSimpleName();
            service.onStartCommand(new Intent(play).putExtra(AudioService.EXTRA_PLAYLIST_ID, id), 0, 2);
            // setCurrentPlaylist and onHandleIntent are called by reflection with setAccessible.
            // The static setter, called with a null receiver, gives the manager an empty playlist
            // with the waited-for id. onHandleIntent then runs on the test thread against a
            // freshly created manager service.
            Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrent.setAccessible(true);
            setCurrent.invoke(null, new Playlist.PlaylistBuilder(id, id).build());
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(type.asSubclass(Service.class)).create().get(),
                    new Intent("com.mivorio.dev850235.app1033414." + id.substring(0, 11) + ".PlaylistManager.action.EXPAND")
                            .putExtra(extra + "FILES_RES_ID", R.array.Audio593685_track_files)
                            .putExtra(extra + "TITLES_RES_ID", R.array.Audio593685_track_titles)
                            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio593685_track_descriptions)
                            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio593685_track_types));
            // Running the main looper delivers the expanded playlist to the waiting service before
            // it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, service.getPlaylist().id);
            assertEquals(5, service.getPlaylist().size());
            assertTrue(service.isPlaying());
        }
    }

    /**
     * Builds a two-track asset playlist whose id and name are both id. Index 0 is Glass Chime and
     * index 1 is Temple Bell.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistBuilder(id, id).addTracks(new String[] {"chime.ogg", "bell.ogg"},
                new String[] {"Glass Chime", "Temple Bell"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    /** A playlist manager reports a loaded playlist from its worker thread. */
    private static void loadedOnWorker(final Playlist playlist) throws Exception {
        // onPlaylistLoaded is called from a separate thread, as a manager's worker would call it.
        // After join, idling the main looper runs anything it posted before the caller asserts.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the player run for millis of clock time, then settles the page. */
    private static void run(PageDriver d, long millis) throws Exception {
        // idleFor moves the main looper's clock forward and runs the delayed tasks that fall due.
        // settle then runs the services' pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        d.settle();
    }

    private static SeekBar seekBar(PageDriver d) {
        return (SeekBar) d.activity.findViewById(R.id.seekbar);
    }

    private static void assertControls(PageDriver d, boolean playing) {
        // Exactly one of play and pause is visible: pause while playing, play otherwise.
        assertEquals(playing ? View.GONE : View.VISIBLE, d.activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, d.activity.findViewById(R.id.pause).getVisibility());
    }

    /** "index=status" of each row showing a playing or paused status. */
    private static String playingRows(PageDriver d) {
        // Rows whose status equals neither row_playing nor row_paused are skipped. Entries are
        // joined by single spaces, and no marked row gives "".
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < d.list().getAdapter().getItemCount(); i++) {
            String status = d.rowStatus(i);
            if (status.equals(d.activity.getString(R.string.row_playing)) || status.equals(d.activity.getString(R.string.row_paused))) {
                rows.append(rows.length() > 0 ? " " : "").append(i).append('=').append(status);
            }
        }
        return rows.toString();
    }

    /** The running AudioService, bound the way a page binds it. */
    private static AudioService service(PageDriver d) throws Exception {
        // Binds with flags 0, and settle delivers the connection. The binder is cast to
        // ServiceBinder and its serviceRef is read. If no connection arrives, get(0) throws.
        final List<AudioService> bound = new ArrayList<AudioService>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ServiceBinder<AudioService>) binder).serviceRef.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.mivorio.dev850235.app1033414.audio.action.START")
                .setComponent(new ComponentName(d.app, AudioService.class));
        d.app.bindService(intent, connection, 0);
        d.settle();
        d.app.unbindService(connection);
        return bound.get(0);
    }
}
