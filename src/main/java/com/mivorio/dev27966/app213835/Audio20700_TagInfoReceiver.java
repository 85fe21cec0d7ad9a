/*
 * Receives the tag lookup for one item and turns it into the Audio20700 info dialog. The wait
 * dialog and refresh item are cleared, the shared trackInfo fields are filled from the item and
 * its tags, and the list is refreshed before the dialog opens.
 */
package com.mivorio.dev27966.app213835;

final class Audio20700_TagInfoReceiver implements MetadataReceiver {
	Audio20700_TagInfoReceiver(Audio20700 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackinfo still opens the track-info dialog, with artist, album and year set to empty
	 * strings so values from an earlier track are not shown.
	 */
	@Override
	public final void onMetadata(TrackInfo trackinfo) {
		audio.removeDialog(Audio20700.DIALOG_RETRIEVING_TRACK_INFO);
		audio.hideRefreshItem();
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
		audio.refreshAdapter();
		// The flag is set before the views are refreshed and the dialog opened.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(Audio20700.DIALOG_TRACK_INFO);
	}

	final Audio20700 audio;
	final AudioItem item;

}
