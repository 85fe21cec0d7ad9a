package com.mivorio.dev27966.app213835;

final class Audio20702$17 implements MetadataReceiver {
    final Audio20702 audio;
    final AudioItem item;

    Audio20702$17(Audio20702 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.audio.removeDialog(3);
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
        this.audio.refreshTrackInfoViews();
        this.audio.showDialog(2);
    }
}
