package com.mivorio.dev850235.app1033414;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio594037_TrackInfoErrorRunnable implements Runnable {
        final Audio594037 owner;

        Audio594037_TrackInfoErrorRunnable(Audio594037 activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(Audio594036.PROGRESS_DIALOG);

            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
