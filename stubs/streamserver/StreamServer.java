package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for a Shoutcast v1 server and a file host, used on this machine only: it gives the
 * app's "live" and "file" tracks something to talk to. Plain JDK, no outside code.
 *
 * Routes:
 * - /7.html       the Shoutcast v1 status page, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 *                 MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE; the song title is the name of
 *                 the file now looping.
 * - /live         an endless stream looping the media folder's first file (by name), paced at
 *                 the bitrate; it ends when the client disconnects.
 * - /media/name   a file of the media folder (subfolders allowed), or 404.
 *
 * Start: java stubs/streamserver/StreamServer.java [port, default 8765] [media folder, default
 * src/main/assets/audio], from the project folder. Tests use start(port, folder) and stop().
 */
public class StreamServer {

    static final int DEFAULT_PORT = 8765;
    static final String DEFAULT_MEDIA_DIR = "src/main/assets/audio";
    static final int MAX_LISTENERS = 32;
    /** Kilobits per second, as reported on the status page; /live is sent at this pace. */
    static final int BITRATE = 128;
    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    private static final int CHUNK = 4096;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;

    /** Open /live connections per client address; its size is the unique listener count. */
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int currentListeners;
    private int peakListeners;

    private StreamServer(HttpServer server, File mediaDir) {
        this.server = server;
        this.mediaDir = mediaDir;
        // One thread per request: a /live request holds its thread for as long as it listens.
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "stream-server");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File mediaDir = new File(args.length > 1 ? args[1] : DEFAULT_MEDIA_DIR);
        start(port, mediaDir);
        System.out.println("Stream server on http://localhost:" + port + "/ serving "
                + mediaDir.getAbsolutePath() + " (/7.html, /live, /media/<name>); Ctrl-C stops it");
    }

    /** Starts serving mediaDir on port (all interfaces) and returns at once. */
    public static StreamServer start(int port, File mediaDir) throws IOException {
        final StreamServer streamServer =
                new StreamServer(HttpServer.create(new InetSocketAddress(port), 0), mediaDir);
        streamServer.server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                streamServer.sendStatusPage(exchange);
            }
        });
        streamServer.server.createContext("/live", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                streamServer.sendLiveStream(exchange);
            }
        });
        streamServer.server.createContext("/media/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                streamServer.sendMediaFile(exchange);
            }
        });
        streamServer.server.setExecutor(streamServer.executor);
        streamServer.server.start();
        return streamServer;
    }

    /** Closes the port and every open connection, which ends the /live streams. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void sendStatusPage(HttpExchange exchange) throws IOException {
        if (!"/7.html".equals(exchange.getRequestURI().getPath())) {
            sendNotFound(exchange);
            return;
        }
        File looping = firstFile();
        String line;
        synchronized (this) {
            // The stream counts as online while there is a file to loop.
            line = currentListeners + "," + (looping != null ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + ","
                    + (looping != null ? songTitle(looping) : "");
        }
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + line + "</body></html>").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
    }

    private void sendLiveStream(HttpExchange exchange) throws IOException {
        File looping = firstFile();
        if (!"/live".equals(exchange.getRequestURI().getPath()) || looping == null) {
            sendNotFound(exchange);
            return;
        }
        byte[] data = Files.readAllBytes(looping.toPath());
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        addListener(address);
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(looping.getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Length 0: chunked, with no end.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long started = System.nanoTime();
            long sent = 0;
            while (true) {
                for (int offset = 0; offset < data.length; offset += CHUNK) {
                    int count = Math.min(CHUNK, data.length - offset);
                    // Throws once the client has gone, which ends the stream.
                    out.write(data, offset, count);
                    out.flush();
                    sent += count;
                    long dueMillis = sent * 1000 / BYTES_PER_SECOND;
                    long elapsedMillis = (System.nanoTime() - started) / 1000000;
                    if (dueMillis > elapsedMillis) {
                        Thread.sleep(dueMillis - elapsedMillis);
                    }
                }
            }
        } catch (IOException e) {
            // The client disconnected.
        } catch (InterruptedException e) {
            // The server is stopping.
        } finally {
            removeListener(address);
            exchange.close();
        }
    }

    private void sendMediaFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(mediaDir, name).getCanonicalFile();
        // Only files inside the media folder: "../" and the like resolve outside it and get 404.
        String root = mediaDir.getCanonicalPath() + File.separator;
        if (name.length() == 0 || !file.getPath().startsWith(root) || !file.isFile()) {
            sendNotFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[CHUNK];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        byte[] body = "Not found".getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(404, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized void addListener(String address) {
        Integer open = listeners.get(address);
        listeners.put(address, open == null ? 1 : open + 1);
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
    }

    private synchronized void removeListener(String address) {
        Integer open = listeners.get(address);
        if (open == null || open <= 1) {
            listeners.remove(address);
        } else {
            listeners.put(address, open - 1);
        }
        currentListeners--;
    }

    /** The media folder's first plain file by name (hidden files skipped), or null. */
    private File firstFile() {
        File[] files = mediaDir.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && !file.getName().startsWith(".")) {
                return file;
            }
        }
        return null;
    }

    /** "high_tide.ogg" gives "high tide". */
    static String songTitle(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ');
    }

    static String contentType(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg") || name.endsWith(".oga") || name.endsWith(".opus")) return "audio/ogg";
        if (name.endsWith(".m4a") || name.endsWith(".mp4")) return "audio/mp4";
        if (name.endsWith(".aac")) return "audio/aac";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".flac")) return "audio/flac";
        return "application/octet-stream";
    }
}
