package com.mivorio.dev850235.app1033414;

final class TrackInfoDialogLoadCallback implements LoadCallback {

    final Audio594036 owner;
    final AudioItem item;

    TrackInfoDialogLoadCallback(Audio594036 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        owner.removeDialog(Audio594036.PROGRESS_DIALOG);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null metadata result still shows the track info dialog, with artist, album and year
        // set to empty strings so no earlier track's values remain.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(Audio594036.TRACK_INFO_DIALOG);
    }
}
