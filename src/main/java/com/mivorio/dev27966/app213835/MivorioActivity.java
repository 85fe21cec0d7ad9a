/*
 * Runs a fixed creation sequence for every screen: store setup, the content hook, then action-bar
 * setup, and after creation the toolbar colour hook. Subclasses steer this sequence by overriding
 * small boolean and string hooks rather than onCreate. Up navigation goes to the first resolvable
 * class named by getParentClassNamesArray; that screen is reopened with CLEAR_TOP and this one
 * finishes.
 */
package com.mivorio.dev27966.app213835;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content through the setContentView() hook, shows the title and
 * the up arrow in the action bar, hands the toolbar colour to the screen, and reports the session
 * and each page view to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Up leads to a parent only in the "material" navigation style, and only when the screen
     * names a parent class that exists.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            // Example: the style "material" with no resolvable parent class gives false.
            return "material".equals(style) && activity.getParentClass() != null;
        }
    }

    /**
     * Called once from onCreate, after super.onCreate and StoreUtils.init and before the action
     * bar is read.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * onPostCreate passes the primary colour here, with -1 as textColor. The base implementation
     * does nothing.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty by default, so a screen has no parent unless it names one.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // StoreUtils.init runs before setContentView on every screen creation.
        StoreUtils.init(this);
        if (!com.flurry.android.a.a()) {
            com.flurry.android.a.a(new AppLaunchListener());
        }
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows for detail screens, or when isParentReachable says so,
                // regardless of what getParentClass finds.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                // With the toolbar disabled, the action bar is hidden entirely.
                actionBar.hide();
            }
        }
    }

    /**
     * Once the screen has built its views, the toolbar's colour is its swatch, unless the screen
     * colours its window itself.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to a screen starts a session and counts a page view
        // again.
        AnalyticsTracker.startSession();
        String type = getActivityTypeForAnalytics();
        // The type takes precedence over the title; when both are null, null is sent.
        AnalyticsTracker.trackPageView(type != null ? type : getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screens' own items are already inflated; the base adds none of its own, so
     * withBaseItems only matters to screens that have some.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // Returns the platform's default answer for the menu, which the screen has already
        // inflated.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        // Home is handled here only when a parent class resolves; otherwise the platform default
        // runs.
        if (item.getItemId() == android.R.id.home && parent != null) {
            Intent intent = new Intent(this, parent);
            // CLEAR_TOP reuses an existing parent instance in the task and removes the screens
            // above it, and finish() then closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of getParentClassNamesArray's names that is an activity class, or null.
     */
    Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // Names of classes that are not activities are skipped, as are names that cannot
                // be loaded.
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
