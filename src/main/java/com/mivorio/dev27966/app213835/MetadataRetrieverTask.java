/*
 * Reads a media asset's tags on a background thread and gives them to a MetadataReceiver on the UI
 * thread. doInBackground opens the first AssetFileDescriptor's byte range in a
 * MediaMetadataRetriever, builds a TrackInfo with readTags and releases the retriever.
 * onPostExecute passes the result on unless the task was cancelled, and onCancelled clears the
 * listener so nothing is delivered after that.
 */
package com.mivorio.dev27966.app213835;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataRetrieverTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataCallback {

    /**
     * Not final, because onCancelled sets it to null.
     */
    private MetadataReceiver listener;

    public MetadataRetrieverTask(MetadataReceiver callback) {
        listener = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // Only the first asset is read; a null one yields TrackInfo.empty().
        if (assets[0] != null) {
            try {
                // The offset and length limit the retriever to the asset's own slice of the file
                // descriptor rather than the whole file.
                retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return TrackInfo.empty();
    }

    /**
     * The tags of the retriever's data source, the artist falling back to the album artist;
     * FileInfoTask reads remote and local files with it too.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each tag is extracted as is and may be null; a file with no artist but album artist "X"
        // gets artist "X".
        TrackInfo info = new TrackInfo.Builder()
                .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)!=null ?
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();

        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Also skips delivery if the task was cancelled after doInBackground had already finished.
        if (!isCancelled()) {
            if (listener != null) {
                listener.onMetadata(trackInfo);
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
