/*
 * Reads tags with a MediaMetadataRetriever on AsyncTask's worker thread and hands the TrackInfo to
 * the MetadataReceiver on the main thread. The result is dropped after a cancel. Only the first
 * argument is used, and any failure yields an empty TrackInfo rather than null.
 */
package com.mivorio.dev27966.app213835;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (http or https URL) or of a local file (a path), like
 * MetadataRetrieverTask does for bundled assets.
 */
public final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements MetadataCallback {

    private MetadataReceiver listener;

    public FileInfoTask(MetadataReceiver callback) {
        listener = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        if (url == null) {
            return TrackInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Remote URLs go through the overload that takes headers, here with none. Anything
                // else is treated as a local path.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // Uses the shared readTags, so both lookups fill TrackInfo the same way.
            return MetadataRetrieverTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The retriever is released on every path, including the successful return.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // No result is delivered after cancellation, even if the background work finished.
        if (!isCancelled()) {
            if (listener != null) {
                listener.onMetadata(trackInfo);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the receiver means a cancelled task holds no reference to it.
        listener = null;
    }
}
