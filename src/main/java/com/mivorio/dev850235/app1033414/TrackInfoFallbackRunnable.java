package com.mivorio.dev850235.app1033414;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio593685 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio593685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Same fields as the load callback with no metadata, but updateTrackInfoDialog runs before
        // the fields are assigned, not after.
        owner.updateTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
