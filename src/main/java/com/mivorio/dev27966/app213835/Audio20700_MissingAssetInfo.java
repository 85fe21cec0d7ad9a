/*
 * Runnable that closes a failed track-info lookup on the Audio20700 screen. It fills the shared
 * trackInfo fields from the item alone and opens the info dialog, so the user still sees a title
 * and description.
 */
package com.mivorio.dev27966.app213835;

final class Audio20700_MissingAssetInfo implements Runnable {
	Audio20700_MissingAssetInfo(Audio20700 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Opens the track-info dialog with only the item's title and description. The scroll position
	 * resets before these fields change.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio20700.DIALOG_RETRIEVING_TRACK_INFO);
		audio.hideRefreshItem();
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio20700.DIALOG_TRACK_INFO);
	}

	final Audio20700 audio;
	final AudioItem item;

}
