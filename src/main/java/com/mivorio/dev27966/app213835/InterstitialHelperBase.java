/*
 * Base for interstitial ad helpers that runs a caller's follow-up action at a point chosen by
 * getAdType and asks AdHelper to load the next ad afterwards. show stores the action, may run it
 * before the ad is shown, and runs it after showing or on failure; cancelAd and completeAd run it
 * when the ad ends for the matching types. Static helpers pause AudioService playback around an
 * ad: pauseAudioIfPlaying registers a receiver and sends a pause request, the receiver records the
 * paused item, and resumeAudioIfPaused sends that item back to be played. The static fields are
 * shared by all subclasses, so a resume acts on whatever the latest pause left behind.
 */
package com.mivorio.dev27966.app213835;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * True only when the latest pause request's startService returned a component; resume does
     * nothing while it is false.
     */
    private static boolean serviceRunning;
    private static AudioServiceReceiver stateReceiver;
    /**
     * Context saved by a pause for the matching resume; cleared after resume or when the service
     * could not be started.
     */
    private static Context appContext;

    /**
     * Item reported as paused, to be replayed on resume; null means there is nothing to resume.
     */
    static AudioItem pendingItem;
    /**
     * Set while a pause requested here is not yet reported, so the receiver ignores Paused
     * broadcasts it did not ask for.
     */
    static boolean awaitingState;

    boolean ready = true;
    private Runnable pendingAction;

    static void registerStateReceiver(Context context) {
        // The null check makes repeated registration a no-op while a receiver is held.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected static void pauseAudioIfPlaying(Context context) {
        appContext = context;
        // The receiver is registered before the service is started, so the Paused broadcast that
        // answers the request can be caught.
        registerStateReceiver(context);
        awaitingState = true;
        ComponentName serviceComponentName = context.startService(
                new Intent("com.mivorio.dev27966.app213835.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class));
        serviceRunning = (serviceComponentName != null);
        // A null component means the service was not started, so every piece of waiting state is
        // undone.
        if (!serviceRunning) {
            appContext = null;
            awaitingState = false;
            unregisterStateReceiver(context);
        }
    }

    protected static void resumeAudioIfPaused() {
        Context context = appContext;
        if (context != null && serviceRunning) {
            unregisterStateReceiver(context);

            // With no recorded item there is nothing to play, so only the waiting flag is cleared.
            if (pendingItem == null) {
                awaitingState = false;
            } else {
                Intent intent = new Intent("com.mivorio.dev27966.app213835.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("com.mivorio.dev27966.app213835.extra.AUDIO_ITEM", pendingItem);
                context.startService(intent);

                // Cleared so a later resume cannot replay the same item.
                pendingItem = null;
            }
        }
        // Cleared on every path, so a second resume without a new pause does nothing.
        appContext = null;
    }

    /**
     * Running then clearing means each stored action runs at most once.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * For BEFORE_SHOW the action runs and a load is requested before showAd; for AFTER_SHOW, or
     * when showAd returns false, both happen afterwards. With BEFORE_SHOW and a failed show, the
     * action is already cleared, so only a second load request is made. For the other types the
     * action waits for cancelAd or completeAd.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getAdType() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.loadAd();
        }
        boolean result = showAd(activity);
        if (!result || (getAdType() == AdState.AFTER_SHOW)) {
            runPendingAction();
            AdHelper.loadAd();
        }
        return result;
    }

    protected void onAdShown(Activity activity) {
    }

    protected abstract boolean isAdLoaded(Activity activity);

    protected abstract boolean showAd(Activity activity);

    protected final void cancelAd() {
        // Only ON_COMPLETE_OR_CANCEL runs the action on cancel; with ON_COMPLETE it stays stored
        // until a later show replaces it.
        if (getAdType() == AdState.ON_COMPLETE_OR_CANCEL) {
            runPendingAction();
        }
        AdHelper.loadAd();
    }

    protected final void completeAd() {
        if (getAdType() == AdState.ON_COMPLETE || getAdType() == AdState.ON_COMPLETE_OR_CANCEL) {
            runPendingAction();
        }
        AdHelper.loadAd();
    }

    protected abstract int getAdType();

    protected abstract boolean isAdEnabled(Context context);

    protected abstract void loadAd();

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // valueOf throws if the state extra is missing or does not name a constant.
                AudioService.PlaybackState playbackState
                        = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev27966.app213835.extra.STATE"));
                switch (playbackState) {
                    case Paused:
                        // only remember the item when the pause was requested here
                        if (awaitingState) {
                            pendingItem = intent.getParcelableExtra("com.mivorio.dev27966.app213835.extra.CURRENT_ITEM");
                            // Cleared so later Paused broadcasts do not overwrite the recorded
                            // item.
                            awaitingState = false;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
