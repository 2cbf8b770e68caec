package com.mivorio.dev850235.app1033414;

/**
 * Handles the playlist lookup for one item. A successful result is forwarded together with that
 * item.
 */
final class Audio594037$16 implements PlaylistCallback.Listener {
        final Audio594037 this$0;
        final AudioItem val$item;

        Audio594037$16(Audio594037 activity, AudioItem item) {
            super();
            this.this$0 = activity;
            this.val$item = item;
        }

        @Override
        public final void onError(String error, int code) {
            // Only codes -1 and -3 keep the error text in lastBadHtml; other codes are ignored.
            switch(code) {
                case -3:
                case -1: {
                    this.this$0.lastBadHtml = error;
                    break;
                }
            }
        }

        @Override
        public final void onMediaInfoLoaded(ShoutcastInfo info) {
            this.this$0.showTrackInfo(this.val$item, info);
        }
    }
