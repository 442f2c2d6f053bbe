/*
 * Drives the task editor in Robolectric the way a user would: typing into fields, picking dates in
 * the date dialog, choosing repeat presets and their ends, then pressing done, back or revert.
 * Each check then reads the stored tasks back through the database helper. The helpers open the
 * editor with or without a task id, press done and then settle worker threads, so the database is
 * read only after saving has finished. Several tests save, reopen the same task and save again, so
 * that order of steps is part of what they check.
 */
package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Before
    public void setUp() throws Exception {
        // The helper singleton is cleared so each test starts from an empty store, and list 0 is
        // made current because tasks() reads list 0.
        App.reset();
        App.prefs().edit().putLong(ToDoTreeView.CURRENT_LIST_ID, 0).commit();
    }

    /**
     * Without an id the editor opens blank for a new task; with one it loads that task under the
     * _ID extra. setup() runs it through to resumed.
     */
    private static ActivityController<TaskEdit> open(Long id) {
        Intent i = new Intent(App.context(), TaskEdit.class);
        if (id != null)
            i.putExtra(ToDoTreeView._ID, id);
        return Robolectric.buildActivity(TaskEdit.class, i).setup();
    }

    private static void title(TaskEdit e, String title) {
        ((EditText) e.findViewById(R.id.edit_title)).setText(title);
    }

    private static void pickDate(TaskEdit e, int button, int year, int month, int day) {
        // Looks the date button up by id and hands it to the view-based overload.
        pickDate(e.findViewById(button), year, month, day);
    }

    private static void pickDate(View button, int year, int month, int day) {
        // The click must open a DatePickerDialog as the latest dialog; otherwise the cast fails.
        button.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based as in Calendar. The choice reaches the editor only when the
        // positive button is pressed and the looper settles.
        d.updateDate(year, month, day);
        App.press(d, DatePickerDialog.BUTTON_POSITIVE);
    }

    /** Picks a repeat preset (1 daily ... 7 yearly); returns the dialog of its end. */
    private static AlertDialog preset(TaskEdit e, int preset) {
        // Tapping the repeat row opens the preset dialog.
        e.findViewById(R.id.rp_layout).performClick();
        LinearLayout rows = (LinearLayout) shadowOf(App.dialog()).getView().findViewById(R.id.rep_type_rg);
        // Presets sit at even child indexes of the group, preset times two, so preset 1 (daily) is
        // child 2 and preset 7 (yearly) is child 14.
        rows.getChildAt(preset * 2).performClick();
        // Choosing a preset opens a second dialog for the repeat's end, which is now the latest
        // dialog.
        return App.dialog();
    }

    /** Picks a repeat preset and sets it with its end as it comes. */
    private static void repeat(TaskEdit e, int preset) {
        // Accepting the end dialog unchanged keeps whatever end it proposes.
        App.press(preset(e, preset), AlertDialog.BUTTON_POSITIVE);
    }

    private static void done(TaskEdit e) {
        // Settling after done lets any save posted to worker threads finish before the caller
        // reads the database.
        e.findViewById(R.id.edit_done_button).performClick();
        App.settle();
    }

    private static List<GTask> tasks() {
        List<GTask> result = new ArrayList<GTask>();
        // Tasks of list 0 ordered by start date, so get(0) is the earliest start. The cursor is
        // closed once walked.
        Cursor cur = App.db().fetchAllTasks(0, TasksDbAdapter.SORT_START);
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
            result.add(GTask.fromCursor(App.db(), cur));
        cur.close();
        return result;
    }

    private static Date day(int year, int month, int day) {
        // Midnight local time of that day, the form the stored dates are compared to.
        return new GregorianCalendar(year, month, day).getTime();
    }

    /**
     * A start after the due date, or a due date before the start, is refused with a toast, and the
     * earlier valid value stays.
     */
    @Test
    public void aNewTaskIsSavedWithItsFieldsAndBadDatesAreRefused() {
        TaskEdit e = open(null).get();
        title(e, "Report");
        // The due date is the 20th, so a start on the 21st is refused.
        pickDate(e, R.id.button_due, 2026, Calendar.DECEMBER, 20);
        pickDate(e, R.id.button_start, 2026, Calendar.DECEMBER, 21);
        assertEquals(e.getString(R.string.td_err_start_after_due), ShadowToast.getTextOfLatestToast());
        // A start on the 18th is accepted, so a due date on the 17th is then refused and the due
        // date stays the 20th.
        pickDate(e, R.id.button_start, 2026, Calendar.DECEMBER, 18);
        pickDate(e, R.id.button_due, 2026, Calendar.DECEMBER, 17);
        assertEquals(e.getString(R.string.td_err_due_before_start), ShadowToast.getTextOfLatestToast());

        e.findViewById(R.id.pr_layout).performClick();
        // The third priority choice is stored as priority 1, as asserted below.
        shadowOf(App.dialog()).clickOnItem(2);
        e.findViewById(R.id.alert_layout).performClick();
        // The second alert choice is shown as on the due date.
        shadowOf(App.dialog()).clickOnItem(1);
        assertEquals(e.getString(R.string.td_on_due_date), ((TextView) e.findViewById(R.id.alert_date)).getText());
        // an alert on the due date moves with it
        pickDate(e, R.id.button_due, 2026, Calendar.DECEMBER, 22);
        ((EditText) e.findViewById(R.id.edit_notes)).setText("Send it");
        // After the last date pick, start is the 18th and due is the 22nd.
        done(e);

        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        GTask t = tasks().get(0);
        assertEquals("Report", t.title);
        assertEquals(day(2026, Calendar.DECEMBER, 18), t.dateFrom);
        assertEquals(day(2026, Calendar.DECEMBER, 22), t.dateTo);
        assertEquals(1L, (long) t.priority);
        // The alert has followed the due date to the 22nd. Only the day is compared.
        assertTrue(ToDoTreeView.sameDate(t.alertTime, t.dateTo));
        assertEquals("Send it", t.notes);
    }

    /**
     * An empty form is not saved and returns RESULT_CANCELED. Notes alone are saved on back with a
     * title made of a space and the placeholder. Revert leaves the stored task as it was.
     */
    @Test
    public void blankIsNotSavedNotesAloneGetThePlaceholderAndRevertLeaves() {
        TaskEdit e = open(null).get();
        done(e);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
        assertEquals(0, tasks().size());

        e = open(null).get();
        ((EditText) e.findViewById(R.id.edit_notes)).setText("only notes");
        // Back saves the form just as done would.
        e.onBackPressed();
        GTask t = tasks().get(0);
        assertEquals(" " + e.getString(R.string.td_title_unknown), t.title);

        e = open(t.id).get();
        // The placeholder title is shown as an empty field, not as its text.
        assertEquals("", ((EditText) e.findViewById(R.id.edit_title)).getText().toString());
        title(e, "Changed");
        // Revert drops the typed title "Changed"; the stored title is still the placeholder.
        e.findViewById(R.id.edit_revert_button).performClick();
        assertEquals(" " + e.getString(R.string.td_title_unknown), App.load(t.id).title);
    }

    @Test
    public void rotationKeepsTheForm() {
        ActivityController<TaskEdit> c = open(null);
        title(c.get(), "Kept");
        pickDate(c.get(), R.id.button_start, 2026, Calendar.DECEMBER, 17);
        ((CheckBox) c.get().findViewById(R.id.button_completed)).setChecked(true);
        repeat(c.get(), 1);
        // recreate() runs a configuration change. Title, start date, completed box and daily
        // repeat must all survive it.
        c.recreate();
        TaskEdit e = c.get();
        assertEquals("Kept", ((EditText) e.findViewById(R.id.edit_title)).getText().toString());
        // The start button shows the date as month/day/year, 12/17/26 here.
        assertTrue(((Button) e.findViewById(R.id.button_start)).getText().toString().contains("12/17/26"));
        assertTrue(((CheckBox) e.findViewById(R.id.button_completed)).isChecked());
        assertEquals(e.getString(R.string.td_rtype_daily), ((TextView) e.findViewById(R.id.rp_value)).getText());

        // a synced task keeps its link to the service
        GTask synced = App.task("Synced", null, 0);
        // The service id and position are stored by StoreGoogle. After recreate and a save with a
        // new title, both must be unchanged.
        synced.googleId = "g1";
        synced.googlePos = "00000000000000000001";
        synced.StoreGoogle();
        c = open(synced.id);
        c.recreate();
        title(c.get(), "Synced again");
        done(c.get());
        assertEquals("g1", App.load(synced.id).googleId);
        assertEquals("00000000000000000001", App.load(synced.id).googlePos);
    }

    @Test
    public void deleteHandsTheTaskToTheMainScreenWhichDeletesIt() {
        GTask p = App.task("Parent", null, 0);
        App.task("Child", p, 0);
        // Tapping the first row starts the editor for Parent, and that started intent is used to
        // build the editor.
        ToDoTreeView main = App.launch();
        App.tap(main, 0);
        Intent edit = App.nextStarted(main);
        TaskEdit e = Robolectric.buildActivity(TaskEdit.class, edit).setup().get();
        e.onOptionsItemSelected(new RoboMenuItem(R.id.edit_menu_delete_task));
        // Parent has a child, so the confirmation uses the subtask wording.
        assertEquals(e.getString(R.string.td_sure_to_delete_sub), shadowOf(App.dialog()).getMessage().toString());
        App.press(App.dialog(), AlertDialog.BUTTON_POSITIVE);
        // The editor does not delete the task itself. It returns the id under DELETE_TASK_ID.
        Intent result = shadowOf(e).getResultIntent();
        assertEquals((long) p.id, result.getLongExtra(TaskEdit.DELETE_TASK_ID, 0));

        // Passing that result to the main screen removes Parent and its child: no rows and no
        // stored tasks remain.
        App.shadow(main).receiveResult(edit, Activity.RESULT_OK, result);
        assertEquals(0, App.rows(main).size());
        assertEquals(0, tasks().size());
    }

    @Test
    public void aRepeatWithACountMovesOnUntilItEnds() {
        TaskEdit e = open(null).get();
        title(e, "Water plants");
        pickDate(e, R.id.button_start, 2026, Calendar.DECEMBER, 17);
        pickDate(e, R.id.button_due, 2026, Calendar.DECEMBER, 18);
        // Daily preset, with the end set as a number of occurrences.
        AlertDialog end = preset(e, 1);
        shadowOf(end).getView().findViewById(R.id.rep_occur_button).performClick();
        App.settle();
        AlertDialog count = App.dialog();
        EditText number = (EditText) shadowOf(count).getView().findViewById(R.id.occur_input_edit);
        // A count of 0 is refused with a toast, and the count dialog's field can then be changed
        // to 2.
        number.setText("0");
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(e.getString(R.string.td_wrong_value), ShadowToast.getTextOfLatestToast());
        number.setText("2");
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();
        // The end dialog is accepted only after the count dialog has closed.
        App.press(end, AlertDialog.BUTTON_POSITIVE);
        done(e);

        // two occurrences: the first carries the rule on, the second ends it
        for (int round = 0; round < 2; round++) {
            // Each round there is exactly one open task. Round 0 runs from the 17th to the 18th,
            // and round 1 moves a day to the 18th to 19th. Only round 0 still carries a repeat
            // rule, so completing round 1 creates nothing and two tasks remain.
            List<GTask> open = new ArrayList<GTask>();
            for (GTask t : tasks())
                if (t.completion == 0)
                    open.add(t);
            assertEquals(1, open.size());
            GTask t = open.get(0);
            assertEquals(day(2026, Calendar.DECEMBER, 17 + round), t.dateFrom);
            assertEquals(day(2026, Calendar.DECEMBER, 18 + round), t.dateTo);
            assertEquals(round == 0, t.getRepeatInfo() != null);
            e = open(t.id).get();
            ((CheckBox) e.findViewById(R.id.button_completed)).setChecked(true);
            done(e);
        }
        assertEquals(2, tasks().size());
    }

    @Test
    public void anExistingRulesEndIsShownAsItIsHeldAndKeptWhenThePresetChanges() {
        TaskEdit e = open(null).get();
        title(e, "Gym");
        pickDate(e, R.id.button_start, 2026, Calendar.DECEMBER, 17);
        AlertDialog end = preset(e, 1);
        // Daily with an end after 3 occurrences.
        shadowOf(end).getView().findViewById(R.id.rep_occur_button).performClick();
        App.settle();
        AlertDialog count = App.dialog();
        ((EditText) shadowOf(count).getView().findViewById(R.id.occur_input_edit)).setText("3");
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();
        App.press(end, AlertDialog.BUTTON_POSITIVE);
        done(e);
        long id = tasks().get(0).id;

        e = open(id).get();
        // Switching to preset 2 still shows the held count, 3, on the end button.
        end = preset(e, 2);
        assertEquals("3", ((Button) shadowOf(end).getView().findViewById(R.id.rep_occur_button)).getText().toString());
        // The end is then changed to a date, the 20th, and preset 2 is stored as the work-days
        // type.
        pickDate(shadowOf(end).getView().findViewById(R.id.rep_bydate_button), 2026, Calendar.DECEMBER, 20);
        App.press(end, AlertDialog.BUTTON_POSITIVE);
        done(e);
        assertEquals(RepeatInfo.RepeatType.rtWorkDays, App.load(id).getRepeatInfo().getRepeatType());

        e = open(id).get();
        // Going back to daily shows the held end date, and accepting it keeps the 20th.
        end = preset(e, 1);
        assertTrue(((Button) shadowOf(end).getView().findViewById(R.id.rep_bydate_button)).getText().toString().contains("12/20/26"));
        App.press(end, AlertDialog.BUTTON_POSITIVE);
        done(e);
        assertEquals(day(2026, Calendar.DECEMBER, 20), App.load(id).getRepeatInfo().getEndDate());
    }

    /** Completes the task through the editor; returns the start of the next occurrence. */
    private static Date completeAndGetNext(int preset) {
        // Creates a task starting 17 Dec 2026 with the given preset, saves it, reopens it and
        // ticks completed. It returns the start of the one task with another id, the next
        // occurrence, or null if none was made.
        TaskEdit e = open(null).get();
        title(e, "Meeting");
        pickDate(e, R.id.button_start, 2026, Calendar.DECEMBER, 17);
        repeat(e, preset);
        done(e);
        long id = tasks().get(0).id;
        e = open(id).get();
        ((CheckBox) e.findViewById(R.id.button_completed)).setChecked(true);
        done(e);
        for (GTask t : tasks())
            if (t.id != id)
                return t.dateFrom;
        return null;
    }

    @Test
    public void monthlyOnTheThirdThursdayRepeatsOnTheThirdThursday() {
        // Preset 5 is monthly by weekday. 17 Dec 2026 is the third Thursday (3, 10, 17), and
        // January 2027's Thursdays are 7, 14 and 21, so the next occurrence is the 21st.
        assertEquals(day(2027, Calendar.JANUARY, 21), completeAndGetNext(5));
    }

    @Test
    public void yearlyOnDecember17RepeatsOnDecember17() {
        // Preset 7 is yearly, so the same day and month one year later.
        assertEquals(day(2027, Calendar.DECEMBER, 17), completeAndGetNext(7));
    }
}
