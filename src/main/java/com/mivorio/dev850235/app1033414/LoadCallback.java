package com.mivorio.dev850235.app1033414;

/**
 * Receives the tags of a file from AssetMetadataTask or ShoutcastMetadataTask, on the main
 * thread.
 */
interface LoadCallback {

    void onLoaded(TrackMetadata metadata);
}
