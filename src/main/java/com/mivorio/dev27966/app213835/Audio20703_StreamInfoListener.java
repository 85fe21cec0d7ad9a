/*
 * Receives OnlineInfoTask callbacks for one captured item: a result goes straight to the
 * activity's showTrackInfo with that item, while an error may only record the failing url in
 * lastBadUrl and shows nothing.
 */
package com.mivorio.dev27966.app213835;

final class Audio20703_StreamInfoListener implements OnlineInfoTask.TaskListener {
	final Audio20703 audio;
	final AudioItem item;

	Audio20703_StreamInfoListener(Audio20703 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record url in lastBadUrl; every other error code is
		// ignored.
		switch(code) {
		case -3: 
		case -1: 
			this.audio.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
}
