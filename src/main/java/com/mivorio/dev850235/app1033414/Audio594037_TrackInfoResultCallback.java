package com.mivorio.dev850235.app1033414;

/**
 * Handles the stream status lookup for one item. A successful result is forwarded together with
 * that item.
 */
final class Audio594037_TrackInfoResultCallback implements PlaylistCallback.Listener {
        final Audio594037 owner;
        final AudioItem item;

        Audio594037_TrackInfoResultCallback(Audio594037 activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void onError(String source, int code) {
            // Only codes -1 and -3 keep the source uri in lastBadStatusUri; other codes are ignored.
            switch(code) {
                case -3:
                case -1: {
                    this.owner.lastBadStatusUri = source;
                    break;
                }
            }
        }

        @Override
        public final void onMediaInfoLoaded(ShoutcastInfo info) {
            this.owner.showTrackInfo(this.item, info);
        }
    }
