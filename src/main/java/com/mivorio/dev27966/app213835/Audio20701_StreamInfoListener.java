/*
 * Callback pair for an online stream lookup. A result goes to the owner's onTrackInfoLoaded with
 * the item captured at construction, and an error can at most set the owner's lastBadUrl.
 */
package com.mivorio.dev27966.app213835;

final class Audio20701_StreamInfoListener implements OnlineInfoTask.TaskListener {
	Audio20701_StreamInfoListener(Audio20701 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		audio.onTrackInfoLoaded(item, result);
	}

	/**
	 * Only error codes -1 and -3 keep the stream address in lastBadUrl; every other code is dropped
	 * silently.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
		default:
			break;
		case -1:
		case -3:
			audio.lastBadUrl = url;
			break;
		}
	}

	final Audio20701 audio;
	final AudioItem item;

}
