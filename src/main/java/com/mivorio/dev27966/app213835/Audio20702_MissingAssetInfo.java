/*
 * Fills the Audio20702 track-info fields for an item whose metadata could not be read, then opens
 * the track-info dialog. The wait dialog and refresh spinner are removed and the dialog scroll is
 * reset before any field is written. The playlist adapter is set up again before showingTrackInfo
 * is set and the dialog is shown.
 */
package com.mivorio.dev27966.app213835;

final class Audio20702_MissingAssetInfo implements Runnable {
    final Audio20702 audio;
    final AudioItem item;

    Audio20702_MissingAssetInfo(Audio20702 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only the title and description come from the item, and every
        // other field is blanked.
        this.audio.removeDialog(Audio20702.DIALOG_INFO_WAIT);
        this.audio.hideRefreshSpinner();
        this.audio.resetTrackInfoScroll();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setupPlaylistAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio20702.DIALOG_TRACK_INFO);
    }
}
