/*
 * Runnable that fills the owner's track-info fields from the audio item alone, then swaps the
 * progress dialog for the track-info dialog.
 */
package com.mivorio.dev850235.app1033414;

// shows the track info with only the item's own title and description
final class Audio594038_TrackInfoFallbackRunnable implements Runnable {

	Audio594038_TrackInfoFallbackRunnable(Audio594038 audio, AudioItem item) {
			owner = audio;
			audioItem = item;
		}

	@Override
	public final void run() {
		owner.removeDialog(Audio594036.PROGRESS_DIALOG);
		owner.resetTrackInfo();
		owner.updateTrackInfoDialog();
		// Title and description come from the item; artist, album, year and shoutcast are set to
		// empty strings.
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription=audioItem.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio594036.TRACK_INFO_DIALOG);
	}

	final Audio594038 owner;
	final AudioItem audioItem;
}
