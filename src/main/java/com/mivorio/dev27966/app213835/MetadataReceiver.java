/*
 * Called with a lookup's tags; a cancelled FileInfoTask skips the call.
 */
package com.mivorio.dev27966.app213835;

/**
 * Receives a track's tags from MetadataRetrieverTask or FileInfoTask, on the main thread.
 */
public interface MetadataReceiver {
    void onMetadata(TrackInfo info);
}
