/*
 * Ends a track-info lookup that found no readable metadata. It closes the owner's wait dialog and
 * refresh spinner, writes the item's own text into the owner's shared trackInfo fields, rebuilds
 * the list and opens the info dialog, so the user still sees a title and description.
 */
package com.mivorio.dev27966.app213835;

/**
 * Shows only the item's title and description, with artist, album, year and shoutcast cleared.
 * Unlike the metadata path, resetTrackInfoScroll runs before the fields are set.
 */
final class Audio20680_MissingAssetInfo implements Runnable {
	Audio20680_MissingAssetInfo(Audio20680 owner, AudioItem audioitem) {
		this.owner = owner;
		this.item = audioitem;
	}

	final Audio20680 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(Audio20680.DIALOG_INFO_WAIT);
		owner.hideRefreshSpinner();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio20680.DIALOG_TRACK_INFO);
	}
}
