package com.mivorio.dev850235.app1033414;

/**
 * Tags of one audio file (artist, album, year), as read by AssetMetadataTask and
 * ShoutcastMetadataTask. A tag the file does not carry is null.
 */
class TrackMetadata {

    String artist;
    String album;
    String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
