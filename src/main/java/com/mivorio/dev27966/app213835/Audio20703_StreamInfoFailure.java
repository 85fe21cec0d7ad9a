/*
 * Runnable for a failed stream-info lookup: it removes the info wait dialog and shows a long
 * toast, using the activity as the Context.
 */
package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20703_StreamInfoFailure implements Runnable {
	final Audio20703 audio;

	Audio20703_StreamInfoFailure(Audio20703 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The wait dialog is dismissed before the toast.
		this.audio.removeDialog(Audio20703.DIALOG_INFO_WAIT);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
