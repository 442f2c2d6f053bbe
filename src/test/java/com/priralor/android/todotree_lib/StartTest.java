/*
 * Checks what a first start shows after App.reset(): one tab named Default list, the No tasks
 * text, the notice and sync offer dialogs, and an alarm to BootReceiver at the next midnight. A
 * second launch, after every dialog is dismissed, must show the notice again but not the offer.
 */
package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    /**
     * Collects the messages of the dialogs still showing, since getShownDialogs keeps dismissed
     * ones too. Each showing dialog is cast to AlertDialog, so any other kind fails the test.
     */
    private static List<String> shownMessages() {
        List<String> result = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                result.add(shadowOf((AlertDialog) d).getMessage().toString());
        return result;
    }

    @Test
    public void firstStartShowsTheDefaultListTheNoticeAndTheSyncOfferOnce() {
        ToDoTreeView a = App.launchFresh().get();
        assertEquals(1, a.getTabHost().getTabWidget().getTabCount());
        assertEquals("Default list", ((TextView) a.getTabHost().getTabWidget().getChildTabViewAt(0)
                .findViewById(android.R.id.title)).getText().toString().trim());
        assertEquals("No tasks", ((TextView) a.getTabHost().getCurrentView().findViewById(R.id.empty_tree)).getText());
        String notice = a.getString(R.string.td_last_message);
        String offer = a.getString(R.string.td_first_start_message);
        assertTrue(shownMessages().contains(notice));
        assertTrue(shownMessages().contains(offer));

        // the boot pass armed the next midnight
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(BootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar midnight = Calendar.getInstance();
        // The start of tomorrow in the default time zone: run at 15:20 on 31 January, it is
        // 00:00:00.000 on 1 February, with add rolling over the month.
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), alarm.triggerAtTime);

        // Dismissed here so that isShowing tells the second launch's dialogs from the first's.
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        App.launchFresh();
        assertTrue(shownMessages().contains(notice));
        assertFalse(shownMessages().contains(offer));
    }
}
