/*
 * Turns tag metadata read for one AudioItem into the Audio20702 track-info fields and opens the
 * info dialog. The title and description always come from the item, artist, album and year from
 * the received info, and the server-info field is always left empty. The wait dialog and spinner
 * are cleared before any field is written.
 */
package com.mivorio.dev27966.app213835;

final class Audio20702_TagInfoReceiver implements MetadataReceiver {
    final Audio20702 audio;
    final AudioItem item;

    Audio20702_TagInfoReceiver(Audio20702 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        // The wait dialog is removed before the track-info dialog is shown with the collected fields.
        this.audio.removeDialog(Audio20702.DIALOG_INFO_WAIT);
        this.audio.hideRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year become empty strings, so values from a
        // previous track are not shown.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setupPlaylistAdapter();
        this.audio.showingTrackInfo = true;
        // The scroll reset comes after the fields are set but before showDialog, so the dialog
        // opens at the top.
        this.audio.resetTrackInfoScroll();
        this.audio.showDialog(Audio20702.DIALOG_TRACK_INFO);
    }
}
