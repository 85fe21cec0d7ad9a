package com.mivorio.dev27966.app213835;

/**
 * A null trackinfo clears artist, album and year to empty strings. All fields are filled before
 * updateTrackInfoViews and showDialog(2) run.
 */
final class Audio20680$17 implements MetadataReceiver {
	Audio20680$17(Audio20680 this$0, AudioItem audioitem) {
		owner = this$0;
		item = audioitem;
	}

	final Audio20680 owner;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoYear = trackinfo.year;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoArtist = trackinfo.artist;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
