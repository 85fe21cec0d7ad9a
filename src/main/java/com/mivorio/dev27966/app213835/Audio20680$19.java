package com.mivorio.dev27966.app213835;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
 */
final class Audio20680$19 implements Runnable
{
    Audio20680$19(Audio20680 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio20680 this$0;
}
