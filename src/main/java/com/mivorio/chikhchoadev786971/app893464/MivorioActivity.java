/*
 * Sets up each screen in onCreate by calling the subclass's setContentView. When the toolbar is
 * enabled, it installs the R.id.toolbar view as the action bar, with the Up button shown only if
 * isParentReachable. In onPostCreate it passes the theme's colorPrimary to onToolbarSwatchReady.
 * Pressing Up finishes the activity. Subclasses supply the layout, analytics names, parent class
 * names and flags through the abstract methods.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's activities: lays out the content, sets up the toolbar and Up navigation, and
 * tells the subclass the toolbar's colours.
 */
public abstract class MivorioActivity extends FragmentActivity {
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known; -1 for the title colour selects the theme's
     * text colour.
     */
    protected abstract void onToolbarSwatchReady(int barColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById, or the toolbar lookup below would find
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view skips the action bar setup instead of failing.
            if (toolbar != null) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has laid out its views by now
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    // The activity title is what the toolbar shows
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up closes this activity and returns to whatever is below it on the back stack; it
            // does not start the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an ad that was held back is ready to be shown.
     */
    public void onDelayedAdLoad() {
    }

    static class NavigationHelper {
        /**
         * A parent is reachable when the activity's class list names an activity other than this
         * one.
         */
        boolean canNavigateUp(MivorioActivity activity, String style) {
            String className = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getPackageName() + '.' + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
