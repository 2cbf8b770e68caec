package com.mivorio.dev850235.app1033414;

final class TrackInfoDialogFallbackRunnable implements Runnable {

    final Audio594036 owner;
    final AudioItem item;

    TrackInfoDialogFallbackRunnable(Audio594036 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio594036.PROGRESS_DIALOG);
        owner.resetTrackInfo();
        // Same fields as the load callback with null metadata, but updateTrackInfoDialog runs before
        // the fields are assigned, not after them.
        owner.updateTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio594036.TRACK_INFO_DIALOG);
    }
}
