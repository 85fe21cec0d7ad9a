/*
 * An AdBaseView whose overrides do nothing: position 0, never hides the old view, inserts nothing
 * and returns false, and reports the ad as not enabled.
 */
package com.mivorio.dev27966.app213835;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NativeAdDisabled extends AdBaseView {
    @Override
    protected int getAdPosition() {
        return 0;
    }

    @Override
    protected boolean shouldHideView(Activity activity, View oldAdView) {
        return false;
    }

    @Override
    public boolean insertAdView(Activity activity, ViewGroup insertAdViewInContainer, int screenWidthDP) {
        return false;
    }

    @Override
    protected boolean isAdEnabled() {
        return false;
    }
}
