/*
 * Exercises the main tree screen through Robolectric: quick add, opening the editor, checkbox
 * completion, delete, move to another list, search, hide completed, sorting, list tabs, the about,
 * upgrade and notice dialogs, and the parent-picker mode. Tasks are stored directly with App.task
 * before launch. Results are read both from the rows the tree shows, as indent:title, and from the
 * database. Editor results are handed back by hand with receiveResult, because the started editor
 * is built separately from the started intent.
 */
package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        // Only the database helper singleton is cleared here; individual tests set the current
        // list when they need it.
        App.reset();
    }

    private static String text(int id) {
        return App.context().getString(id);
    }

    private static CheckBox box(ToDoTreeView a, int position) {
        // Each lookup lays the tree out again through App.row, so the box belongs to a freshly
        // built row view.
        return (CheckBox) App.row(a, position).findViewById(R.id.tree_checkbox);
    }

    /**
     * Pressing done on the keyboard adds a task like the button does, and the field is emptied.
     * With an empty title, the button starts the editor instead.
     */
    @Test
    public void quickAddByButtonOrEnterAndEmptyTitleOpensEditor() {
        ToDoTreeView a = App.launch();
        EditText title = (EditText) a.findViewById(R.id.add_bar_title);
        title.setText("Buy milk");
        a.findViewById(R.id.add_bar_button).performClick();
        title.setText("Call Bob");
        title.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("0:Buy milk", "0:Call Bob"), App.rows(a));
        assertEquals("", title.getText().toString());

        a.findViewById(R.id.add_bar_button).performClick();
        assertEquals(TaskEdit.class.getName(), App.nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void menuRowAndContextMenuOpenTheEditorAndTheTreeShowsTheResult() {
        GTask p = App.task("Parent", null, 0);
        ActivityController<ToDoTreeView> c = App.launchController();
        ToDoTreeView a = c.get();

        App.tap(a, 0);
        // Tapping a row sends its id as _ID, while Add child from the context menu sends the
        // parent as PARENT_ID.
        assertEquals((long) p.id, App.nextStarted(a).getLongExtra(ToDoTreeView._ID, 0));
        App.contextItem(a, R.id.menu_add_child, p.id);
        Intent child = App.nextStarted(a);
        assertEquals((long) p.id, child.getLongExtra(ToDoTreeView.PARENT_ID, 0));

        // The main screen is paused and stopped while the editor runs, then restarted, given the
        // result and resumed, in the order a real return takes.
        c.pause().stop();
        TaskEdit e = Robolectric.buildActivity(TaskEdit.class, child).setup().get();
        ((EditText) e.findViewById(R.id.edit_title)).setText("Sub");
        e.findViewById(R.id.edit_done_button).performClick();
        c.restart();
        App.shadow(a).receiveResult(child, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        c.resume();
        // Each tree level indents by 20 pixels, so the new child shows as 20:Sub.
        assertEquals(Arrays.asList("0:Parent", "20:Sub"), App.rows(a));

        App.shadow(a).clickMenuItem(R.id.menu_add_task);
        Intent add = App.nextStarted(a);
        assertEquals(TaskEdit.class.getName(), add.getComponent().getClassName());
        // Add task from the menu starts a blank editor with no _ID.
        assertFalse(add.hasExtra(ToDoTreeView._ID));
    }

    @Test
    public void checkBoxCompletesSubtreeReopensParentAndOverdueIsRed() {
        GTask p = App.task("Parent", null, 0);
        GTask c = App.task("Child", p, 0);
        GTask late = App.task("Late", null, 0);
        // Due two days before now, so Late is overdue.
        late.dateTo = new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        late.StoreNoCheck();
        ToDoTreeView a = App.launch();
        assertEquals(Arrays.asList("0:Late", "0:Parent", "20:Child"), App.rows(a));

        // Ticking Parent at row 1 stores completion 100 on it and its child, and the child's title
        // gets exactly one strikethrough span.
        box(a, 1).performClick();
        App.settle();
        assertEquals(100L, (long) App.load(p.id).completion);
        assertEquals(100L, (long) App.load(c.id).completion);
        CharSequence struck = ((TextView) App.row(a, 2).findViewById(R.id.tree_item_description)).getText();
        assertTrue(struck instanceof Spanned && ((Spanned) struck).getSpans(0, struck.length(), StrikethroughSpan.class).length == 1);

        // Unticking the child reopens it, and its parent goes back to 0 as well.
        box(a, 2).performClick();
        App.settle();
        assertEquals(0L, (long) App.load(c.id).completion);
        assertEquals(0L, (long) App.load(p.id).completion);

        // The overdue row uses the red label colour; the row below it does not.
        int red = a.getResources().getColor(R.color.red_label_color);
        assertEquals(red, ((TextView) App.row(a, 0).findViewById(R.id.tree_item_description)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) App.row(a, 1).findViewById(R.id.tree_item_description)).getCurrentTextColor());
    }

    @Test
    public void deleteAskesWithSubtaskTextAndRemovesTheSubtree() throws Exception {
        GTask p = App.task("Parent", null, 0);
        App.task("Child", p, 0);
        App.task("Keep", null, 0);
        ToDoTreeView a = App.launch();
        // Parent has a child, so the subtask wording is asked. Confirming removes both, leaving
        // Keep as the only stored record.
        App.contextItem(a, R.id.menu_delete_task, p.id);
        AlertDialog d = App.dialog();
        assertEquals(text(R.string.td_sure_to_delete_sub), shadowOf(d).getMessage().toString());
        App.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("0:Keep"), App.rows(a));
        assertEquals(1, App.db().getRecordsCount(0, false));

        // a task that loaded its subtasks when it was stored deletes them too
        final GTask trip = App.load(App.task("Trip", null, 0).id);
        App.task("Pack", trip, 0);
        trip.Store();
        // Runs the delete on a separate daemon thread joined with a ten-second limit, so a delete
        // that never returns fails here instead of hanging the run. Afterwards only Keep remains,
        // so Pack went with Trip.
        Thread deleting = new Thread() {
            public void run() {
                trip.delete(false);
            }
        };
        deleting.setDaemon(true);
        deleting.start();
        deleting.join(10000);
        assertFalse(deleting.isAlive());
        assertEquals(1, App.db().getRecordsCount(0, false));
    }

    @Test
    public void moveToListTakesTheSubtreeAndMarksTheCurrentList() {
        // Creates a second list, shown as tab 1.
        App.db().createTaskList("Other", null, new Date());
        GTask p = App.task("Parent", null, 0);
        App.task("Child", p, 0);
        ToDoTreeView a = App.launch();
        App.contextItem(a, R.id.menu_move_to_list, p.id);
        AlertDialog d = App.dialog();
        ListAdapter lists = d.getListView().getAdapter();
        // In the list picker, the current list (row 0) has its checkmark visible and the other
        // list's is invisible.
        assertEquals(View.VISIBLE, lists.getView(0, null, d.getListView()).findViewById(R.id.lists_checkmark).getVisibility());
        assertEquals(View.INVISIBLE, lists.getView(1, null, d.getListView()).findViewById(R.id.lists_checkmark).getVisibility());
        // Picking row 1 moves Parent and its child together. The current tab empties, and tab 1
        // shows the same tree with the same indents.
        shadowOf(d).clickOnItem(1);
        App.settle();
        assertEquals(Arrays.asList(), App.rows(a));
        a.getTabHost().setCurrentTab(1);
        assertEquals(Arrays.asList("0:Parent", "20:Child"), App.rows(a));
    }

    @Test
    public void searchShowsMatchesFlatAndClearOrBackEndsIt() {
        GTask shop = App.task("Shop", null, 0);
        App.task("Milk", shop, 0);
        GTask call = App.task("Call Bob", null, 0);
        // Milk is matched in the notes regardless of case ("MILK").
        call.notes = "ask about MILK";
        call.StoreNoCheck();
        ToDoTreeView a = App.launch();
        App.shadow(a).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_layout).getVisibility());
        ((EditText) a.findViewById(R.id.filter_edit)).setText("milk");
        // Matches are shown flat: Milk appears at indent 0 without its parent Shop.
        assertEquals(Arrays.asList("0:Call Bob", "0:Milk"), App.rows(a));

        // Clearing the filter brings the full tree back.
        a.findViewById(R.id.filter_clear_button).performClick();
        assertEquals(Arrays.asList("0:Call Bob", "0:Shop", "20:Milk"), App.rows(a));
        App.shadow(a).clickMenuItem(R.id.menu_search);
        ((EditText) a.findViewById(R.id.filter_edit)).setText("bob");
        assertEquals(Arrays.asList("0:Call Bob"), App.rows(a));
        // Back closes the search first; the activity does not finish.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.filter_layout).getVisibility());
        assertEquals(3, App.rows(a).size());
        assertFalse(a.isFinishing());
    }

    @Test
    public void hideCompletedIsRemembered() {
        GTask done = App.task("Done", null, 0);
        done.completion = 100L;
        done.StoreNoCheck();
        App.task("Open", null, 0);
        ToDoTreeView a = App.launch();
        App.shadow(a).clickMenuItem(R.id.menu_hide);
        assertEquals(Arrays.asList("0:Open"), App.rows(a));

        // A second launch reads the hide setting back, and its menu then offers unhide.
        ToDoTreeView again = App.launch();
        assertEquals(Arrays.asList("0:Open"), App.rows(again));
        RoboMenu menu = new RoboMenu(again);
        again.onPrepareOptionsMenu(menu);
        assertEquals(text(R.string.td_unhide_completed), menu.findItem(R.id.menu_hide).getTitle().toString());
        App.shadow(again).clickMenuItem(R.id.menu_hide);
        assertEquals(2, App.rows(again).size());
    }

    @Test
    public void sortByTitleAgainReversesAndGoogleOrderNeedsAnAccount() {
        // b is given priority 1; a stays at the default.
        GTask b = App.task("b", null, 0);
        b.priority = 1L;
        b.StoreNoCheck();
        App.task("a", null, 0);
        ToDoTreeView a = App.launch();
        assertEquals(Arrays.asList("0:a", "0:b"), App.rows(a));
        App.shadow(a).clickMenuItem(R.id.menu_sort);
        // With no account name stored there are four sort choices.
        assertEquals(4, shadowOf(App.dialog()).getItems().length);
        // Picking item 0 turns the rows a, b into b, a.
        shadowOf(App.dialog()).clickOnItem(0);
        assertEquals(Arrays.asList("0:b", "0:a"), App.rows(a));
        App.shadow(a).clickMenuItem(R.id.menu_sort);
        shadowOf(App.dialog()).clickOnItem(3);
        assertEquals(Arrays.asList("0:a", "0:b"), App.rows(a));
        // Position 3 of the four-item list is stored as order 4, one past its position, because
        // the Google entry that heads the list is left out.
        assertEquals(4, App.prefs().getInt(ToDoTreeView.ORDER_BY, 0));

        // Once an account name is stored, the Google entry is added at the top, giving five items.
        App.prefs().edit().putString(ToDoTreeView.ACCOUNT_NAME, "user@example.com").commit();
        App.shadow(a).clickMenuItem(R.id.menu_sort);
        CharSequence[] items = shadowOf(App.dialog()).getItems();
        assertEquals(5, items.length);
        assertEquals(text(R.string.td_sort_google), items[0].toString());
    }

    @Test
    public void listsAreAddedRenamedReorderedAndDeleted() {
        ToDoTreeView a = App.launch();
        App.shadow(a).clickMenuItem(R.id.mmenu_add_list);
        AlertDialog d = App.dialog();
        EditText name = (EditText) shadowOf(d).getView();
        // The name field proposes "New list 1".
        assertEquals("New list 1", name.getText().toString());
        // A name of only a space is refused with a toast, and the dialog stays open.
        name.setText(" ");
        App.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.td_err_empty_list_name), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        name.setText("Work");
        App.press(d, AlertDialog.BUTTON_POSITIVE);
        // Work becomes the second tab and the current one. Its tab tag is the list id, which is
        // also stored as the current list.
        assertEquals(2, a.getTabHost().getTabWidget().getTabCount());
        long work = Long.parseLong(a.getTabHost().getCurrentTabTag());
        assertEquals(work, App.prefs().getLong(ToDoTreeView.CURRENT_LIST_ID, -1));

        // Renaming goes through the long-press menu of the tab.
        App.contextItem(a.getTabHost().getTabWidget().getChildTabViewAt(1), R.id.td_cmenu_rename_list);
        d = App.dialog();
        ((EditText) shadowOf(d).getView()).setText("Job");
        App.press(d, AlertDialog.BUTTON_POSITIVE);

        App.shadow(a).clickMenuItem(R.id.mmenu_change_order);
        d = App.dialog();
        ((DragSortListView) shadowOf(d).getView()).moveItem(1, 0);
        App.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.valueOf(work), a.getTabHost().getTabWidget().getChildTabViewAt(0).getTag());
        assertEquals("Job", ((TextView) a.getTabHost().getTabWidget().getChildTabViewAt(0)
                .findViewById(android.R.id.title)).getText().toString().trim());

        // Tab 1 now holds list 0, and selecting it stores 0 as current.
        a.getTabHost().setCurrentTab(1);
        assertEquals(0, App.prefs().getLong(ToDoTreeView.CURRENT_LIST_ID, -1));
        // After confirming the delete one tab is left, and its menu then hides the delete item.
        App.shadow(a).clickMenuItem(R.id.mmenu_delete_list);
        App.press(App.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, a.getTabHost().getTabWidget().getTabCount());
        RoboMenu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.mmenu_delete_list).isVisible());
    }

    /**
     * After reordering, list 0 sits at tab position 2 but stays current, and a fresh launch still
     * opens it.
     */
    @Test
    public void theDefaultListStaysCurrentAfterOtherListsOnARebuildAndANewStart() {
        App.db().createTaskList("Home", null, new Date());
        App.db().createTaskList("Shopping", null, new Date());
        ToDoTreeView a = App.launch();
        assertEquals("0", a.getTabHost().getCurrentTabTag());
        App.shadow(a).clickMenuItem(R.id.mmenu_change_order);
        AlertDialog d = App.dialog();
        ((DragSortListView) shadowOf(d).getView()).moveItem(0, 2);
        App.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", a.getTabHost().getTabWidget().getChildTabViewAt(2).getTag());
        assertEquals("0", a.getTabHost().getCurrentTabTag());
        assertEquals("0", App.launch().getTabHost().getCurrentTabTag());
    }

    /**
     * Upgrade opens the stored upgrade address. For the notice, the negative button stores
     * DONT_SHOW_LAST as false and the positive button stores it as true.
     */
    @Test
    public void aboutUpgradeAndImportantNotice() {
        ToDoTreeView a = App.launch();
        App.shadow(a).clickMenuItem(R.id.menu_about);
        assertEquals("Task tree 1.0", shadowOf(App.dialog()).getTitle().toString());

        App.shadow(a).clickMenuItem(R.id.menu_upgrade);
        App.press(App.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ToDoTreeView.TO_DO_TREE_PRO_URI, App.nextStarted(a).getDataString());

        App.shadow(a).clickMenuItem(R.id.menu_important);
        App.press(App.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(App.prefs().getBoolean(ToDoTreeView.DONT_SHOW_LAST, true));
        App.shadow(a).clickMenuItem(R.id.menu_important);
        App.press(App.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.prefs().getBoolean(ToDoTreeView.DONT_SHOW_LAST, false));
    }

    @Test
    public void parentPickerLeavesOutTheTaskAndItsSubtree() {
        GTask p = App.task("Parent", null, 0);
        GTask moved = App.task("Moved", p, 0);
        App.task("Its child", moved, 0);
        GTask other = App.task("Other", null, 0);
        App.prefs().edit().putLong(ToDoTreeView.CURRENT_LIST_ID, 0).commit();
        // CHILD_ID and PARENT_ID open the screen as a parent picker for Moved, whose parent is
        // Parent.
        Intent pick = new Intent(App.context(), ToDoTreeView.class)
                .putExtra(ToDoTreeView.CHILD_ID, moved.id).putExtra(ToDoTreeView.PARENT_ID, p.id);
        ToDoTreeView a = Robolectric.buildActivity(ToDoTreeView.class, pick).setup().get();
        // Moved and Its child are left out, leaving Other and Parent.
        assertEquals(Arrays.asList("0:Other", "0:Parent"), App.rows(a));
        // Picker rows have no checkbox, and the current parent's row shows a checkmark.
        assertEquals(View.GONE, App.row(a, 0).findViewById(R.id.tree_checkbox_layout).getVisibility());
        assertEquals(View.VISIBLE, App.row(a, 1).findViewById(R.id.tree_checkmark).getVisibility());
        // Tapping Other returns RESULT_OK with its id under PARENT_ID.
        App.tap(a, 0);
        assertEquals(Activity.RESULT_OK, App.shadow(a).getResultCode());
        assertEquals((long) other.id, App.shadow(a).getResultIntent().getLongExtra(ToDoTreeView.PARENT_ID, 0));

        a = Robolectric.buildActivity(ToDoTreeView.class, pick).setup().get();
        // The cancel button returns RESULT_CANCELED and finishes the picker.
        a.findViewById(R.id.parent_cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, App.shadow(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
