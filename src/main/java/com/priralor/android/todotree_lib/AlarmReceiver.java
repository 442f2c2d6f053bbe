/*
 * Reacts to a reminder alarm by reloading the task whose id is in the "_id" extra and, if the
 * alarm still matches it, re-posting reminders through RemindersView.renotify.
 */
package com.priralor.android.todotree_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        long id = bundle.getLong("_id");
        TasksDbAdapter dbHelper = TasksDbAdapter.getInstance(context);

        Cursor tCur = dbHelper.fetchTask(id);
        if(tCur.getCount() == 1) {
            GTask t = GTask.fromCursor(dbHelper, tCur);
            Date alertTime = (Date)bundle.getSerializable("alert_time");

            // The alarm is ignored unless its alert_time still equals the task's stored alert
            // time; a stored time that is null or has changed means nothing is re-posted, and
            // neither does a task at 100.
            if(alertTime.equals(t.alertTime)) {
                if(t.completion != 100) {
                    RemindersView.renotify(context, false);
                }
            }
        }
        tCur.close();
    }
}
