package com.mivorio.dev850235.app1033414;

import android.widget.Toast;

// reports that the track info could not be retrieved
final class Audio594038_TrackInfoErrorRunnable implements Runnable {

	Audio594038_TrackInfoErrorRunnable(Audio594038 audio) {
			owner = audio;
		}

	@Override
	public final void run() {
		owner.removeDialog(Audio594036.PROGRESS_DIALOG);
		// Removes the same dialog as the success paths, then shows only a toast and opens no track
		// info dialog.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio594038 owner;
}
