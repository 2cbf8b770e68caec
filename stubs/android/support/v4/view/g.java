// Stand-in for the support library's menu item helper (android.support.v4.view.MenuItemCompat,
// known to the pages only under its obfuscated name g). It is a stand-in: it calls the framework's
// MenuItem methods directly.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Expands and collapses a menu item's action view (the refresh item's spinning ProgressBar).
 */
public final class g {
    private g() {
    }

    /** Expands the item's action view; true when it expanded. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view; true when it collapsed. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
