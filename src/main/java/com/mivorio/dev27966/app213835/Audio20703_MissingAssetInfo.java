/*
 * Runnable that opens the track-info dialog for one item when no tag data can be read: it clears
 * the wait dialog and spinner, fills the activity's track fields from the item alone, rebuilds the
 * playlist adapter, sets showingTrackInfo and then shows the info dialog.
 */
package com.mivorio.dev27966.app213835;

/**
 * Same track-info fill as the metadata listener, but without metadata. Artist, album, year and
 * shoutcast are always empty; title and description come from the item.
 */
final class Audio20703_MissingAssetInfo implements Runnable {
	final Audio20703 audio;
	final AudioItem item;

	Audio20703_MissingAssetInfo(Audio20703 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio20703.DIALOG_INFO_WAIT);
		this.audio.hideRefreshSpinner();
		this.audio.resetTrackInfoScroll();
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.setupPlaylistAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio20703.DIALOG_TRACK_INFO);
	}
}
