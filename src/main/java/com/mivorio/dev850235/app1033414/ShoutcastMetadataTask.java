package com.mivorio.dev850235.app1033414;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a remote file (a FILE item's http uri). The tags go to
 * callback.onLoaded; a uri the retriever cannot read goes to onFailure.
 */
class ShoutcastMetadataTask extends MetadataLoader<String, TrackMetadata> {

    final LoadCallback callback;

    ShoutcastMetadataTask(LoadCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackMetadata.release(retriever);
        }
    }

    @Override
    void deliver(TrackMetadata metadata) {
        callback.onLoaded(metadata);
    }
}
