package com.mivorio.dev27966.app213835;

final class Audio20700$18 implements Runnable {
	Audio20700$18(Audio20700 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Opens dialog 2 with only the item's title and description. The views refresh before these
	 * fields change.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshItem();
		audio.refreshTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio20700 audio;
	final AudioItem item;

}
