/*
 * Subclasses shape the shared screen behaviour by overriding small hook methods. onCreate calls
 * the setContentView() hook, then finds R.id.toolbar and either installs it as the action bar or
 * hides it; the Up arrow is shown for detail screens or reachable parents. onPostCreate then
 * resolves colorPrimary and hands it to onToolbarSwatchReady. Pressing Up looks up the parent
 * through ParentNavigationHelper.findParent, brings that screen forward and finishes this one.
 * Receivers registered through the activity are non-exported on API 33 and up.
 */
package com.mivorio.dev540217.app737912;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the app's screens: lays out the screen through the setContentView() hook, puts the
 * toolbar up as the action bar and takes Up to the screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen paints the window (status bar) itself in its toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screen's parent, the first one found being used for Up. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen always offers Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * rgb is the toolbar's colour and textColor the colour for text on it; -1 is none (textColor
     * -1: take it from the toolbar theme). Called once the screen's onCreate has run.
     */
    protected void onToolbarSwatchReady(int rgb, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below finds nothing. A
        // layout without R.id.toolbar simply skips the toolbar setup.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up appears only when a subclass says it is a detail screen or its parent is
                // reachable. The default false for both leaves no Up arrow.
                if (actionBar != null && (isDetailActivity() || isParentReachable()))
                    actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                // A disabled toolbar stays in the layout but takes no space.
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // onPostCreate runs after the subclass's whole onCreate, which is why the swatch hook
            // is called here and not in onCreate.
            int rgb = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // Only screens that opt in through getHandleCustomWindowColor get their status bar
            // painted.
            if (getHandleCustomWindowColor())
                getWindow().setStatusBarColor(rgb);
            // -1 as textColor tells the hook to take the text colour from the toolbar theme.
            onToolbarSwatchReady(rgb, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning to a screen logs it again.
        Log.i("MivorioActivity", "Screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /**
     * The screens' receivers take the app's own broadcasts only; from API 33 a receiver must say
     * so (an app targeting API 34 is refused otherwise).
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts away from the screens' receivers. On
        // older releases the flag doesn't exist, so the plain overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

    protected void setToolbarTitle(int stringResId) {
        // Without an action bar, for example when the toolbar is disabled or absent, the window
        // title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(stringResId);
        else
            setTitle(stringResId);
    }

    /**
     * Finishes a screen's onCreateOptionsMenu once the screen has inflated its own items.
     * withBaseItems asks for the base's own items; the base has none to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // Only the framework's own result is returned; withBaseItems has no effect here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // findParent is called directly, so Up goes to a parent even when isReachable would
            // answer false.
            Class<?> parent = ParentNavigationHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and
                // drops the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // The screen finishes whether or not a parent was found, so Up on a screen without a
            // parent just closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether Up can reach a parent screen. Each screen class holds one, so the answer is
     * worked out once.
     */
    public static class ParentNavigationHelper {
        /**
         * null means not yet worked out. After the first call the stored value is returned without
         * another class lookup, even if a later call passes another activity or style.
         */
        private Boolean reachable;

        /** style names the Up navigation; only "material" (the toolbar's Up arrow) is offered. */
        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null)
                reachable = "material".equals(style) && findParent(activity) != null;
            return reachable;
        }

        /** The first class of the activity's parent names that exists and is not the activity. */
        static Class<?> findParent(MivorioActivity activity) {
            // The default empty array makes this return null, so a screen that names no parent has
            // none.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // A name that resolves to the screen's own class is skipped, so Up never
                    // reopens the same screen. A name that doesn't resolve is logged and the next
                    // one is tried.
                    if (parent != activity.getClass())
                        return parent;
                } catch (ClassNotFoundException ex) {
                    Log.w("MivorioActivity", "No parent class " + name);
                }
            }
            return null;
        }
    }
}
