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
        Audio593685.access$5300(owner);
        // Same fields as the load callback with no metadata, except that access$5500 runs before
        // the fields are assigned, not after.
        Audio593685.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio593685.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
