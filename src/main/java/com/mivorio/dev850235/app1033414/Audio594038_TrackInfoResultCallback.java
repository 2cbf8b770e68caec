package com.mivorio.dev850235.app1033414;

// receives the track info download results
final class Audio594038_TrackInfoResultCallback implements PlaylistCallback.Listener {

	Audio594038_TrackInfoResultCallback(Audio594038 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onMediaInfoLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String source, int code) {
		// Only codes -3 and -1 keep the source uri in lastBadStatusUri. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadStatusUri = source;
			break;
		default: break;
		}
	}

	final Audio594038 owner;
	final AudioItem audioItem;
}
