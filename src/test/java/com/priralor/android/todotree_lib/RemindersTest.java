/*
 * Drives the reminder flow end to end on Robolectric. Each test starts from App.reset() with three
 * alerted tasks: two already due and one an hour ahead. It then calls RemindersView's static
 * realarm and renotify or a receiver's onReceive directly, or clicks through the screens. Results
 * are read back through the shadow AlarmManager and NotificationManager, the Intents saved in
 * their PendingIntents, and tasks reloaded from the database by alertOf. Receivers are fed those
 * saved Intents themselves, so what the app put into an alarm or a notification is exactly what it
 * later gets back.
 */
package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Two alerts are already past, one and two minutes ago, and one is an hour ahead: the tests
     * count on exactly two due reminders and exactly one alert to arm.
     */
    GTask dueFirst, dueSecond, future;
    Context ctx;

    @Before
    public void setUp() throws Exception {
        App.reset();
        ctx = App.context();
        // Read once so that all three offsets are measured from the same instant.
        long now = System.currentTimeMillis();
        dueFirst = alerted("Pay rent", now - 60000);
        dueSecond = alerted("Call mum", now - 120000);
        future = alerted("Dentist", now + 3600000);
    }

    /**
     * Creates a top-level task with App.task, puts the alert time on it and stores it with
     * StoreNoCheck before returning it.
     */
    private static GTask alerted(String title, long at) {
        GTask t = App.task(title, null, 0);
        t.alertTime = new Date(at);
        t.StoreNoCheck();
        return t;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Opens the notification as a user would: the main screen hands on to RemindersView. */
    private RemindersView openNotification() {
        RemindersView.renotify(ctx, true);
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        ToDoTreeView main = Robolectric.buildActivity(ToDoTreeView.class, open).setup().get();
        App.settle();
        Intent reminders = App.nextStarted(main);
        assertEquals(RemindersView.class.getName(), reminders.getComponent().getClassName());
        return Robolectric.buildActivity(RemindersView.class, reminders).setup().get();
    }

    /**
     * Reloads the task so the value is what was stored, not the field on the test's own object; a
     * cleared alert reads as 0.
     */
    private static long alertOf(GTask t) {
        Date alert = App.load(t.id).alertTime;
        return alert == null ? 0 : alert.getTime();
    }

    @Test
    public void aFutureAlertIsScheduledAndItsAlarmNotifiesTheDueOnes() {
        RemindersView.realarm(ctx);
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm is set on the whole minute of the alert: integer division by 60000 drops the
        // seconds, so an alert at 10:30:42.500 triggers at 10:30:00.000.
        assertEquals(future.alertTime.getTime() / 60000 * 60000, alarm.triggerAtTime);
        // The Intent saved in the alarm's PendingIntent carries, under RemindersView.ALERT_TIME,
        // the alert time it was armed for.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        // an alarm whose task's alert has changed since is stale
        future.alertTime = new Date(future.alertTime.getTime() + 60000);
        // Now the stored alert is a minute later than the one in the intent, so the receiver must
        // post nothing.
        future.StoreNoCheck();
        new AlarmReceiver().onReceive(ctx, fired);
        assertEquals(0, notifications().size());

        // Storing back exactly the time the intent carries makes the alarm current again. The
        // receiver then notifies the due tasks; the future task, still ahead, is neither named nor
        // counted.
        future.alertTime = (Date) fired.getSerializableExtra(RemindersView.ALERT_TIME);
        future.StoreNoCheck();
        new AlarmReceiver().onReceive(ctx, fired);
        assertEquals(1, notifications().size());
        // Of the two due tasks, the title names Pay rent and the text counts the other one.
        assertEquals("Reminder: Pay rent", shadowOf(notifications().get(0)).getContentTitle().toString());
        assertEquals("1 more reminder", shadowOf(notifications().get(0)).getContentText().toString());
    }

    @Test
    public void anAlertMovedInTheEditorBeforeItFiresNotifiesAtItsNewTime() {
        RemindersView.realarm(ctx);
        // The id is put as a long extra; Bundle.getLong gives its default for an extra stored as
        // another type.
        Intent i = new Intent(ctx, TaskEdit.class).putExtra(ToDoTreeView._ID, (long) future.id);
        TaskEdit e = Robolectric.buildActivity(TaskEdit.class, i).setup().get();
        e.findViewById(R.id.button_alert).performClick();
        Calendar moved = Calendar.getInstance();
        moved.setTime(future.alertTime);
        moved.add(Calendar.MINUTE, -10);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker takes only an hour and a minute, here ten minutes before the current alert.
        d.updateTime(moved.get(Calendar.HOUR_OF_DAY), moved.get(Calendar.MINUTE));
        App.press(d, TimePickerDialog.BUTTON_POSITIVE);
        e.findViewById(R.id.edit_done_button).performClick();
        App.settle();

        // Still one alarm: moving the alert replaced the armed one rather than adding a second,
        // and firing that alarm posts the notification.
        assertEquals(1, alarms().getScheduledAlarms().size());
        new AlarmReceiver().onReceive(ctx, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
        assertEquals(1, notifications().size());
    }

    @Test
    public void theOpenedNotificationListsTheDueRemindersAndDismissClearsThem() {
        // One row per due task. Dismissing clears both of their alerts to 0, leaves the future
        // alert as it was, cancels the notification and finishes the screen.
        RemindersView r = openNotification();
        assertEquals(2, ((ListView) r.findViewById(R.id.reminders_list)).getAdapter().getCount());
        r.findViewById(R.id.dismiss_button).performClick();
        assertEquals(0, alertOf(dueFirst));
        assertEquals(0, alertOf(dueSecond));
        assertEquals(future.alertTime.getTime(), alertOf(future));
        assertEquals(0, notifications().size());
        assertTrue(r.isFinishing());
    }

    @Test
    public void snoozeMovesThemToThePickedTime() {
        RemindersView r = openNotification();
        r.findViewById(R.id.snooze_button).performClick();
        Calendar picked = Calendar.getInstance();
        // Thirty minutes ago, to the minute, is a time of day already past, so the expected alert
        // is that time tomorrow. At 14:45:20 the picker gets 14:15, and the alert must be tomorrow
        // at 14:15:00.000. At 00:10, picked falls on yesterday at 23:40, and one day later is
        // today at 23:40, still the next 23:40 to come.
        picked.add(Calendar.MINUTE, -30);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE));
        App.press(d, TimePickerDialog.BUTTON_POSITIVE);
        // a time of day already past today means tomorrow
        picked.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(picked.getTimeInMillis(), alertOf(dueFirst));
        assertEquals(picked.getTimeInMillis(), alertOf(dueSecond));
        assertEquals(0, notifications().size());
        assertTrue(r.isFinishing());
    }

    @Test
    public void aRowsBoxCompletesItsTaskAndATapClearsItsAlertAndOpensTheEditor() {
        RemindersView r = openNotification();
        ListView list = (ListView) r.findViewById(R.id.reminders_list);
        View row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(R.id.tree_checkbox)).setChecked(true);
        // Checking the first row's box completes its task (completion 100) and drops it from the
        // list, leaving one row.
        assertEquals(100L, (long) App.load(dueFirst.id).completion);
        assertEquals(1, list.getAdapter().getCount());
        // the list reuses the checked row for the next reminder
        row = list.getAdapter().getView(0, row, list);
        // Binding the reused view, whose box is still checked, to the next reminder must neither
        // complete that task nor change the first.
        assertEquals(100L, (long) App.load(dueFirst.id).completion);
        assertEquals(0L, (long) App.load(dueSecond.id).completion);

        // A tap on the row clears that task's alert and starts TaskEdit with the task's id under
        // "_id".
        list.performItemClick(row, 0, 0);
        assertEquals(0, alertOf(dueSecond));
        Intent edit = App.nextStarted(r);
        assertEquals(TaskEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals((long) dueSecond.id, edit.getLongExtra("_id", 0));
    }

    @Test
    public void swipingTheNotificationAwayClearsTheAlertsItShowed() {
        RemindersView.renotify(ctx, true);
        // The delete intent is what Android sends when the notification is swiped away; its saved
        // Intent is handed straight to ClearReceiver.
        Intent swiped = shadowOf(notifications().get(0).deleteIntent).getSavedIntent();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(ctx, RemindersView.class);
        // Makes ActivityManager report RemindersView as the top activity of the only running task,
        // the case in which the receiver must also close that screen.
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        new ClearReceiver().onReceive(ctx, swiped);
        assertEquals(0, alertOf(dueFirst));
        assertEquals(0, alertOf(dueSecond));
        // Only the alerts the notification showed are cleared; the future one stays set.
        assertNotEquals(0, alertOf(future));
        // the reminders screen on top is closed too
        Intent finish = shadowOf((android.app.Application) ctx).getNextStartedActivity();
        assertTrue(finish.getBooleanExtra(RemindersView.FINISH_EXTRA, false));
    }

    @Test
    public void theBootPassRecheckesRepeatsRearmsNotifiesAndArmsTheNextMidnight() {
        // A completed task dated yesterday, with a RepeatInfo rule starting the same day, gives
        // the boot pass a repeat to recheck.
        GTask daily = App.task("Daily", null, 0);
        daily.dateFrom = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        daily.completion = 100L;
        daily.StoreNoCheck();
        RepeatInfo rule = new RepeatInfo(App.db());
        rule.setStartDate(daily.dateFrom);
        rule.setTaskId(daily.id);
        rule.Store();

        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Expected after the pass: 4 records as getRecordsCount(0, true) counts them, one
        // notification for the due tasks, and two alarms, at least one of them addressed to
        // BootReceiver.
        assertEquals(4, App.db().getRecordsCount(0, true));
        assertEquals(1, notifications().size());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        boolean midnight = false;
        // The alarms' order isn't relied on: any alarm whose saved Intent names BootReceiver
        // passes.
        for (ShadowAlarmManager.ScheduledAlarm each : scheduled)
            midnight |= BootReceiver.class.getName().equals(
                    shadowOf(each.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(midnight);
    }
}
