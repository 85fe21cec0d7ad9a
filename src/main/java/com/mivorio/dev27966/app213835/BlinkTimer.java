/*
 * Repeats an action every 500 ms on the main looper. start posts the tick, each tick runs the
 * action and posts itself again, and stop clears the flag and removes the pending tick.
 */
package com.mivorio.dev27966.app213835;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag keeps a tick that runs after stop() from scheduling itself again.
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * Starting a running timer does nothing, so ticks never double up.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
