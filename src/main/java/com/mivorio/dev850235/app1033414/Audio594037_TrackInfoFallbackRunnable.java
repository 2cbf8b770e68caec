package com.mivorio.dev850235.app1033414;

/**
 * Shows the track info dialog with only the item's title and description, all lookup fields blank.
 */
final class Audio594037_TrackInfoFallbackRunnable implements Runnable {
        final Audio594037 owner;
        final AudioItem item;

        Audio594037_TrackInfoFallbackRunnable(Audio594037 activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first, as in the lookup-result path.
            this.owner.removeDialog(Audio594036.PROGRESS_DIALOG);

            this.owner.resetTrackInfo();
            this.owner.updateTrackInfoDialog();
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.refreshTrackInfoView();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(Audio594036.TRACK_INFO_DIALOG);
        }
    }
