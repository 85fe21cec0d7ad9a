package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20700$19 implements Runnable {
	Audio20700$19(Audio20700 audio) {
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast; the track fields are left unchanged.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio20700 audio;

}
