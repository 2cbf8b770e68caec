package com.mivorio.dev850235.app1033414;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of a bundled asset through its AssetFileDescriptor. The
 * tags go to callback.onLoaded; a file the retriever cannot read goes to onFailure. The
 * descriptor is closed when the task is done with it.
 */
class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, TrackMetadata> {

    final LoadCallback callback;

    AssetMetadataTask(LoadCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the package file: offset and length pick it out.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackMetadata.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    void deliver(TrackMetadata metadata) {
        callback.onLoaded(metadata);
    }
}
