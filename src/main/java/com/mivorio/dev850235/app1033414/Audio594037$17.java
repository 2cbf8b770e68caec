package com.mivorio.dev850235.app1033414;

/**
 * Fills the track info fields for one item from a lookup result and shows dialog 2.
 */
final class Audio594037$17 implements TrackInfoCallback {
        final Audio594037 this$0;
        final AudioItem val$item;

        Audio594037$17(Audio594037 activity, AudioItem item) {
            super();
            this.this$0 = activity;
            this.val$item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.this$0.removeDialog(3);

            Audio594037.access$5300(this.this$0);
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
            Audio594037.access$5100(this.this$0);
            this.this$0.showingTrackInfo = true;
            Audio594037.access$5500(this.this$0);
            this.this$0.showDialog(2);
        }
    }
