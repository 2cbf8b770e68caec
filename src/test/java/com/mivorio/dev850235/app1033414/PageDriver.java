package com.mivorio.dev850235.app1033414;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives one page the way a user does: opens it from its launcher intent with the app's services
 * running (StartPage.ServiceHost) and the page's tracks registered with Robolectric's media
 * shadows, taps rows, opens a row's context menu and picks its items, picks options items.
 */
final class PageDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final StartPage.ServiceHost services;
    final String page;
    ActivityController<? extends Activity> controller;
    Activity activity;

    private PageDriver(String page) throws Exception {
        this.page = page;
        StartPage.registerTracks(app, page);
        services = new StartPage.ServiceHost(app);
    }

    /** Opens the page (a simple class name such as "Audio593685") from its launcher intent. */
    static PageDriver open(String page) throws Exception {
        PageDriver driver = new PageDriver(page);
        driver.start();
        return driver;
    }

    /** Builds the page again from its launcher intent, as a new start of the page. */
    void start() throws Exception {
        Intent launcher = launcherIntent(app, page);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, launcher).setup();
        activity = controller.get();
        settle();
    }

    /** Leaves the page (pause, stop, destroy), as when the user closes it. */
    void close() throws Exception {
        controller.pause().stop().destroy();
        settle();
    }

    static Intent launcherIntent(Application app, String page) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> all = app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo info : all) {
            String name = info.activityInfo.name;
            if (name.substring(name.lastIndexOf('.') + 1).equals(page)) {
                return launcher.setClassName(info.activityInfo.packageName, name);
            }
        }
        throw new AssertionError("no launcher activity named " + page + " among " + all.size());
    }

    /** Runs start intents, background work and the main looper until the app is quiet. */
    void settle() throws Exception {
        services.settle();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int index) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        if (holder == null) {
            throw new AssertionError("no row " + index + " of " + list.getAdapter().getItemCount());
        }
        return holder.itemView;
    }

    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    String rowStatus(int index) {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    void tapRow(int index) throws Exception {
        row(index).performClick();
        settle();
    }

    void click(int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        settle();
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The row's context menu, built the way a long press builds it. */
    List<MenuItem> contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** Picks the item with this title from the row's context menu. */
    void pickContextItem(int index, int titleRes) throws Exception {
        String title = activity.getString(titleRes);
        for (MenuItem item : contextMenu(index)) {
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("row " + index + " offers no \"" + title + "\"");
    }

    boolean offers(int index, int titleRes) {
        String title = activity.getString(titleRes);
        for (MenuItem item : contextMenu(index)) {
            if (title.contentEquals(item.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** Picks an options menu item (or a submenu item) by id. */
    void pickOption(int itemId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
