/*
 * Works out which store installed the app by comparing the package manager's installer name with
 * two fixed package names, and turns a "details?id=<package>" sublink into the ids the other two
 * stores use. init must run first to hand over a context; until then getInstaller answers null, so
 * isAmazon and isSamsung both return false. openUrl tries the app link, then the web link, and
 * only then tells the user it failed.
 */
package com.mivorio.dev27966.app213835;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The store that installed the app (Amazon's, Samsung's, otherwise Google Play), the store ids
 * derived from the Play sublink, and opening a store link.
 */
public final class StoreUtils {

    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";

    /** Set by init; isAmazon and isSamsung ask its package manager for the installer. */
    private static Context appContext;

    private StoreUtils() {
    }

    public static void init(Context context) {
        // Keeping the application context rather than the one passed in stops the static field
        // from holding on to an activity.
        appContext = context.getApplicationContext();
    }

    public static boolean isAmazon() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    public static boolean isSamsung() {
        return SAMSUNG_INSTALLER.equals(getInstaller());
    }

    /** "android?p=<package>" for a "details?id=<package>" sublink, otherwise "" (no Amazon listing). */
    public static String getAmazonAppId(String id) {
        String packageName = getPackageName(id);
        // For "details?id=com.x" this gives "android?p=com.x"; "details?id=" yields an empty
        // package and so "" as well.
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** "samsungapps://ProductDetail/<package>" for a "details?id=<package>" sublink, otherwise "". */
    public static String getSamsungAppId(Context context, String id) {
        String packageName = getPackageName(id);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    /** Opens appUrl, else webUrl when no activity handles appUrl, else shows a toast. */
    public static void openUrl(Context context, String appUrl, String webUrl) {
        // The && short-circuits: the web link is only tried when no activity took the app link,
        // and the toast only shows when both failed.
        if (!view(context, appUrl) && !view(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static String getInstaller() {
        if (appContext == null) {
            return null;
        }
        return appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
    }

    /** The id parameter of a "details?id=..." sublink, or "". */
    private static String getPackageName(String sublink) {
        // Parameters are split on "&" and the first "id=" one wins wherever it stands, so
        // "details?hl=en&id=com.x" gives "com.x"; null or any other prefix gives "".
        if (sublink != null && sublink.startsWith("details?")) {
            for (String param : sublink.substring("details?".length()).split("&")) {
                if (param.startsWith("id=")) {
                    return param.substring("id=".length());
                }
            }
        }
        return "";
    }
}
