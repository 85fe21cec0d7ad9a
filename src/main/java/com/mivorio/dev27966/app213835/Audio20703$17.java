package com.mivorio.dev27966.app213835;

/**
 * Fills the track fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class Audio20703$17 implements MetadataReceiver {
	final com.mivorio.dev27966.app213835.Audio20703 this$0;
	final com.mivorio.dev27966.app213835.AudioItem val$item;

	Audio20703$17(Audio20703 audio2070, com.mivorio.dev27966.app213835.AudioItem audioitem) {
		this.this$0 = audio2070;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackInfo metadata) {
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshSpinner();
		this.this$0.trackTitle = this.val$item.title;
		// Fields are blanked when metadata is null, so a previous track's artist, album and year
		// never carry over.
		if(metadata != null) {
				this.this$0.trackArtist = metadata.artist;
				this.this$0.trackAlbum = metadata.album;
				this.this$0.trackYear = metadata.year;
		} else {
				this.this$0.trackArtist = "";
				this.this$0.trackAlbum = "";
				this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.setupPlaylistAdapter();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
