/*
 * Metadata callback for a tag lookup on one item. It closes the owner's wait dialog and spinner,
 * copies the item's title and description and any artist, album and year into the owner's shared
 * fields, and opens the info dialog.
 */
package com.mivorio.dev27966.app213835;

/**
 * A null trackinfo clears artist, album and year to empty strings. All fields are filled before
 * setupPlaylistAdapter, resetTrackInfoScroll and showDialog(DIALOG_TRACK_INFO) run.
 */
final class Audio20680_TagInfoReceiver implements MetadataReceiver {
	Audio20680_TagInfoReceiver(Audio20680 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	final Audio20680 owner;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackInfo trackinfo) {
		owner.removeDialog(Audio20680.DIALOG_INFO_WAIT);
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
		// A tag lookup has no server data, so the shoutcast section is always emptied.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(Audio20680.DIALOG_TRACK_INFO);
	}
}
