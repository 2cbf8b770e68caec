package com.mivorio.dev850235.app1033414;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop(); the pages use it to
 * blink the current time while playback is paused.
 */
final class BlinkTimer {
    private static final long PERIOD_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable onTick) {
        tick = new Runnable() {
            public void run() {
                onTick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    /**
     * Starting again while running restarts the period, so ticks never double up.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
