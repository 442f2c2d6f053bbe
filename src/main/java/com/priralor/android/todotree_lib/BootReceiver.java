/*
 * Runs daily upkeep each time its broadcast arrives: it rechecks repeating tasks, re-arms reminder
 * alarms and re-posts notifications. It then calls setNextBoot so that this same receiver fires
 * again at the next local midnight.
 */
package com.priralor.android.todotree_lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
	public static void setNextBoot(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, BootReceiver.class);
        i.setData(Uri.parse("timer:boot"));
        // FLAG_ONE_SHOT lets the PendingIntent fire once, and each run builds a fresh one for the
        // next day.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
        // We want the alarm to go off at the next midnight.
        Calendar cl = Calendar.getInstance();
        cl.set(Calendar.HOUR_OF_DAY, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MILLISECOND, 0);
        // Clearing the time fields rounds down to today's midnight, and adding one day moves it
        // forward, so a call at 15:30 on the 10th yields 00:00 on the 11th.
        cl.add(Calendar.DAY_OF_YEAR, 1);

        am.set(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), sender);
	}                            

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("BOOT", "RECEIVED");
		RepeatInfo.recheckRepeats(context);
		RemindersView.realarm(context);
		RemindersView.renotify(context, true);
		setNextBoot(context);
	}
}
