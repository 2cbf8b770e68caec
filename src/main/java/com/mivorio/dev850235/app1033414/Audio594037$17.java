package com.mivorio.dev850235.app1033414;

/**
 * Fills the track info fields for one item from a lookup result and shows dialog 2.
 */
final class Audio594037$17 implements LoadCallback {
        final Audio594037 this$0;
        final AudioItem val$item;

        Audio594037$17(Audio594037 activity, AudioItem item) {
            super();
            this.this$0 = activity;
            this.val$item = item;
        }

        @Override
        public final void onLoaded(TrackMetadata trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.this$0.removeDialog(3);

            this.this$0.resetTrackInfo();
            this.this$0.trackInfoTitle = this.val$item.title;
            // A null result blanks artist, album and year so no values from an earlier track
            // remain.
            if(trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            }
            else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }

            // Always cleared. Title and description come from the item, not the lookup.
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.refreshTrackInfoView();
            this.this$0.showingTrackInfo = true;
            this.this$0.updateTrackInfoDialog();
            this.this$0.showDialog(2);
        }
    }
