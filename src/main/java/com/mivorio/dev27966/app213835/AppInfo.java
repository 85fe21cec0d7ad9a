/*
 * Reads the label's resource id once from the application info. getAppName then turns any string
 * id, such as that one, into text.
 */
package com.mivorio.dev27966.app213835;

import android.content.Context;

/** The app's name, from its manifest label. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the application label (android:label). */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
