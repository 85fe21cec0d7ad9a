/*
 * Runs when an online track-info lookup fails: the Audio20702 wait dialog is removed and a long
 * toast with the unable_to_get_track_info text is shown on that activity.
 */
package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20702_StreamInfoFailure implements Runnable {
    final Audio20702 audio;

    Audio20702_StreamInfoFailure(Audio20702 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses the wait dialog before the toast.
        this.audio.removeDialog(Audio20702.DIALOG_INFO_WAIT);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
