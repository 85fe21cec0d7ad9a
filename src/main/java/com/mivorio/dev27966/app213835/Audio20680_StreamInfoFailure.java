/*
 * Failure path of a track-info lookup: it removes the owner's wait dialog and shows the
 * unable-to-get-track-info message, and no trackInfo field changes.
 */
package com.mivorio.dev27966.app213835;

import android.widget.Toast;

/**
 * Dismisses the wait dialog and shows a long toast.
 */
final class Audio20680_StreamInfoFailure implements Runnable
{
    Audio20680_StreamInfoFailure(Audio20680 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio20680.DIALOG_INFO_WAIT);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio20680 owner;
}
