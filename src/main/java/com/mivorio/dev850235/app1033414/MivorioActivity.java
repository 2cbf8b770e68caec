package com.mivorio.dev850235.app1033414;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist pages. onCreate lets the page set its layout through the setContentView()
 * hook, then shows the title (and the up button when a parent screen exists) in the framework
 * action bar, and posts onDelayedAdLoad once. The other hooks (analytics, ads, parent navigation,
 * toolbar swatch) have plain defaults that the pages override.
 */
public abstract class MivorioActivity extends FragmentActivity {
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a parent screen exists: true when any class named by the activity's
     * getParentClassNamesArray can be loaded. This app has no parent screen (the array is empty),
     * so it answers false. themeName names the theme family of the screen; the app has a single
     * theme, so it does not narrow the lookup.
     */
    public static class ParentChecker {
        public boolean check(MivorioActivity activity, String themeName) {
            return findParentClass(activity) != null;
        }
    }

    /**
     * The first class named by getParentClassNamesArray that can be loaded, or null.
     */
    private static Class<?> findParentClass(MivorioActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(className, false, activity.getClassLoader());
            } catch (ClassNotFoundException e) {
                // Not part of this build; try the next name.
            }
        }
        return null;
    }

    /**
     * The page's layout is set before this returns, so the page can look its views up right
     * after super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayShowTitleEnabled(true);
                // Up is offered only when there is a parent screen to go to.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.post(delayedAdLoad);
    }

    /**
     * The pending ad load is dropped so it never runs on a destroyed page.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Called by the page's onCreateOptionsMenu(Menu) after it has inflated its own items.
     * addCommonItems asks for the menu items shared by all screens; this app has none, so it is
     * not used.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The page sets its layout here (called from onCreate).
     */
    protected abstract void setContentView();

    /**
     * Shows the string resId as the title in the action bar.
     */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Runs once, posted by onCreate after the page is set up. The base loads no ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when a toolbar colour swatch is known; -1 stands for "none". The base computes no
     * swatch (the app has no toolbar image), so the pages apply their theme colours themselves.
     */
    protected void onToolbarSwatchReady(int swatchColor, int selectedColor) {
    }

    // Analytics, window and navigation hooks: plain defaults, overridden by the pages.

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens; the first one that loads is the parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
