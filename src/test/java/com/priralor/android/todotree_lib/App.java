package com.priralor.android.todotree_lib;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the app in Robolectric as a user would and reads what its screens show.
 */
public class App {

    /** The database helper is a process-wide singleton; each test gets a fresh one. */
    public static TasksDbAdapter db() {
        return TasksDbAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    public static void reset() throws Exception {
        Field f = TasksDbAdapter.class.getDeclaredField("mDbAdapter");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens ToDoTreeView as the launcher does, its first-start dialogs already answered. */
    public static ToDoTreeView launch() {
        return launchController().get();
    }

    public static ActivityController<ToDoTreeView> launchController() {
        prefs().edit().putBoolean(ToDoTreeView.NOT_FIRST, true).putBoolean(ToDoTreeView.DONT_SHOW_LAST, true).commit();
        return launchFresh();
    }

    public static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences(ToDoTreeView.PREF_FILE_NAME, 0);
    }

    /** A task as stored now. */
    public static GTask load(long id) {
        android.database.Cursor cur = db().fetchTask(id);
        try {
            return GTask.fromCursor(db(), cur);
        } finally {
            cur.close();
        }
    }

    public static ActivityController<ToDoTreeView> launchFresh() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ToDoTreeView> c = Robolectric.buildActivity(ToDoTreeView.class, i).setup();
        settle();
        return c;
    }

    /** Lets the app's worker threads finish and runs what they posted to the main thread. */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (busy() && System.currentTimeMillis() < end);
    }

    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith("com.priralor"))
                return true;
        return !shadowOf(android.os.Looper.getMainLooper()).isIdle();
    }

    /** Waits until cond holds, running the main looper meanwhile. */
    public static void await(java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
        }
    }

    public static TreeViewList tree(ToDoTreeView a) {
        return (TreeViewList) a.getTabHost().getCurrentView().findViewById(R.id.todo_tree);
    }

    /** The rows of the current tab: indentation in pixels, then the title. */
    public static List<String> rows(ToDoTreeView a) {
        settle();
        TreeViewList tree = tree(a);
        ListAdapter adapter = tree.getAdapter();
        List<String> result = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            LinearLayout row = (LinearLayout) adapter.getView(i, null, tree);
            int indent = row.findViewById(R.id.treeview_list_item_image_layout).getPaddingLeft();
            TextView title = (TextView) row.findViewById(R.id.tree_item_description);
            result.add(indent + ":" + title.getText());
        }
        return result;
    }

    /** The row view at a position, as the list shows it. */
    public static LinearLayout row(ToDoTreeView a, int position) {
        settle();
        TreeViewList tree = tree(a);
        tree.measure(0, 0);
        tree.layout(0, 0, 480, 4000);
        return (LinearLayout) tree.getAdapter().getView(position, null, tree);
    }

    public static void toggle(ToDoTreeView a, int position) {
        ((ImageView) row(a, position).findViewById(R.id.treeview_list_item_image)).performClick();
        settle();
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        settle();
    }

    /** Long-presses a view and picks an item of the context menu that opens. */
    public static void contextItem(View v, int itemId) {
        assertTrue(v.performLongClick());
        settle();
        AlertDialog menu = dialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        fail("no such item in the context menu");
    }

    /** Picks an item of the context menu of a task's row. */
    public static void contextItem(ToDoTreeView a, int itemId, long taskId) {
        TreeViewList tree = tree(a);
        tree.measure(0, 0);
        tree.layout(0, 0, 480, 4000);
        for (int i = 0; i < tree.getAdapter().getCount(); i++)
            if (tree.getAdapter().getItemId(i) == taskId)
                contextItem(tree.getChildAt(i - tree.getFirstVisiblePosition()), itemId);
    }

    /** Taps the row at a position. */
    public static void tap(ToDoTreeView a, int position) {
        TreeViewList tree = tree(a);
        tree.performItemClick(row(a, position), position, tree.getAdapter().getItemId(position));
        settle();
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A task stored as the app stores it; parent null for a root. */
    public static GTask task(String title, GTask parent, long listId) {
        GTask t = new GTask(db());
        t.title = title;
        t.listId = listId;
        t.parentId = parent == null ? null : parent.id;
        t.completion = 0L;
        t.StoreNoChildCheck();
        return t;
    }

    public static org.robolectric.shadows.ShadowActivity shadow(android.app.Activity a) {
        return shadowOf(a);
    }

    public static Intent nextStarted(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
