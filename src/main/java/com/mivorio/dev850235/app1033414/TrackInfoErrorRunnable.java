/*
 * Removes the owner's dialog 3 and shows a long toast saying track info is unavailable. No track
 * fields change and no info dialog opens.
 */
package com.mivorio.dev850235.app1033414;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio593685 owner;

    TrackInfoErrorRunnable(Audio593685 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
