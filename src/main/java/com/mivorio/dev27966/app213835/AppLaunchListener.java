/*
 * Implements the Flurry b callback; its a() passes the package name to a.a and then sends an
 * app_launch event carrying that name.
 */
package com.mivorio.dev27966.app213835;

import java.util.HashMap;
import java.util.Map;

/** Flurry callback that records the app launch. */
final class AppLaunchListener implements com.flurry.android.b {
    AppLaunchListener() {
    }

    @Override
    public void a() {
        com.flurry.android.a.a("package_name", "com.mivorio.dev27966.app213835");
        Map<String, String> map = new HashMap<String, String>();
        map.put("package_name", "com.mivorio.dev27966.app213835");
        com.flurry.android.a.a("app_launch", map);
    }
}
