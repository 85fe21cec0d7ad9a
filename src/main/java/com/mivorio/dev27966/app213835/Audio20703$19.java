package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20703$19 implements Runnable {
	final com.mivorio.dev27966.app213835.Audio20703 this$0;

	Audio20703$19(Audio20703 audio2070) {
		this.this$0 = audio2070;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast; 1 is Toast.LENGTH_LONG.
		this.this$0.removeDialog(3);
		(Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)).show();
	}
}
