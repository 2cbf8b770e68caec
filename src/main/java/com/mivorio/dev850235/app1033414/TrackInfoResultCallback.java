/*
 * Relays a media info lookup for one AudioItem to its Audio593685 owner. A ShoutcastInfo result
 * goes to owner.showTrackInfo with the item fixed at construction, so each lookup needs its own
 * instance, and errors only update lastBadStatusUri.
 */
package com.mivorio.dev850235.app1033414;

final class TrackInfoResultCallback implements PlaylistCallback.Listener {

    final Audio593685 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio593685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaInfoLoaded(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String source, final int statusCode) {
        // Only codes -1 and -3 store the source in owner.lastBadStatusUri. Every other status code
        // is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadStatusUri = source;
            default:
                break;
        }
    }
}
