package com.mivorio.dev850235.app1033414;

/**
 * Fills the track info fields for one item from a lookup result and shows the track
 * info dialog.
 */
final class Audio594037_TrackInfoLoadCallback implements LoadCallback {
        final Audio594037 owner;
        final AudioItem item;

        Audio594037_TrackInfoLoadCallback(Audio594037 activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackMetadata trackInfo) {
            // The progress dialog is removed before the track info dialog is shown.
            this.owner.removeDialog(Audio594036.PROGRESS_DIALOG);

            this.owner.resetTrackInfo();
            this.owner.trackInfoTitle = this.item.title;
            // A null result blanks artist, album and year so no values from an earlier track
            // remain.
            if(trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            }
            else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }

            // Always cleared. Title and description come from the item, not the lookup.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.refreshTrackInfoView();
            this.owner.showingTrackInfo = true;
            this.owner.updateTrackInfoDialog();
            this.owner.showDialog(Audio594036.TRACK_INFO_DIALOG);
        }
    }
