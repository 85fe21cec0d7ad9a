/*
 * Receives the tag lookup for one item and turns it into the Audio20701 info dialog. The wait
 * dialog and refresh animation are stopped, the shared trackInfo fields are filled from the item
 * and its tags, and the track list is rebuilt before the dialog opens.
 */
package com.mivorio.dev27966.app213835;

final class Audio20701_TagInfoReceiver implements MetadataReceiver {
	Audio20701_TagInfoReceiver(Audio20701 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackinfo still opens the track-info dialog, with artist, album and year set to empty
	 * strings so values from an earlier track are not shown.
	 */
	@Override
	public final void onMetadata(TrackInfo trackinfo) {
		audio.removeDialog(Audio20701.GETTING_TRACK_INFO);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tags carry no server data, so the shoutcast section is always cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupTrackList();
		// The flag is set before the views are refreshed and the dialog opened.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(Audio20701.SHOW_TRACK_INFO);
	}

	final Audio20701 audio;
	final AudioItem item;

}
