package com.mivorio.dev27966.app213835;

/**
 * On errors -1 or -3 the string is kept as lastBadHtml on the owner; other errors are dropped.
 */
final class Audio20680$16 implements OnlineInfoTask.TaskListener {
	Audio20680$16(Audio20680 this$0, AudioItem audioItem) {
		owner = this$0;
		this.item = audioItem;
	}

	final Audio20680 owner;
	
	final AudioItem item;

	@Override
	public final void onResult(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String messageResId, int partialResult) {
		if (partialResult == -3 || partialResult == -1) {
			owner.lastBadHtml = messageResId;
		}
		
	}
}
