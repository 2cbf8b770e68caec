package com.mivorio.dev850235.app1033414;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a Shoutcast v1 stream, read from the server's /7.html page. That page's body is one
 * line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class ShoutcastInfo {

    /** The body of the page; tags may come in any case, and the body may span lines. */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** STREAMSTATUS: 1 when a source is feeding the stream, 0 when the stream is offline. */
    int online;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The title of the song now playing; "" when the server reports none. */
    String getStreamTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * The one "no stream info" instance. Pages compare against it by reference, so it is never
     * copied or changed.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html answer, for example
     * {@code <html><body>3,1,7,32,5,128,Artist - Song, live</body></html>}. The song title is
     * everything after the sixth comma, so it may contain commas itself. Returns null when the
     * text is not such a status page.
     */
    static ShoutcastInfo parse(String html) {
        if (html == null) {
            return null;
        }
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
