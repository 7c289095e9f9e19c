package com.tordenex.mayada.hanawi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: puts the subclass's layout in place, sets up the action bar and its
 * colors, and offers up navigation where a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * How long after the screen is created the ad space is filled again.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity has a parent among the app's activities to navigate up to.
     */
    public static class ParentHelper {

        /**
         * True when another activity than this one is listed in its parent class names.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String own = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                if (!own.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the subclass's layout is in place before it goes on with its own onCreate
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now, so the toolbar colors can be applied to them.
        if (isToolbarEnabled()) {
            int theme = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
            int dominantColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(dominantColor != 0 ? dominantColor : -1,
                    theme != 0 ? ThemeUtils.themeColorOf(ThemeUtils.obtainTheme(this, theme)) : -1);
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    public void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the subclass's onCreateOptionsMenu once it has filled the menu.
     *
     * @param showMenu whether the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called a while after the screen is created, to fill the ad space again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's colors are known; -1 for a color the theme does not give.
     */
    protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {
    }

    /**
     * Sets the subclass's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
