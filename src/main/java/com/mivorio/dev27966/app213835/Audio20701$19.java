package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20701$19 implements Runnable {
	Audio20701$19(Audio20701 audio) {
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a toast. A duration of 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio20701 audio;

}
