package com.mivorio.dev850235.app1033414;

/**
 * Shows dialog 2 with only the item's title and description, all lookup fields blank.
 */
final class Audio594037$18 implements Runnable {
        final Audio594037 this$0;
        final AudioItem val$item;

        Audio594037$18(Audio594037 activity, AudioItem item) {
            super();
            this.this$0 = activity;
            this.val$item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first, as in the lookup-result path.
            this.this$0.removeDialog(3);

            this.this$0.resetTrackInfo();
            this.this$0.updateTrackInfoDialog();
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.refreshTrackInfoView();
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
