/*
 * Abstract contract that each ad variant fills in. AdHelper holds one variant and relies only on
 * insertAdView's boolean to decide whether the ad container stays visible.
 */
package com.mivorio.dev27966.app213835;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One ad variant (banner, native, interstitial, video); the app holds only the disabled ones. */
public abstract class AdBaseView {

    protected abstract int getAdPosition();

    protected abstract boolean shouldHideView(Activity activity, View oldAdView);

    /** Adds the ad view to the container; false when nothing was added. */
    public abstract boolean insertAdView(Activity activity, ViewGroup insertAdViewInContainer, int screenWidthDP);

    protected abstract boolean isAdEnabled();
}
