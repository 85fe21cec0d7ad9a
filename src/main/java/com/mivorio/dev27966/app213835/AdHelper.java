/*
 * Static facade over one shared content ad variant. loadAd reads the screen width in dp from the
 * current configuration, passes it with the container to the variant, and collapses the container
 * when nothing was inserted. The other two entry points do nothing.
 */
package com.mivorio.dev27966.app213835;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** The screens' content ad area and the interstitial preload, through the disabled variants. */
public final class AdHelper {

    private static final AdBaseView contentAd = new NativeAdDisabled();

    private AdHelper() {
    }

    /** Fills the content ad area; the container is hidden when no ad view was inserted. */
    public static void loadAd(Activity activity, LinearLayout container) {
        int screenWidthDP = activity.getResources().getConfiguration().screenWidthDp;
        if (!contentAd.insertAdView(activity, container, screenWidthDP)) {
            container.setVisibility(View.GONE);
        }
    }

    /** Refreshes the content ad; the disabled variant has nothing to refresh. */
    public static void refresh() {
    }

    /** Preloads the next interstitial; with ads disabled there is none to load. */
    public static void loadAd() {
    }
}
