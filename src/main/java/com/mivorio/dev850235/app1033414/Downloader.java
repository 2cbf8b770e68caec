package com.mivorio.dev850235.app1033414;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page of a live stream: for the stream uri
 * "http://host:8765/live" it asks "http://host:8765/7.html". A status page goes to
 * listener.onMediaInfoLoaded; any failure goes to listener.onError(uri, code) and then to
 * onFailure.
 */
class Downloader extends MetadataLoader<String, ShoutcastInfo> {

    /** Shoutcast v1 servers answer /7.html with the status page only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0";
    private static final int TIMEOUT_MILLIS = 5000;

    final PlaylistCallback.Listener listener;
    private String uri;
    /** -1 not a status page, -2 connection or IO failure, -3 HTTP error status. */
    private int errorCode;

    Downloader(PlaylistCallback.Listener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            // Only scheme, host and port of the stream are kept; the port is left out when the
            // uri has none.
            URL stream = new URL(uri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                errorCode = -3;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(readBody(connection.getInputStream()));
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the whole answer; stops early once the page has cancelled the lookup. */
    private String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    void deliver(ShoutcastInfo info) {
        listener.onMediaInfoLoaded(info);
    }

    @Override
    void reportFailure() {
        listener.onError(uri, errorCode);
    }
}
