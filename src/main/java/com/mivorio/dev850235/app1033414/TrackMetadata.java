package com.mivorio.dev850235.app1033414;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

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

    /** The tags read by a retriever whose data source is set. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        return new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
