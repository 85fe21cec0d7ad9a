/*
 * Opens this app's store page in the store the build targets, checking Amazon, then Samsung, then
 * Google Play as the default. It reads a sublink string resource and passes StoreUtils.openUrl a
 * store URI and a web URL built from it.
 */
package com.mivorio.dev27966.app213835;

import android.content.Context;
import android.widget.Toast;

public class Market211131 {

    public void runIntent(Context context) {
        String id = context.getApplicationContext().getResources().getString(R.string.Market211131_sublink);

        if (StoreUtils.isAmazon()) {
            String amazonId = StoreUtils.getAmazonAppId(id);
            // An empty Amazon id shows a toast instead of opening anything.
            if (amazonId.length() > 0) {
                StoreUtils.openUrl(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreUtils.isSamsung()) {
            String samsungId = StoreUtils.getSamsungAppId(context, id);
            // A null or empty Samsung id does nothing and shows no toast; a valid id is passed as
            // both URLs.
            if (samsungId != null && !samsungId.equals("")) {
                StoreUtils.openUrl(context, samsungId, samsungId);
            }
        } else { // google play
            String androidId = id;

            String android;
            String web;
            if ((androidId.startsWith("details?")) || (androidId.startsWith("developer?"))) {
                android = "market://" + androidId;
                web = "http://play.google.com/store/apps/" + androidId;
            } else if (androidId.startsWith("dev?")) {
                android = "market://" + androidId;
                web = "https://play.google.com/store/apps/" + androidId;
            } else {
                android = "market://" + androidId;
                web = "http://play.google.com/store/" + androidId;
            }

            StoreUtils.openUrl(context, android, web);
        }
    }
}
