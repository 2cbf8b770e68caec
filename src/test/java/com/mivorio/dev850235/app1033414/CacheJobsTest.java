/*
 * Drives the cache jobs through a page as a user would: PageDriver opens the page and picks
 * context-menu items on row 4, and the test checks the download notification, the row's status
 * text, the menu items the row offers, the files in the cache directory and the saved cache maps.
 * A local HTTP server on port 8765 answers the track's URI. It sends the first stallAt bytes, then
 * holds the rest until the gate latch opens, so a test can look at a download while it is still
 * running. newProcess clears the static state before each test and whenever a test simulates a
 * restart; tearDown opens the gate and stops both servers.
 */
package com.mivorio.dev850235.app1033414;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev850235.app1033414.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import streamserver.StreamServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cache jobs of Audio593685's remote "Hand Drum", done as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    static final String DRUM = "http://localhost:8765/media/drum.ogg";
    static final int ROW = 4;
    static final String P = "com.mivorio.dev850235.app1033414.";
    final CountDownLatch gate = new CountDownLatch(1);
    HttpServer server;
    StreamServer streamServer;
    MediaPlayer player;

    @Before
    public void setUp() {
        // Without this, a cache map or local receivers left over from the previous test would
        // carry into this one.
        newProcess();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            // Keeps the last MediaPlayer created so the test can check which data source playback
            // used.
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) { player = mp; }
        });
        // a downloaded track is played from its cache file, which no one could register beforehand
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // The duration is 180000 ms with no preparation delay, for any source.
            public ShadowMediaPlayer.MediaInfo get(DataSource source) { return new ShadowMediaPlayer.MediaInfo(180000, 0); }
        });
    }

    @After
    public void tearDown() {
        // Releases any handler still held at the stall, so its thread ends now rather than after
        // the 20-second wait.
        gate.countDown();
        if (server != null) server.stop(0);
        if (streamServer != null) streamServer.stop();
    }

    @Test
    public void downloadAndPlayShowsProgressThenPlaysTheCachedFile() throws Exception {
        // The body is 3 << 20 = 3145728 bytes. Setting the last byte means a file of the right
        // length whose tail was never written does not match.
        byte[] body = new byte[3 << 20];
        body[body.length - 1] = 7;
        serve(body, "audio/ogg", 2200000);
        PageDriver page = PageDriver.open("Audio593685");
        page.pickContextItem(ROW, R.string.audio_context_menu_download_and_play);
        Notification progress = waitForProgress(page);
        assertEquals(page.activity.getString(R.string.status_downloading), progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(page.offers(ROW, R.string.audio_context_menu_cancel_download));

        gate.countDown();
        // Waits up to 50 settles for the progress notification to go away, which marks the end of
        // the download.
        for (int i = 0; i < 50 && notification() != null; i++) page.settle();
        // The progress notification's text is the cache file's name inside the cache directory.
        File cached = new File(cacheDir(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(body, Files.readAllBytes(cached.toPath()));
        // Playback must use the local file's absolute path, not the remote URI.
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(player).getDataSource());
        assertEquals("Hand Drum", page.text(R.id.track_title));
        page.pickContextItem(ROW, R.string.audio_context_menu_stop);
        assertEquals("Downloaded", page.rowStatus(ROW));
        assertTrue(page.offers(ROW, R.string.audio_context_menu_delete));
    }

    @Test
    public void rewindDeleteCancelAndDownloadAgain() throws Exception {
        // The position of 30000 gives the row something to rewind.
        File old = cacheFile("audio_cache.dat", DRUM, "d.ogg", 30000);
        PageDriver page = PageDriver.open("Audio593685");
        assertEquals("Downloaded", page.rowStatus(ROW));
        // asking for a file already cached downloads nothing and leaves no notification up
        page.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(page.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", DRUM));
        page.settle();
        assertNull(notification());
        page.pickContextItem(ROW, R.string.audio_context_menu_rewind);
        // After a rewind the row no longer offers rewind.
        assertFalse(page.offers(ROW, R.string.audio_context_menu_rewind));
        page.pickContextItem(ROW, R.string.audio_context_menu_delete);
        assertFalse(old.exists());
        assertEquals("", page.rowStatus(ROW));

        // A body of 6 << 20 = 6291456 bytes, stalled at 2200000, keeps the transfer running while
        // cancel is picked.
        serve(new byte[6 << 20], "audio/ogg", 2200000);
        page.pickContextItem(ROW, R.string.audio_context_menu_download);
        waitForProgress(page);
        page.pickContextItem(ROW, R.string.audio_context_menu_cancel_download);
        assertNull(notification());
        // a cancel with no extras, the plain way to cancel whatever runs, is taken too
        page.app.startService(new Intent(FileDownloader.ACTION_CANCEL).setClass(page.app, FileDownloader.class));
        page.settle();
        assertTrue(page.offers(ROW, R.string.audio_context_menu_download));
        gate.countDown(); // the rest arrives; the transfer stops at its next progress report
        // The partial file is removed only when the transfer stops, so this polls until the
        // directory is empty.
        for (int i = 0; i < 50 && cacheDir().list().length > 0; i++) page.settle();
        assertEquals("[]", Arrays.toString(cacheDir().list()));
        assertTrue(page.offers(ROW, R.string.audio_context_menu_download));

        // downloading again after the cancel ends Downloaded
        page.pickContextItem(ROW, R.string.audio_context_menu_download);
        // The gate is already open, so this time the server sends the whole body without a stall.
        for (int i = 0; i < 50 && !"Downloaded".equals(page.rowStatus(ROW)); i++) page.settle();
        assertEquals("Downloaded", page.rowStatus(ROW));
    }

    @Test
    public void cacheIsSavedMergedLoadedAtNextStartAndAMissingFileNoticed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String bell = "http://localhost:8765/media/bell.ogg";
        // A per-page cache file for another URI, which must be merged into audio_cache.dat and
        // then deleted.
        cacheFile("Audio593685_cache.dat", bell, "b.ogg", 0);
        serve(null, null, 0);
        PageDriver page = PageDriver.open("Audio593685");
        page.pickContextItem(ROW, R.string.audio_context_menu_download);
        // the map is saved when the last download ends
        for (int i = 0; i < 50 && !app.getFileStreamPath("audio_cache.dat").exists(); i++) page.settle();
        assertEquals("Downloaded", page.rowStatus(ROW));
        assertFalse(app.getFileStreamPath("Audio593685_cache.dat").exists());
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(DRUM) && saved.isCached(bell));

        // Clears the in-memory map, so reopening the page must load audio_cache.dat from disk.
        newProcess();
        page = PageDriver.open("Audio593685");
        assertEquals("Downloaded", page.rowStatus(ROW));
        // Removes the drum's file but keeps its entry, so the next load has to notice the file is
        // gone.
        new File(saved.getLocalPath(DRUM)).delete();
        newProcess();
        page = PageDriver.open("Audio593685");
        assertEquals("", page.rowStatus(ROW));
        assertTrue(page.offers(ROW, R.string.audio_context_menu_download));
    }

    @Test
    public void aCachedFileRemovedBehindTheAppIsNoticedOnAnExpandedPlaylist() throws Exception {
        serve(null, null, 0);
        PageDriver page = PageDriver.open("Audio594036");
        assertEquals("Temple Bell", page.rowTitle(4));
        page.pickContextItem(4, R.string.audio_context_menu_download);
        for (int i = 0; i < 50 && !"Downloaded".equals(page.rowStatus(4)); i++) page.settle();
        assertEquals("Downloaded", page.rowStatus(4));
        // Closes the page before the files are deleted, so the removal happens while the page is
        // not shown.
        page.close();
        // Deletes every cached file directly, without going through the app.
        for (File file : cacheDir().listFiles()) file.delete();

        newProcess();
        page = PageDriver.open("Audio594036");
        assertEquals("", page.rowStatus(4));
        assertTrue(page.offers(4, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadFailuresEndInTheReportedError() throws Exception {
        final List<String> errors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        // Added so that an error broadcast carrying the default category still matches this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        PageDriver page = PageDriver.open("Audio593685");
        LocalBroadcastManager.getInstance(page.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { errors.add(intent.getStringExtra(P + "extra.FILE")); }
        }, filter);
        // With stallAt 0 the whole body is held back, but the content type arrives in the headers,
        // and that alone fails the download.
        serve("<html>Moved</html>".getBytes("UTF-8"), "text/html; charset=utf-8", 0);
        page.pickContextItem(ROW, R.string.audio_context_menu_download);
        for (int i = 0; i < 30 && errors.isEmpty(); i++) page.settle();
        // With the server stopped, the second attempt has its connection refused.
        server.stop(0);
        page.pickContextItem(ROW, R.string.audio_context_menu_download);
        for (int i = 0; i < 30 && errors.size() < 2; i++) page.settle();

        assertEquals(2, errors.size());
        assertEquals("Unacceptable content type text/html from " + DRUM, errors.get(0));
        assertTrue(errors.get(1), errors.get(1).contains("refused"));
        assertNull(notification());
        assertEquals("", page.rowStatus(ROW));
        assertTrue(page.offers(ROW, R.string.audio_context_menu_download));
        // Neither failure may leave a partial file behind.
        assertEquals("[]", Arrays.toString(cacheDir().list()));
    }

    /** What a new process starts with: no cache maps in memory, no local broadcast receivers. */
    static void newProcess() {
        // Drops the singleton so the next getInstance creates a new manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registering null in place of the map means the next page must load the cache from its
        // file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** A cache file left by an earlier run: uri downloaded into file (present) with a saved position. */
    static File cacheFile(String name, String uri, String file, int position) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, file);
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheState.DOWNLOADED);
        map.setProgress(uri, position);
        map.writeTo(RuntimeEnvironment.getApplication().getFileStreamPath(name));
        cacheDir().mkdirs();
        // The ten bytes make the file exist, which is what the cache map's loader checks.
        return Files.write(new File(cacheDir(), file).toPath(), new byte[10]).toFile();
    }

    static Notification waitForProgress(PageDriver page) throws Exception {
        // Waits until a notification exists and its progress is no longer 0.
        for (int i = 0; i < 50 && (notification() == null || notification().extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) page.settle();
        int progress = notification().extras.getInt(Notification.EXTRA_PROGRESS);
        // 2 << 20 is 2097152, just under the 2200000 bytes sent before the stall, so exactly one
        // report point fits.
        assertTrue(progress >= 2 << 20 && progress <= 2200000); // a report every 2 MB, held at 2.2 MB
        return notification();
    }

    static Notification notification() {
        Context app = RuntimeEnvironment.getApplication();
        // Finds the notification under the id the cache service posts it with, or returns null
        // when none is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    static File cacheDir() {
        return AudioCacheMap.getCacheDirectory();
    }

    /**
     * Serves body with this type at /media/, holding back all past stallAt until the gate opens;
     * with no body, runs the stand-in server on the bundled audio.
     */
    void serve(final byte[] body, final String type, final int stallAt) throws Exception {
        if (body == null) {
            // The returned server is kept so that tearDown stops it.
            streamServer = TrackInfoTest.bundledAudioServer();
            return;
        }
        server = TrackInfoTest.onPort(new Callable<HttpServer>() {
            public HttpServer call() throws Exception {
                // Binds the port used in DRUM.
                return HttpServer.create(new InetSocketAddress(8765), 0);
            }
        });
        server.createContext("/media/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    exchange.getResponseHeaders().set("Content-Type", type);
                    // Declares the full length, so the client keeps waiting for the rest while the
                    // stall lasts.
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    // Sends the first stallAt bytes. The flush makes sure they reach the client
                    // before the handler waits.
                    out.write(body, 0, stallAt);
                    out.flush();
                    // If the gate is not opened within 20 seconds, the rest is sent anyway.
                    gate.await(20, TimeUnit.SECONDS);
                    out.write(body, stallAt, body.length - stallAt);
                    out.close();
                } catch (Exception e) {
                    // A write that fails, for example after the client has cancelled, just closes
                    // the exchange.
                    exchange.close();
                }
            }
        });
        // Each request gets its own thread, so a handler held at the stall does not block the next
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
}
