/*
 * Clears every reminder whose alert time is earlier than the "time" extra and saves each changed
 * task with StoreNoCheck. Then, if RemindersView is the top activity, it is started again with a
 * "finish" extra and CLEAR_TOP.
 */
package com.priralor.android.todotree_lib;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.Date;

public class ClearReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Date time = (Date)bundle.getSerializable("time");
		TasksDbAdapter dbHelper = TasksDbAdapter.getInstance(context);
		Cursor tCur = dbHelper.fetchAllReminders();
		
        tCur.moveToFirst();
        while(tCur.isAfterLast() == false) {
            GTask t = GTask.fromCursor(dbHelper, tCur);
            // The comparison is strict, so a reminder due exactly at the given time is kept.
            if(t.alertTime.before(time)) {
            	t.alertTime = null;
                t.StoreNoCheck();
            }
        	tCur.moveToNext();
		}

        tCur.close();

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the front task's top activity is checked; if any other screen is in front, nothing
        // is started.
        if(am.getRunningTasks(1).get(0).topActivity.getClassName().contentEquals(RemindersView.class.getName())) {
        	Intent i = new Intent(context, RemindersView.class);
        	i.putExtra("finish", true);
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);           
        }
	}

}
