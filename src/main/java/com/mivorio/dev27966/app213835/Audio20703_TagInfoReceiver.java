/*
 * MetadataReceiver that turns tag data read for one item into the activity's track-info dialog;
 * title and description always come from the item, artist, album and year from the metadata, and
 * showingTrackInfo is set before the dialog is shown.
 */
package com.mivorio.dev27966.app213835;

/**
 * Fills the track fields for the captured item, then swaps the wait dialog for the track-info dialog.
 */
final class Audio20703_TagInfoReceiver implements MetadataReceiver {
	final Audio20703 audio;
	final AudioItem item;

	Audio20703_TagInfoReceiver(Audio20703 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo metadata) {
		this.audio.removeDialog(Audio20703.DIALOG_INFO_WAIT);
		this.audio.hideRefreshSpinner();
		this.audio.trackTitle = this.item.title;
		// Fields are blanked when metadata is null, so a previous track's artist, album and year
		// never carry over.
		if(metadata != null) {
				this.audio.trackArtist = metadata.artist;
				this.audio.trackAlbum = metadata.album;
				this.audio.trackYear = metadata.year;
		} else {
				this.audio.trackArtist = "";
				this.audio.trackAlbum = "";
				this.audio.trackYear = "";
		}
		// Cleared even when metadata is present, as only artist, album and year are taken from it;
		// otherwise an earlier value would stay on screen.
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.setupPlaylistAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoScroll();
		this.audio.showDialog(Audio20703.DIALOG_TRACK_INFO);
	}
}
