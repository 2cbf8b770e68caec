package com.mivorio.dev850235.app1033414;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio594037$19 implements Runnable {
        final Audio594037 this$0;

        Audio594037$19(Audio594037 activity) {
            super();
            this.this$0 = activity;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);

            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
