/*
 * Base activity for the player screens that builds each screen in a fixed order in onCreate: the
 * layout first, then the toolbar as action bar, then the Up arrow. Subclasses supply the layout,
 * the toolbar switch, their parent screen class names and whether Up is offered, usually through a
 * shared ParentChecker. Up presses resolve the first parent class name that the package manager
 * knows and navigate there with NavUtils. Other menu items and menu creation fall through to
 * AppCompatActivity.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate has the screen set its layout through the no-arg
 * setContentView() hook, installs the layout's Toolbar (id toolbar) as the action bar when the
 * screen enables it, and offers Up only when one of the screen's parent screens is an activity of
 * this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent screens (getParentClassNamesArray) is an activity of
     * this app. Each screen class keeps one checker, which remembers its first answer.
     */
    static class ParentChecker {
        /**
         * Null means not yet asked. After the first call, the cached answer is returned even if a
         * later activity would resolve its parents differently.
         */
        private Boolean reachable;

        public ParentChecker() {
        }

        /** The screens pass "material"; the answer depends only on the parent class names. */
        boolean isReachable(AndromoActivity activity, String style) {
            // The style argument plays no part, and only the first activity passed decides the
            // stored answer.
            if (reachable == null) {
                reachable = activity.getParentIntent() != null;
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, because findViewById only sees views of a
        // layout that is already set.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        // With the toolbar disabled and a theme without an action bar, this is null and no Up
        // arrow is configured.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Up goes to the parent screen; other items are left to the screen (false when unknown). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only when the screen reports a reachable parent, which keeps
        // getParentIntent from being null when it is passed to navigateUpTo.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpTo(this, getParentIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the screens' onCreateOptionsMenu after they inflated their menu. The base adds no
     * entries of its own, so addExtraItems changes nothing; true lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addExtraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the title shown in the toolbar (the action bar). */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called when ads may load late. The AdLoader stand-in serves none, so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /** Intent for the first parent screen that is an activity of this app, or null. */
    private Intent getParentIntent() {
        // The array order sets the priority. For example, with {"x.Missing", "x.Main"} where only
        // Main exists, the intent targets Main.
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            // A class name with no matching activity in this package resolves to null and is
            // skipped.
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /** Sets the screen's layout; called from onCreate, before the toolbar is looked up. */
    protected abstract void setContentView();

    /** True when the layout's Toolbar (id toolbar) is to be the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Colours taken from an image for the toolbar: background (-1 none) and title/tint (-1 from
     * the toolbar theme). No image colours are extracted here (no palette library), so the base
     * never calls it and the screens keep their own tints.
     */
    protected abstract void onToolbarSwatchReady(int color, int titleTextColor);

    /** Class names of the screens this one may go Up to. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up is offered; the screens ask their ParentChecker. */
    protected abstract boolean isParentReachable();

    /** True when the screen colours the window itself; the base colours nothing beyond the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a detail screen; the base treats all screens alike. */
    protected abstract boolean isDetailActivity();

    /** Screen title and type for analytics; there is no analytics library, so they are only read by the screens. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
