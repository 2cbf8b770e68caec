/*
 * Checks that a track picked from a page's context menu becomes the default ringtone, notification
 * or alarm sound through SetRingtoneService, and the cases in which nothing is set. setUp gives
 * each test a fresh LocalBroadcastManager whose receiver appends the service's set and error
 * reports to results. await then idles the main looper until a given total has arrived. Set sounds
 * are compared byte for byte with the bundled assets and, through entry, by their media store row.
 */
package com.mivorio.dev850235.app1033414;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.google.common.io.ByteStreams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import streamserver.StreamServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A track becomes the ringtone, notification or alarm sound (SetRingtoneService). */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Parallel to ITEMS: menu item i must set the default sound of type TYPES[i].
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] ITEMS = {R.string.audio_context_menu_ringtone,
        R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    /**
     * Filled by the receiver on the main looper; await never clears it, so counts are totals since
     * the last clear.
     */
    private final List<Intent> results = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // what a new process starts with: no cache map in memory, no local receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Reports tagged CATEGORY_DEFAULT match only if the filter has that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachSoundItemMakesTheTrackTheDefaultSound() throws Exception {
        // Each row lists a page and the assets its rows 0, 1 and 2 must copy, in ITEMS order;
        // Audio594036's first two come from its waves folder.
        String[][] pages = {
            {"Audio593685", "audio/chime.ogg", "audio/bell.ogg", "audio/rain.ogg"},
            {"Audio594036", "audio/waves/high_tide.ogg", "audio/waves/low_tide.ogg", "audio/drum.ogg"},
        };
        for (String[] page : pages) {
            PageDriver driver = PageDriver.open(page[0]);
            // With settings writable and storage granted, no prompt or dialog stands between the
            // menu item and the service.
            setCanWrite(driver.app, true);
            shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            for (int i = 0; i < 3; i++) {
                // Cleared so that await(1) counts only this item's report.
                results.clear();
                driver.pickContextItem(i, ITEMS[i]);
                await(1);
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(driver.app, TYPES[i]);
                // For example, the notification item on row 1 of Audio593685 must leave the
                // default notification sound identical to audio/bell.ogg.
                assertArrayEquals(page[0] + " " + page[i + 1], bytes(driver.app.getAssets().open(page[i + 1])),
                        bytes(driver.app.getContentResolver().openInputStream(sound)));
            }
            driver.close();
        }
    }

    @Test
    public void refusedOrDeniedRequestsSetNothing() throws Exception {
        PageDriver driver = PageDriver.open("Audio593685");
        Activity page = driver.activity;
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // a live stream is refused
        shadowOf(driver.app).grantPermissions(storage);
        driver.pickContextItem(3, R.string.audio_context_menu_ringtone);
        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.ringtone)),
                PageDriver.lastToast());
        // storage denied at the system prompt
        shadowOf(driver.app).denyPermissions(storage);
        driver.pickContextItem(0, R.string.audio_context_menu_ringtone);
        // The page asks with request code 1; denying it must start no service.
        answerStoragePrompt(page, 1, PackageManager.PERMISSION_DENIED);
        assertFalse(soundRequested(driver));
        // no telephony: no ringtone item, and a ringtone granted meanwhile is refused
        driver.pickContextItem(0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) page.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(driver.offers(0, R.string.audio_context_menu_ringtone));
        assertTrue(driver.offers(0, R.string.audio_context_menu_alarm_sound));
        answerStoragePrompt(page, 1, PackageManager.PERMISSION_GRANTED);
        assertEquals(page.getString(R.string.unable_to_set_ringtone_on_wifi), PageDriver.lastToast());
        assertFalse(soundRequested(driver));
        // write-settings screen left without the grant
        shadowOf(driver.app).grantPermissions(storage);
        // Storage is granted but settings are not writable, so the item shows a dialog whose
        // positive button opens the write-settings screen for this package.
        setCanWrite(driver.app, false);
        driver.pickContextItem(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + driver.app.getPackageName(), settings.intent.getDataString());
        // Coming back cancelled, with settings still not writable, must start no service.
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(soundRequested(driver));
    }

    /** Remote tracks only once downloaded; the copy is a media store sound of its type. */
    @Test
    public void serviceCopiesDownloadedOrBundledTracksAndReportsFailures() throws Exception {
        StreamServer server = TrackInfoTest.bundledAudioServer();
        try {
            PageDriver driver = PageDriver.open("Audio593685");
            shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Row 4, Hand Drum, is remote: before it is downloaded the service reports an error
            // naming it.
            driver.pickContextItem(4, R.string.audio_context_menu_alarm_sound);
            await(1);
            assertEquals(driver.app.getString(R.string.ringtone_error_not_downloaded, "Hand Drum"), message(0));
            driver.pickContextItem(4, R.string.audio_context_menu_download);
            String downloaded = driver.app.getString(R.string.row_downloaded);
            // Polls at most 200 times 50 ms, 10 s, for the row to show its downloaded status.
            for (int i = 0; i < 200 && !downloaded.equals(driver.rowStatus(4)); i++) {
                Thread.sleep(50);
                driver.settle();
            }
            driver.pickContextItem(4, R.string.audio_context_menu_alarm_sound);
            // await counts from the start of the test, so 2 means the earlier error plus this
            // success.
            await(2);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM);
            assertArrayEquals(bytes(driver.app.getAssets().open("audio/drum.ogg")),
                    bytes(driver.app.getContentResolver().openInputStream(sound)));
            // The copy is titled by the track, stored under Alarms and flagged as an alarm, not a
            // ringtone.
            assertEquals("[Hand Drum, Alarms, 1, 0]", entry(sound));
        } finally {
            server.stop();
        }
        // an untitled asset of a playlist without folder is named by its uri; a missing one fails
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // With an empty title and an empty folder the copy is named by its uri, and with only item
        // and folder extras it is filed as a ringtone, as results.get(2) shows.
        service.onHandleIntent(soundIntent(new AudioItem("", "audio/bell.ogg", "", AudioItem.Source.ASSET), ""));
        // This asset cannot be copied, so the fourth report is an error naming Gone.
        service.onHandleIntent(soundIntent(new AudioItem("Gone", "gone.ogg", "", AudioItem.Source.ASSET), "audio"));
        await(4);
        assertEquals("[audio/bell.ogg, Ringtones, 0, 1]",
                entry(Uri.parse(results.get(2).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI))));
        assertTrue(message(3), message(3).startsWith("Could not copy Gone: "));
    }

    /** The sound's media store title, folder and alarm and ringtone flags. */
    private static String entry(Uri sound) {
        // Reads title, relative path and the alarm and ringtone flags of the sound's row, e.g.
        // [Hand Drum, Alarms, 1, 0].
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(sound, new String[] {
            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        // A missing row fails here rather than at getString.
        assertTrue(row.moveToFirst());
        String entry = Arrays.toString(new String[] {row.getString(0), row.getString(1), row.getString(2), row.getString(3)});
        row.close();
        return entry;
    }

    private static Intent soundIntent(AudioItem item, String folder) {
        return new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item).putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
    }

    /** Waits (at most 10 s) for count results in all. */
    private void await(int count) throws Exception {
        // 500 rounds of 20 ms bound the wait to 10 s, and each idle lets LocalBroadcastManager
        // deliver; the exact count check also fails on extra reports.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    private String message(int index) {
        return results.get(index).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
    }

    /** Answers the system's storage permission prompt as the user did. */
    private static void answerStoragePrompt(Activity page, int requestCode, int result) {
        // Robolectric records requestPermissions as an activity started for result; the reply
        // carries names and grant results as the system prompt does, so the page sees the one
        // storage permission with result.
        ShadowActivity.IntentForResult prompt = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        assertEquals(requestCode, prompt.requestCode);
        shadowOf(page).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    /** Whether the last step asked SetRingtoneService for a sound. */
    private static boolean soundRequested(PageDriver driver) throws Exception {
        // Peeks without removing, before settle may deliver and take the recorded start; true only
        // when that start is for SetRingtoneService.
        Intent next = shadowOf(driver.app).peekNextStartedService();
        driver.settle();
        return next != null && SetRingtoneService.class.getName().equals(next.getComponent().getClassName());
    }

    /** Settings.System.canWrite answers from the app's WRITE_SETTINGS app op. */
    private static void setCanWrite(Context context, boolean allowed) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes canWrite answer false for this package's uid.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try {
            // The stream is closed even when reading fails.
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
