/*
 * Load callback that copies the item's title and description, and the loaded metadata's artist,
 * album and year, into the owner's track-info fields, then closes the progress dialog and shows
 * the track-info dialog.
 */
package com.mivorio.dev850235.app1033414;

// shows the track info once the metadata has been loaded
final class Audio594038_TrackInfoLoadCallback implements LoadCallback {

	Audio594038_TrackInfoLoadCallback(Audio594038 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.removeDialog(Audio594036.PROGRESS_DIALOG);
		owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// Null metadata still shows the dialog, with artist, album and year set to empty strings.
		if(metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist="";
			owner.trackInfoAlbum ="";
			owner.trackInfoYear  ="";
		}
		owner.trackInfoShoutcast ="";
		owner.trackInfoDescription=audioItem.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(Audio594036.TRACK_INFO_DIALOG);
	}

	final Audio594038 owner;
	final AudioItem audioItem;
}
