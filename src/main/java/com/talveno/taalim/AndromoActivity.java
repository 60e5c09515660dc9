/*
 * Sets the start-up order for the screens built on it. onCreate first calls the subclass's
 * setContentView() hook, then configures the support action bar: it shows an Up arrow when
 * isParentReachable() says so, or hides the bar. It also posts onDelayedAdLoad to run later on the
 * main thread rather than inside onCreate. onPostCreate then reads the toolbar colours from the
 * theme and hands them to onToolbarSwatchReady. Choosing Up from the menu just finishes the
 * activity.
 */
package com.talveno.taalim;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view through the setContentView() hook, sets
 * up the toolbar, and tells the screen when the toolbar's colours and the ad slot are ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class NavigationHelper {
        /**
         * Up leads back to the screen that opened this one, so it is reachable when the activity
         * is not the root of its task, whatever the navigation style.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // isTaskRoot is true when this activity is the first in its task, for example when it
            // is opened from the launcher, so Up is then offered nowhere; the navigationStyle
            // argument plays no part in the result.
            return !activity.isTaskRoot();
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the toolbar's background and text colours once the screen's views exist; -1
     * stands for a colour the theme does not give.
     */
    protected abstract void onToolbarSwatchReady(int imageViewColor, int textViewColor);

    /**
     * Called once the screen is up, to load what can wait, such as ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the action bar is fetched, so a toolbar the subclass installs while
        // setting its content is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar disabled the bar is hidden rather than removed, and
                // onPostCreate skips the colour callback for it.
                actionBar.hide();
            }
        }
        // Posted rather than called directly, so ad loading waits until the current main-thread
        // work, including the rest of activity start-up, is done.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Stays -1 when the theme has no toolbar_theme attribute, which getThemeResource
            // reports as resource id 0.
            int textColor = -1;
            int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // The text colour comes from textColorPrimary in the toolbar's own theme, while
                // the background colour passed below comes from colorPrimary in the activity's
                // theme.
                textColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeContext(this, themeResId),
                        android.R.attr.textColorPrimary);
            }
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), textColor);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than starting a parent, so the user returns to whatever
        // screen sits below it in the task.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
