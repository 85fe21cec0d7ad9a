package com.mivorio.dev27966.app213835;

import android.widget.Toast;

final class Audio20702$19 implements Runnable {
    final Audio20702 audio;

    Audio20702$19(Audio20702 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast. 1 is Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
