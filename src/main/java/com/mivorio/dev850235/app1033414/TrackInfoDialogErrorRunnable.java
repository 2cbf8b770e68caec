package com.mivorio.dev850235.app1033414;

import android.widget.Toast;

final class TrackInfoDialogErrorRunnable implements Runnable {

    final Audio594036 owner;

    TrackInfoDialogErrorRunnable(Audio594036 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the progress dialog is removed here. No track info fields change, and the track info
        // dialog is not shown.
        owner.removeDialog(Audio594036.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
