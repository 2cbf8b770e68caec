/*
 * Fills Audio593685's track fields once metadata for one item arrives. Title and description come
 * from the item, artist, album and year come from the metadata, and the shoutcast field is
 * emptied. Then the view is refreshed and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev850235.app1033414;

final class TrackInfoLoadCallback implements LoadCallback {

    final Audio593685 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio593685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackTitle = item.title;
        // With null metadata these become empty strings, so no earlier track's values remain.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }
}
