package com.mivorio.dev27966.app213835;

final class Audio20703$16 implements OnlineInfoTask.TaskListener {
	final com.mivorio.dev27966.app213835.Audio20703 this$0;
	final com.mivorio.dev27966.app213835.AudioItem val$item;

	Audio20703$16(Audio20703 audio2070, com.mivorio.dev27966.app213835.AudioItem audioitem) {
		this.this$0 = audio2070;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(ItemResult result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String errmsg, int errcode) {
		// Only codes -3 and -1 record errmsg in lastErrorMessage; every other error code is
		// ignored.
		switch(errcode) {
		case -3: 
		case -1: 
			this.this$0.lastErrorMessage = errmsg;
			break;
		default:
			break;
		}
	}
}
