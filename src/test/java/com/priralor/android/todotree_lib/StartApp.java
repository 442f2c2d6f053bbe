/*
 * Launches the main screen fresh and prints a text picture of it instead of asserting anything.
 * The picture holds the title and the tabs, with the current tab in brackets. It lists each tree
 * row indented by its level with its checkbox state, or the empty-tree text when there are no
 * rows. It ends with each alert dialog still showing.
 */
package com.priralor.android.todotree_lib;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as Android's launcher would and prints what its screen shows:
 * README's start command (mvn -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ToDoTreeView a = App.launchFresh().get();
        StringBuilder out = new StringBuilder("\n=== " + a.getTitle() + " ===\n");
        TabWidget tabs = a.getTabHost().getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            String title = ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString().trim();
            out.append(i == a.getTabHost().getCurrentTab() ? "[" + title + "] " : " " + title + "  ");
        }
        out.append('\n');
        TreeViewList tree = App.tree(a);
        ListAdapter adapter = tree.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            LinearLayout row = (LinearLayout) adapter.getView(i, null, tree);
            // The row's left padding grows by 20 per tree level (0, 20, 40 in TreeTest), so level
            // / 20 + 1 gives two spaces at the top level and two more per level down.
            int level = row.findViewById(R.id.treeview_list_item_image_layout).getPaddingLeft();
            boolean done = ((CheckBox) row.findViewById(R.id.tree_checkbox)).isChecked();
            out.append("  ".repeat(level / 20 + 1)).append(done ? "[x] " : "[ ] ")
                    .append(((TextView) row.findViewById(R.id.tree_item_description)).getText()).append('\n');
        }
        if (adapter.getCount() == 0)
            out.append("  ").append(((TextView) a.getTabHost().getCurrentView().findViewById(R.id.empty_tree)).getText()).append('\n');
        // getShownDialogs keeps dismissed dialogs too, so only those still showing are printed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.app.AlertDialog) {
                ShadowAlertDialog s = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d);
                // The title is left out when it is null or empty; otherwise the line reads title,
                // colon, message.
                out.append("Dialog: ").append(s.getTitle() == null || s.getTitle().length() == 0 ? "" : s.getTitle() + ": ")
                        .append(s.getMessage()).append('\n');
            }
        }
        System.out.println(out);
    }
}
