/*
 * A Runnable that starts an animation on a view when it runs, but only if the view still exists
 * and is not GONE.
 */
package com.mivorio.dev27966.app213835;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {
    /**
     * A weak reference, so a pending run does not keep the view alive; once it is collected, run
     * does nothing.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public DelayedAnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        final View view = viewRef.get();
        if (view != null && animation != null) {
            if (view.getVisibility() != View.GONE)
                view.startAnimation(animation);
        }
    }
}
