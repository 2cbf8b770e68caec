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
        owner.removeDialog(3);
        Audio594036.access$5300(owner);
        // Same fields as the load callback with null metadata, except that access$5500 runs before
        // the fields are assigned, not after them.
        Audio594036.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio594036.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
