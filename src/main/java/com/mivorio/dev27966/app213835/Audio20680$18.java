package com.mivorio.dev27966.app213835;

/**
 * Shows only the item's title and description, with artist, album, year and shoutcast cleared.
 * Unlike the metadata path, resetTrackState runs before the fields are set.
 */
final class Audio20680$18 implements Runnable {
	Audio20680$18(Audio20680 this$0, AudioItem audioitem) {
		owner = this$0;
		this.item = audioitem;
	}

	final Audio20680 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
