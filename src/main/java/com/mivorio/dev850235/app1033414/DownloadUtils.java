package com.mivorio.dev850235.app1033414;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads an http(s) uri into a file for FileDownloader, reporting progress and honouring a
 * cancel through a ProgressListener.
 */
public final class DownloadUtils {
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int TIMEOUT_MILLIS = 30000;

    private DownloadUtils() {
    }

    public interface ProgressListener {
        /** The size from Content-Length, or 0 when unknown; called once before the transfer. */
        void setTotalBytes(long totalBytes);

        /** Bytes received so far. Returning true stops the download. */
        boolean onProgress(long progressBytes);

        /** Bytes between onProgress calls; read once, after setTotalBytes. */
        int getProgressInterval();
    }

    /**
     * Downloads fromUri into toFile. The body goes into toFile + ".part" and is renamed to toFile
     * only when complete, so an existing toFile is replaced only by a whole download.
     * <p>
     * acceptHeader, when not null, is sent as the Accept header. A response whose MIME type is in
     * unacceptableMimeTypes (compared without parameters and case) is refused with an IOException
     * saying so; both may be null. Redirects are followed, also between http and https.
     * <p>
     * When onProgress returns true the download stops, the partial file is deleted and the method
     * returns normally, so the caller reports a cancel rather than an error.
     *
     * @throws IOException on a network or file error, an HTTP error status, an unacceptable
     *                     content type or a body shorter than its Content-Length
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = connect(fromUri, acceptHeader);
        try {
            String mimeType = getMimeType(connection.getContentType());
            if (mimeType != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                    }
                }
            }

            // getContentLength gives -1 when unknown; the listener takes 0 for unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            listener.setTotalBytes(totalBytes);
            int interval = listener.getProgressInterval();

            File tempFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long progressBytes = 0;
                    long nextReport = interval;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // A report once at least interval more bytes have arrived. For example,
                        // with an interval of 2097152 and 16384-byte reads the reports come at
                        // 2 MB, 4 MB, ...
                        if (progressBytes >= nextReport) {
                            nextReport = progressBytes + interval;
                            if (listener.onProgress(progressBytes)) {
                                // cancelled: the finally blocks delete the partial file
                                return;
                            }
                        }
                    }
                    if (totalBytes > 0 && progressBytes < totalBytes) {
                        throw new IOException("Download of " + fromUri + " ended after " + progressBytes + " of " + totalBytes + " bytes");
                    }
                    complete = true;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                if (!complete) {
                    tempFile.delete();
                }
            }

            if (!tempFile.renameTo(toFile)) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Opens fromUri (redirects are followed) and returns a connection with a 2xx status. */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
        URLConnection urlConnection = new URL(fromUri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an http uri: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        int code = connection.getResponseCode();
        if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : "") + " from " + fromUri);
        }
        return connection;
    }

    /** "text/html; charset=utf-8" gives "text/html"; null stays null. */
    private static String getMimeType(String contentType) {
        if (contentType == null)
            return null;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }
}
