package com.mivorio.dev27966.app213835;

/**
 * Same track-info fill as the metadata listener, but without metadata. Artist, album, year and
 * shoutcast are always empty; title and description come from the item.
 */
final class Audio20703$18 implements Runnable {
	final com.mivorio.dev27966.app213835.Audio20703 this$0;
	final com.mivorio.dev27966.app213835.AudioItem val$item;

	Audio20703$18(Audio20703 audio2070, com.mivorio.dev27966.app213835.AudioItem audioitem) {
		this.this$0 = audio2070;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshSpinner();
		this.this$0.refreshTrackInfoViews();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.setupPlaylistAdapter();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
