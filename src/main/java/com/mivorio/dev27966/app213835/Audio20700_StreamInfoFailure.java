/*
 * Runnable for a failed stream lookup on the Audio20700 screen; it ends the wait and tells the
 * user with a toast.
 */
package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20700_StreamInfoFailure implements Runnable {
	Audio20700_StreamInfoFailure(Audio20700 audio) {
		this.audio = audio;
	}

	/**
	 * Closes the wait dialog and shows a long toast; the track fields are left unchanged.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio20700.DIALOG_RETRIEVING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio20700 audio;

}
