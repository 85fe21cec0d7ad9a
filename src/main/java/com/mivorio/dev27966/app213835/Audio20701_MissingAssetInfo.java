/*
 * Runnable that closes a failed track-info lookup on the Audio20701 screen. It fills the shared
 * trackInfo fields from the item alone, stops the refresh animation and opens the info dialog, so
 * a title and description still show.
 */
package com.mivorio.dev27966.app213835;

final class Audio20701_MissingAssetInfo implements Runnable {
	Audio20701_MissingAssetInfo(Audio20701 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Opens the track-info dialog with only the item's title and description. The scroll position
	 * resets before these fields change.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio20701.GETTING_TRACK_INFO);
		audio.stopRefreshAnimation();
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupTrackList();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio20701.SHOW_TRACK_INFO);
	}

	final Audio20701 audio;
	final AudioItem item;

}
