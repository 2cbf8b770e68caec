package com.mivorio.dev850235.app1033414;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * millis as "m:ss", or "h:mm:ss" from one hour on (e.g. 61000 gives "1:01", 3723000 gives
     * "1:02:03").
     */
    static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (totalSeconds / 60) % 60, seconds);
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, seconds);
    }
}
