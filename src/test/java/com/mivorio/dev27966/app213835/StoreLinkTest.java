/*
 * Checks the home screen's last list entry, which opens a store listing for this package. The link
 * depends on the recorded installer: null opens the Play market link, the Amazon installer an amzn
 * link, and the Samsung installer a samsungapps link. Whether a native or a web link is used
 * depends on which schemes some installed activity can view. Handler apps are registered per
 * scheme through the shadow package manager, and openStore taps the entry and reads back the
 * started intent.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The store link: the home screen's last entry runs Market211131. An empty Amazon id is
 * not tested: getAmazonAppId is empty only for a sublink that is not "details?id=...", and the
 * app's one sublink is "details?id=com.mivorio.dev27966.app213835".
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private static final String PACKAGE = "com.mivorio.dev27966.app213835";
    private Activity000 home;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        Host.setUp();
        home = Host.open(Activity000.class);
        packages = shadowOf(Host.app().getPackageManager());
        // With activity checking on, starting an intent that nothing resolves is not recorded, so
        // the test can reach the no-browser toast.
        shadowOf(Host.app()).checkActivities(true);
    }

    @Test
    public void storeEntryOpensTheListingOfTheStoreThatInstalledTheApp() {
        // Every scheme is viewable here, so each installer gets its native store link.
        handle("market", "amzn", "samsungapps", "http");
        assertEquals("market://details?id=" + PACKAGE, openStore(null));
        assertEquals("amzn://apps/android?p=" + PACKAGE, openStore("com.amazon.venezia"));
        assertEquals("samsungapps://ProductDetail/" + PACKAGE, openStore("com.sec.android.app.samsungapps"));
    }

    @Test
    public void withoutTheStoreAppTheWebLinkOpensAndWithoutABrowserAToastShows() {
        handle("http");
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, openStore(null));
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE, openStore("com.amazon.venezia"));

        // The name matches what handle built for "http", so no viewer is left for any scheme.
        packages.removeActivity(new ComponentName("handler.http", "handler.http.View"));
        assertNull(openStore(null));
        assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /** Installs one app that views links of each scheme. */
    private void handle(String... schemes) {
        for (String scheme : schemes) {
            // Names follow the scheme, for example "handler.http" and "handler.http.View", which
            // the removal in the web-link test relies on.
            ComponentName viewer = new ComponentName("handler." + scheme, "handler." + scheme + ".View");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            packages.addActivityIfNotPresent(viewer);
            packages.addIntentFilterForActivity(viewer, filter);
        }
    }

    /** Taps the store entry with this installer; the link viewed, or null. */
    private String openStore(String installer) {
        // Recorded before each tap, so one test can try several installers on the same screen.
        home.getPackageManager().setInstallerPackageName(PACKAGE, installer);
        ListView list = HomeScreenTest.list(home);
        // The store entry is always the last item in the home list.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(last), last, last);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // No intent means no link could be opened.
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
