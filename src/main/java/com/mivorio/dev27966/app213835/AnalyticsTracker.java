/*
 * Static helpers that send analytics events through the Flurry library; each tracking method first
 * calls a.a() and stops unless it returns true, then sends an event name with a string map holding
 * the package name.
 */
package com.mivorio.dev27966.app213835;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    public static void startSession() {
        if (com.flurry.android.a.a()) {
            com.flurry.android.a.b();
        }
    }

    public static void trackPageView(String activityType) {
        if (com.flurry.android.a.a()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("package_name", "com.mivorio.dev27966.app213835");
            // A null or empty activityType is left out of the map rather than sent as a blank
            // value.
            if (activityType != null && !activityType.equals(""))
                map.put("activity_type", activityType);

            com.flurry.android.a.a("page_view", map);
        }
    }

    public static void trackBannerAd() {
        if (com.flurry.android.a.a()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("package_name", "com.mivorio.dev27966.app213835");
            com.flurry.android.a.a("banner_ad", map);
        }
    }

    /**
     * Returns the same check the tracking methods use as their guard.
     */
    public static boolean isAnalyticsEnabled() {
        return com.flurry.android.a.a();
    }
}
