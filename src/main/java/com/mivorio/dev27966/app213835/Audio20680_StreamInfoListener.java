/*
 * Connects an online info lookup to its screen. A result is passed, together with the item
 * captured at construction, to the owner's showTrackInfo, while an error at most records the
 * failing URL.
 */
package com.mivorio.dev27966.app213835;

/**
 * On errors -1 or -3 the stream URL is kept as lastBadUrl on the owner; other errors are dropped.
 */
final class Audio20680_StreamInfoListener implements OnlineInfoTask.TaskListener {
	Audio20680_StreamInfoListener(Audio20680 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	final Audio20680 owner;
	
	final AudioItem item;

	@Override
	public final void onResult(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadUrl = url;
		}
		
	}
}
