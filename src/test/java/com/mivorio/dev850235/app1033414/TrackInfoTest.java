/*
 * Robolectric tests of the "Track info" context-menu action on each page that PageDriver opens,
 * checking whether it ends in the track-info dialog 2 or in a toast. The local-source cases, which
 * the tests show change with the answer on localhost:8765, are fed either by source(), a JDK
 * HttpServer with a chosen status and body that a latch can hold back, or by StreamServer serving
 * the bundled audio. Both bind the same port through onPort, so each server is stopped in a
 * finally block before the next one binds. shown() reads the dialog's views, and ShadowToast
 * counts toasts; that count builds up across a test until it is reset.
 */
package com.mivorio.dev850235.app1033414;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Track info" (context menu group 6): progress dialog 3, then the track-info dialog 2 or a toast.
 * Each page reports through its own callbacks (Audio593685: TrackInfo*, Audio594036:
 * TrackInfoDialog*, Audio594037/8: their Audio59403x_TrackInfo*), so the flows run on every page.
 * Robolectric's
 * showDialog prepares a dialog only when it creates it (Android prepares it on every show), so
 * a flow that relies on showDialog to fill dialog 2 is the first to show it on its page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Page names passed to PageDriver.open; the cancel test loops over only the first two.
     */
    private static final String[] PAGES = {"Audio593685", "Audio594036", "Audio594037", "Audio594038"};
    /**
     * The row whose result follows whatever answers on port 8765, so each test that picks it
     * starts a server first.
     */
    private static final int LIVE_ROW = 3;
    /**
     * Expected live titles and status text are joined with the platform separator, so comparisons
     * match on any host.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String UNABLE = "Unable to get the track info.";
    private static final String LIVE_DESCRIPTION = "A live stream from the local server.";
    /** An answer held by no one. */
    private static final CountDownLatch OPEN = new CountDownLatch(0);

    @Test
    public void trackShowsItsTagsAndHidesEmptySections() throws Exception {
        // Each row holds the page name, row 0's expected title, row 0's expected description (null
        // meaning hidden) and row 4's expected title.
        String[][] pages = {{"Audio593685", "Glass Chime", "A bright chime that fades slowly.", "Hand Drum"},
            {"Audio594036", "high_tide", null, "Temple Bell"}, {"Audio594037", "high_tide", null, "Temple Bell"},
            {"Audio594038", "high_tide", null, "Temple Bell"}};
        for (String[] expected : pages) {
            PageDriver page = PageDriver.open(expected[0]);
            trackInfo(page, 0);
            assertEquals(expected[0], expected[1], shown(page, R.id.title_text));
            assertEquals("Test Artist", shown(page, R.id.artist_text));
            assertEquals("Test Album", shown(page, R.id.album_text));
            assertEquals("2020", shown(page, R.id.year_text));
            // A file track has no status section, so the view is hidden and shown() returns null.
            assertNull(shown(page, R.id.shoutcast_text));
            assertEquals(expected[2], shown(page, R.id.description_text));
            // A remote file's tags are read from its uri.
            trackInfo(page, 4);
            assertEquals(expected[3], shown(page, R.id.title_text));
            assertEquals("Test Artist", shown(page, R.id.artist_text));
            page.close();
        }
    }

    @Test
    public void failedLookupToastsThenLiveStreamShowsServerStatus() throws Exception {
        for (String name : PAGES) {
            PageDriver page = PageDriver.open(name);
            // A source that drops the connection (-2) is not remembered: the next lookup asks.
            HttpServer dropping = source(0, "", new AtomicInteger(), OPEN);
            try {
                trackInfo(page, LIVE_ROW);
            } finally {
                dropping.stop(0);
            }
            // The toast count builds up over the loop's pages, which is why it is reset at the end
            // of each one.
            assertEquals(name, 1, ShadowToast.shownToastCount());
            assertEquals(UNABLE, PageDriver.lastToast());
            assertNull(shadowOf(page.activity).getDialogById(2));

            // The status line from this server has zero listeners, because no /live connection is
            // open during the lookup.
            StreamServer server = bundledAudioServer();
            try {
                trackInfo(page, LIVE_ROW);
            } finally {
                server.stop();
            }
            // The row's name and the looping file's song title are joined with a blank line
            // between them.
            assertEquals(name, "Live Radio" + NL + NL + "bell", shown(page, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 0 (unique 0)" + NL + "Peak listeners: 0" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 128 kbps", shown(page, R.id.shoutcast_text));
            assertNull(shown(page, R.id.artist_text));
            assertEquals(LIVE_DESCRIPTION, shown(page, R.id.description_text));
            // Still one, so the successful lookup added no toast of its own.
            assertEquals(1, ShadowToast.shownToastCount());
            page.close();
            ShadowToast.reset();
        }
    }

    @Test
    public void sourceWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        for (String name : PAGES) {
            PageDriver page = PageDriver.open(name);
            AtomicInteger asked = new AtomicInteger();
            // A 200 answer whose body is not a status line: parsing fails, and the page toasts.
            HttpServer server = source(200, "<html><body>It works!</body></html>", asked, OPEN);
            try {
                trackInfo(page, LIVE_ROW);
                assertEquals(name, UNABLE, PageDriver.lastToast());
                assertNull(shadowOf(page.activity).getDialogById(2));
                // The second pick sends no request, since asked stays 1, and shows dialog 2
                // without the status section.
                trackInfo(page, LIVE_ROW);
            } finally {
                server.stop(0);
            }
            assertEquals(name, 1, asked.get());
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals("Live Radio", shown(page, R.id.title_text));
            assertNull(shown(page, R.id.shoutcast_text));
            assertEquals(LIVE_DESCRIPTION, shown(page, R.id.description_text));
            page.close();
            ShadowToast.reset();
        }
    }

    @Test
    public void cancelStopsTheLookupAndTheDialogSurvivesRotation() throws Exception {
        for (String name : new String[] {"Audio593685", "Audio594036"}) {
            PageDriver page = PageDriver.open(name);
            AtomicInteger asked = new AtomicInteger();
            // The latch holds the answer, so the lookup is still in flight when it is cancelled.
            CountDownLatch answer = new CountDownLatch(1);
            HttpServer server = source(200, "<html><body>0,1,0,32,0,128,late</body></html>", asked, answer);
            try {
                pickTrackInfo(page, LIVE_ROW);
                // Polls for up to about five seconds until the request reaches the server, so the
                // cancel lands mid-request.
                for (int i = 0; i < 500 && asked.get() == 0; i++) {
                    Thread.sleep(10);
                }
                shadowOf(page.activity).getDialogById(3).cancel();
                // Released after the cancel, so an answer that still got through would show a
                // toast or dialog, which the checks below rule out.
                answer.countDown();
            } finally {
                server.stop(1); // gives the held answer a second to go out
            }
            // Runs queued main-thread work, so any late result would already be visible.
            page.settle();
            assertNull(name, shadowOf(page.activity).getDialogById(3));
            assertNull(shadowOf(page.activity).getDialogById(2));
            assertEquals(0, ShadowToast.shownToastCount());

            trackInfo(page, 0);
            String title = shown(page, R.id.title_text);
            // recreate replaces the activity, so page.activity is refreshed before any dialog is
            // read from it.
            page.controller.recreate();
            page.activity = page.controller.get();
            // Android restores a page's managed dialogs after recreation; Robolectric does not,
            // so this shows dialog 2 again as Android's restoreManagedDialogs would.
            page.activity.showDialog(2);
            assertEquals(name, title, shown(page, R.id.title_text));
            assertEquals("Test Artist", shown(page, R.id.artist_text));
            assertEquals("2020", shown(page, R.id.year_text));
            page.close();
        }
    }

    @Test
    public void statusPageParsing() {
        // The seventh field keeps its commas, so the title is everything after the sixth comma,
        // and the newlines around the line are dropped.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>\n3,1,7,32,5,128,Artist - Song, live\n</BODY></HTML>");
        assertEquals("3 1 7 32 5 128 Artist - Song, live", info.currentListeners + " " + info.online + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getStreamTitle());
        // Nothing after the last comma gives an empty title, and online 0 is still parsed.
        info = ShoutcastInfo.parse("<html><body>0,0,0,32,0,128,</body></html>");
        assertEquals("0 ", info.online + " " + info.getStreamTitle());
        // Each of these fails: null input, no body tags, only six fields, and a non-numeric field.
        String[] notStatus = {null, "3,1,7,32,5,128,Song", "<body>3,1,7,32,5,128</body>", "<body>3,1,x,32,5,128,Song</body>"};
        for (String html : notStatus) {
            assertNull(html, ShoutcastInfo.parse(html));
        }
    }

    @Test
    public void downloaderReportsWhyTheLookupFailed() throws Exception {
        // Pairs of the HTTP status served and the code expected in onError: a 200 answer with a
        // non-status body gives -1, a dropped connection -2, and 404 or 500 give -3.
        int[][] cases = {{200, -1}, {0, -2}, {404, -3}, {500, -3}};
        for (int[] c : cases) {
            HttpServer server = source(c[0], "<html><body>no</body></html>", new AtomicInteger(), OPEN);
            final List<String> heard = new ArrayList<String>();
            try {
                new Downloader(new PlaylistCallback.Listener() {
                    public void onMediaInfoLoaded(ShoutcastInfo info) {
                        heard.add("info");
                    }

                    public void onError(String source, int code) {
                        heard.add(source + " " + code);
                    }
                }, new Runnable() {
                    public void run() {
                        heard.add("failed");
                    }
                }).execute("http://localhost:8765/live");
                // Callbacks arrive on the main looper, so it is idled on each pass, which stops at
                // two entries or after about five seconds.
                for (int i = 0; i < 500 && heard.size() < 2; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
            } finally {
                server.stop(0);
            }
            // onError comes before the failure runnable, and onMediaInfoLoaded never fires.
            assertEquals("http://localhost:8765/live " + c[1] + ", failed", join(heard));
        }
    }

    /** Picks "Track info" on a row and waits until the lookup has removed progress dialog 3. */
    private static void trackInfo(PageDriver page, int row) throws Exception {
        pickTrackInfo(page, row);
        // Up to 100 settle rounds, then the assertion below fails if progress dialog 3 is still
        // there.
        for (int i = 0; i < 100 && shadowOf(page.activity).getDialogById(3) != null; i++) {
            page.settle();
        }
        assertNull("lookup still running", shadowOf(page.activity).getDialogById(3));
    }

    /** Picks "Track info" once the rows are there (a playlist manager builds them on its own thread). */
    private static void pickTrackInfo(PageDriver page, int row) throws Exception {
        // Waits until the adapter has more than row items, because picking a row that is not there
        // yet would miss it.
        for (int i = 0; i < 100 && (page.list().getAdapter() == null || page.list().getAdapter().getItemCount() <= row); i++) {
            page.settle();
        }
        page.pickContextItem(row, R.string.audio_context_menu_track_info);
    }

    /** The text of a view of the showing dialog 2; null when the view is hidden. */
    private static String shown(PageDriver page, int viewId) {
        Dialog dialog = shadowOf(page.activity).getDialogById(2);
        assertTrue("track-info dialog showing", dialog != null && dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(viewId);
        // Both GONE and INVISIBLE give null, which tells a hidden section apart from one showing
        // empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * A source on the stand-in server's port answering every request with status and body once
     * release is open; status 0 drops the connection unanswered.
     */
    private static HttpServer source(final int status, final String body, final AtomicInteger asked,
            final CountDownLatch release) throws Exception {
        HttpServer server = onPort(new Callable<HttpServer>() {
            public HttpServer call() throws Exception {
                // Binds port 8765 on all interfaces, the port StreamServer uses here too.
                return HttpServer.create(new InetSocketAddress(8765), 0);
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before the wait, so a test can see the request arrive while the answer
                // is held.
                asked.incrementAndGet();
                try {
                    // Waits at most ten seconds; the await's boolean result is ignored, so a latch
                    // that is never released still gets its answer then.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // answer now
                }
                // With status 0 no headers are sent, and the close below looks to the client like
                // a dropped connection.
                if (status != 0) {
                    byte[] bytes = body.getBytes("UTF-8");
                    exchange.sendResponseHeaders(status, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The stand-in stream server on port 8765, serving the bundled audio. */
    static StreamServer bundledAudioServer() throws Exception {
        return onPort(new Callable<StreamServer>() {
            public StreamServer call() throws Exception {
                // The audio folder is resolved against the basedir property, or against the
                // working directory when that is unset.
                return StreamServer.start(8765, new File(System.getProperty("basedir", "."), "src/main/assets/audio"));
            }
        });
    }

    /** Binds port 8765, waiting while another test run on this machine holds it. */
    static <T> T onPort(Callable<T> bind) throws Exception {
        // Retries only BindException, up to 601 tries 100 ms apart (about a minute), then rethrows
        // the last one; any other exception passes straight through.
        for (int i = 0; ; i++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Joins the parts with ", ", giving "" for an empty list.
     */
    private static String join(List<String> parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(text.length() > 0 ? ", " : "").append(part);
        }
        return text.toString();
    }
}
