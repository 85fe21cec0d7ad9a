/*
 * Runnable for a failed stream lookup on the Audio20701 screen: it ends the wait without touching
 * any track field.
 */
package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20701_StreamInfoFailure implements Runnable {
	Audio20701_StreamInfoFailure(Audio20701 audio) {
		this.audio = audio;
	}

	/**
	 * Closes the wait dialog and shows a toast.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio20701.GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio20701 audio;

}
