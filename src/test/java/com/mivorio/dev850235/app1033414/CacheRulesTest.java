/*
 * Tests two rules directly, with no page. First, DownloadUtils.download follows a redirect, sends
 * the Accept type, and when a download fails it leaves both the target file and its ".part" file
 * as they were. Second, AudioCacheLoader and AudioCacheSaver each answer every request with a
 * local broadcast: one receiver records each answer's action suffix, file name and merge flag, in
 * the order they arrive. A local HttpServer on a free port serves one path per case through reply.
 */
package com.mivorio.dev850235.app1033414;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules the cache jobs rest on: what a download leaves behind, and that loader and saver always answer. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    static final String P = "com.mivorio.dev850235.app1033414.";

    @Test
    public void downloadFollowsRedirectsAndAFailedOneLeavesTheTargetAsItWas() throws Exception {
        // An array, so the handler thread can pass back the Accept header it received.
        final String[] accept = new String[1];
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/moved")) {
                    exchange.getResponseHeaders().set("Location", "/drum.ogg");
                    // A length of -1 sends the 302 with no body.
                    exchange.sendResponseHeaders(302, -1);
                } else if (path.equals("/drum.ogg")) {
                    accept[0] = exchange.getRequestHeaders().getFirst("Accept");
                    reply(exchange, 200, "audio/ogg", 4, "drum");
                } else if (path.equals("/page")) {
                    // The mixed-case type must still be recognised as the rejected text/html.
                    reply(exchange, 200, "TEXT/HTML; Charset=UTF-8", 4, "page");
                } else if (path.equals("/short")) {
                    // Declares 100 bytes but sends 2, then the exchange closes, so the client's
                    // read ends early.
                    reply(exchange, 200, "audio/ogg", 100, "dr"); // the connection ends early
                } else {
                    reply(exchange, 404, "text/plain", 4, "none");
                }
                exchange.close();
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drum.ogg");
        List<String> errors = new ArrayList<String>();
        try {
            // Succeeds through the redirect and writes "drum" into the target, which the later
            // failures must leave unchanged.
            DownloadUtils.download(base + "/moved", target, "audio/*", Arrays.asList("text/html"), listener());
            for (String path : new String[]{"/page", "/short", "/gone"}) {
                try {
                    DownloadUtils.download(base + path, target, "audio/*", Arrays.asList("text/html"), listener());
                } catch (IOException e) {
                    // String.valueOf records a missing message as "null" instead of failing on it.
                    errors.add(String.valueOf(e.getMessage()));
                }
            }
        } finally {
            server.stop(0);
        }
        assertEquals("audio/*", accept[0]);
        assertEquals("drum", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        assertFalse(new File(target.getPath() + ".part").exists());
        assertEquals(3, errors.size());
        assertTrue(errors.get(0), errors.get(0).toLowerCase().contains("text/html"));
        // The first and third errors are checked; the early-ended read only has to fail.
        assertTrue(errors.get(2), errors.get(2).contains("404"));
    }

    @Test
    public void loaderAndSaverAnswerEveryRequest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // For example, a not-found answer for gone.dat with the merge flag set is recorded
                // as "FILE_NOT_FOUND gone.dat true".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(P + "extra.FILENAME") + " " + intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
            }
        }, filter);
        // a cache file from another version with a state this one does not know
        Files.write(app.getFileStreamPath("odd.dat").toPath(), "{\"entries\":[{\"uri\":\"u\",\"state\":\"ARCHIVED\"}]}".getBytes("UTF-8"));

        // onHandleIntent is called directly, so each request is handled on this thread, in order.
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        // gone.dat does not exist, and the answer must carry back the merge flag that was sent.
        loader.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "gone.dat").putExtra(P + "extra.MERGE_AND_DELETE", true));
        // The unknown state in odd.dat has to produce an error answer, not an exception.
        loader.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "odd.dat"));
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "unregistered.dat"));
        // LocalBroadcastManager delivers through the main looper, so the answers arrive only once
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("FILE_NOT_FOUND gone.dat true", "ERROR odd.dat false", "ERROR unregistered.dat false"), answers);
        // A file that fails to load must not leave a map registered under its name.
        assertNull(AudioCacheService.lookupCacheMap("odd.dat"));
    }

    static void reply(HttpExchange exchange, int code, String type, int length, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length can differ from the body, which is what the early-ended case relies
        // on.
        exchange.sendResponseHeaders(code, length);
        OutputStream out = exchange.getResponseBody();
        out.write(body.getBytes("UTF-8"));
        out.flush();
    }

    static DownloadUtils.ProgressListener listener() {
        return new DownloadUtils.ProgressListener() {
            public void setTotalBytes(long totalBytes) { }
            // Returns false for every progress report.
            public boolean onProgress(long progressBytes) { return false; }
            public int getProgressInterval() { return 1 << 20; }
        };
    }
}
