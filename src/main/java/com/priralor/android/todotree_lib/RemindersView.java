/*
 * Shows the task reminders that are due, and keeps alarms and the status-bar notification in step
 * with the reminder table. The static realarm sets a wake-up broadcast for each reminder still in
 * the future. The static renotify rebuilds the single notification from the reminders already due,
 * or, when isEPIM holds, hands that work to a receiver in the host package. The activity takes a
 * cutoff time from the ALERT_TIME extra, lists the reminders at or before it, and lets the user
 * snooze, dismiss, edit or complete them. Each action stores the changed tasks, then calls realarm
 * and/or renotify, and loadTasks rebuilds the list.
 */
package com.priralor.android.todotree_lib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RemindersView extends Activity {

	/**
	 * Extra key under which the notification's delete intent carries the time the notification was
	 * built.
	 */
	public static final String TIME_EXTRA = "time";

	private TasksDbAdapter mDbHelper;
	private ListView listView;
	private List<GTask> tasksList;
	/**
	 * Cutoff read from the ALERT_TIME extra in onCreate; reminders at or before it are listed,
	 * while snooze and dismiss act on those strictly before it.
	 */
	public Date alertTime = null;
	/**
	 * Time picked in the snooze dialog; it is written into every snoozed task.
	 */
	private Date snoozeTime;

	/**
	 * Activity reference for the anonymous listeners, which pass it to the static realarm and
	 * renotify.
	 */
	private Context context = this;
	
    public static final String ALERT_TIME = "alert_time";
    
    public static final String FINISH_EXTRA = "finish";
    
    /**
     * Extra key telling the host receiver whether to play an alarm or only refresh.
     */
    public static final String OPERATION="operation";
    public static final String OPERATION_ALARM="operation_alarm";
    public static final String OPERATION_UPDATE="operation_update";
	
	/**
	 * Walks all reminder rows and sets one RTC_WAKEUP alarm for each row whose alert time, rounded
	 * down to the minute, is still ahead; past rows are left to renotify. Does nothing when isEPIM
	 * is true.
	 */
	public static void realarm(Context context)
	{
		if (!isEPIM(context))
		{
 		
			TasksDbAdapter mDbHelper = TasksDbAdapter.getInstance(context);
			
			Cursor tCur = mDbHelper.fetchAllReminders();
			
			tCur.moveToFirst();
			
			Date curTime = new Date();
			
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	
			while (!tCur.isAfterLast())
			{
				GTask task = GTask.fromCursor(mDbHelper, tCur);			
	    		Calendar cl = Calendar.getInstance();		
	    		cl.setTime(task.alertTime);
	    		// drop seconds and milliseconds before comparing with the current time
	    		cl.set(Calendar.MILLISECOND, 0);
	    		cl.set(Calendar.SECOND, 0);
	    		
	    		// Example: an alert at 10:15:40 is rounded to 10:15:00, so at 10:15:10 it is no
	    		// longer after now, no alarm is set, and the reminder counts as already due.
	    		if (cl.getTime().after(curTime))
	    		{	    		
		    		Intent i = new Intent(context, AlarmReceiver.class);
		            // A distinct data URI per task id keeps the pending intents apart, since they
		            // share request code 0 and intent matching ignores extras. With
		            // FLAG_UPDATE_CURRENT, a later call for the same task replaces its extras and
		            // its alarm instead of adding a second one.
		            i.setData(Uri.parse("timer:"+task.id.toString()));
		            i.putExtra("_id", task.id.longValue());
		            i.putExtra(ALERT_TIME, task.alertTime);
	
			    	PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
			    	am.set(AlarmManager.RTC_WAKEUP, cl.getTimeInMillis(), sender);
	    		}
				
				tCur.moveToNext();
			}	    	
			
	    	tCur.close();
		}		
	}
	

    /**
     * True only when running inside the package with exactly this name; reminders are then handled
     * by that package's own receiver.
     */
    public static boolean isEPIM(Context context)
    {
    	return context.getPackageName().equals("com.priralor.android.essentialpim");
    }
	
	/**
	 * Rebuilds the reminder notification; when silent is true it is updated without sound,
	 * vibration or lights.
	 */
	public static void renotify(Context context, boolean silent)
	{		
		if (isEPIM(context))
		{
			 try
			{
				 // The receiver is looked up by name, so if the class is absent the exception is
				 // swallowed and nothing is sent.
				 Class<?> remClass = Class.forName("com.priralor.android.essentialpim.ReminderReceiver");
				 Intent i = new Intent(context, remClass);
				 if (silent)
	    		    i.putExtra(OPERATION, OPERATION_UPDATE);
	    		 else
	    			i.putExtra(OPERATION, OPERATION_ALARM);
	    		
	    		context.sendBroadcast(i);
			} catch (Exception e)
			{				
			}
		} else
		{
			TasksDbAdapter dbAdapter = TasksDbAdapter.getInstance(context);
	    	
			Cursor cCur = dbAdapter.fetchAllReminders();
			
			// Starts at -1, so after the loop it counts the due reminders beyond the first: three
			// due rows leave 2, which selects the plural text.
			int moreCount = -1;
			GTask lastTask = null;
			
			cCur.moveToFirst();
			
			Date curTime = new Date();
			
			while (!cCur.isAfterLast())
			{
				Date cAlertTime = new Date();
				cAlertTime.setTime(cCur.getLong(cCur.getColumnIndexOrThrow(ALERT_TIME)));
					
		    	// Due means the alert time is not after now, so an alert exactly equal to now
		    	// counts.
		    	if (!cAlertTime.after(curTime))
		    	{
		    		if (lastTask == null)
		    		{
		    			// Keeps the first due row in cursor order as the task named in the title.
		    			lastTask = GTask.fromCursor(dbAdapter, cCur);
		    		}
		    		moreCount++;
		    	}
		    		    	
		    	cCur.moveToNext();
			}
	    	
			cCur.close();
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// All existing notifications are cleared first, so with no due reminders none remains.
			mNotificationManager.cancelAll();
			
			if (lastTask != null)
			{
				int icon = R.drawable.notif;
		        CharSequence tickerText = lastTask.title;
		        long when = System.currentTimeMillis();
	
		        Notification notification = new Notification(icon, tickerText, when);
		        if (!silent)
		        {
			        notification.defaults |= Notification.DEFAULT_SOUND;
			        notification.defaults |= Notification.DEFAULT_VIBRATE;
			        notification.defaults |= Notification.DEFAULT_LIGHTS;
		        }
	
		        CharSequence contentTitle = context.getString(R.string.td_reminder_prefix) + lastTask.title;
		        CharSequence contentText = null;
		        // Zero extra reminders leave the content text null; one uses the singular string;
		        // more are formatted into the plural string.
		        if (moreCount == 1){
		        	contentText = context.getString(R.string.td_more_reminder);
		        } else if (moreCount > 1){
		        	contentText = String.format(context.getString(R.string.td_more_reminders), moreCount);
		        }
		        
		        try
		        {
		        	Class<?> tdClass = ToDoTreeView.class;
		               
		        	Intent notificationIntent = new Intent(context, tdClass);
		        	// Tapping the notification opens the tree view with the time the notification
		        	// was built.
		        	notificationIntent.putExtra(ALERT_TIME, curTime);
		        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		        	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	
		        	// Swiping the notification away sends the same time to ClearReceiver.
		        	Intent clearIntent = new Intent(context, ClearReceiver.class);
		        	clearIntent.putExtra(TIME_EXTRA, curTime);
			    	PendingIntent clearSender = PendingIntent.getBroadcast(context, 0, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        	notification.deleteIntent = clearSender;
	       	
		        	// The id is fixed at 0, so each call replaces the one reminder notification.
		        	mNotificationManager.notify(0, notification);
		        } catch (Exception e)
				{	        	
		        	Log.e("TAG", "Class not found " + e.getMessage());
		        }		        	
			}
		}
	}

	/**
	 * Opens a time picker that defaults to one hour from now, in the device's 12- or 24-hour
	 * style; the chosen time moves the listed reminders and closes the activity.
	 */
	private void snoozeClicked()
	{
		TimePickerDialog.OnTimeSetListener tsl = new TimePickerDialog.OnTimeSetListener(){

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Calendar cl = Calendar.getInstance();
				cl.set(Calendar.SECOND, 0);
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cl.set(Calendar.MINUTE, minute);			
				// A time already past today is taken as tomorrow: at 22:30, picking 07:00 gives
				// 07:00 the next day.
				if (cl.getTime().before(new Date()))
				{
					cl.add(Calendar.DAY_OF_YEAR, 1);
				}
				
				snoozeTime = cl.getTime();
				
				Cursor tCur = mDbHelper.fetchAllReminders();
				
				startManagingCursor(tCur);
				
				tCur.moveToFirst();
				
				while (!tCur.isAfterLast())
				{
					GTask t = GTask.fromCursor(mDbHelper, tCur);
					// Only tasks strictly before alertTime are moved, and StoreNoCheck saves each
					// one.
					if (t.alertTime.before(alertTime))
					{
						t.alertTime = snoozeTime;
						t.StoreNoCheck();
					}
					tCur.moveToNext();
				}
				
				// The new time is scheduled through realarm, then renotify with sound refreshes
				// the notification from whatever is still due.
				if (snoozeTime.after(new Date()))
				{
					realarm(context);
				}
				renotify(context, false);
				finish();
			}
			
		};
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		cl.add(Calendar.HOUR_OF_DAY, 1);
		int hourOfDay = cl.get(Calendar.HOUR_OF_DAY);
		int minute = cl.get(Calendar.MINUTE);
		
		TimePickerDialog tpd = new TimePickerDialog(RemindersView.this, tsl, hourOfDay, minute, 
				DateFormat.is24HourFormat(RemindersView.this));
		tpd.show();
	}
	
	/**
	 * Inflates the screen and wires the snooze, dismiss and row-click handlers; mDbHelper and
	 * alertTime must be set before any of them runs.
	 */
	private void setLayout()
	{
		setContentView(R.layout.td_reminders_view);

		setTitle(R.string.td_tasks_reminders);
		
		listView = (ListView) findViewById(R.id.reminders_list);
				
		// The empty view is shown whenever the list has no rows.
		listView.setEmptyView(findViewById(R.id.rem_empty));
		
		Button snoozeButton = (Button) findViewById(R.id.snooze_button);
		
		snoozeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				snoozeClicked();
			}
		});

		Button dismissButton = (Button) findViewById(R.id.dismiss_button);
		
		dismissButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the alert of every task strictly before alertTime, refreshes the
				// notification silently, and closes.
				Cursor tCur = mDbHelper.fetchAllReminders();
				
				startManagingCursor(tCur);
				
				tCur.moveToFirst();
				
				while (!tCur.isAfterLast())
				{
					GTask t = GTask.fromCursor(mDbHelper, tCur);
					if (t.alertTime.before(alertTime))
					{
						t.alertTime = null;					
						t.StoreNoCheck();
					}
					tCur.moveToNext();
				}
				
				renotify(context, true);
				finish();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row's tag is the task set in getView; its alert is cleared before editing so
				// it no longer fires.
				GTask t = (GTask) v.getTag();   
				t.alertTime = null;
				t.StoreNoCheck();
				renotify(context, true);
				editTask(t);
			} 	
			
		});
		
	}

	
	/**
	 * Opens TaskEdit for the task, passing the parent when one is set; the result arrives in
	 * onActivityResult, which reloads the list.
	 */
	private void editTask(GTask t)
	{
		Intent i = new Intent(this, TaskEdit.class);
        i.putExtra("_id", t.id.longValue());        
        if (t.parentId != null)
        {
        	i.putExtra("parent_id", t.parentId);
        }
        startActivityForResult(i, 1);
		
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
    	
        loadTasks();
	}

	
	private View inflateRow()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View result = inflater.inflate(R.layout.tree_item, null);	    
	    return result;
	}
	
	/**
	 * Refills tasksList with every reminder whose alert time is at or before alertTime and
	 * installs a new adapter over it; an empty result finishes the activity.
	 */
	private void loadTasks()
	{
		tasksList.clear();
		
		Cursor tCur = mDbHelper.fetchAllReminders();
		
		startManagingCursor(tCur);
		
		tCur.moveToFirst();
		
		while (!tCur.isAfterLast())
		{
			Date cAlertTime = new Date();
			// Reads the raw millisecond column to filter rows before building a full task.
			cAlertTime.setTime(tCur.getLong(tCur.getColumnIndexOrThrow(ALERT_TIME)));
			
	    	if (!cAlertTime.after(alertTime))
	    	{		
				GTask newTask = GTask.fromCursor(mDbHelper, tCur);		
				tasksList.add(newTask);
	    	}
			
			tCur.moveToNext();
		}
		
		if (tasksList.size() == 0)
		{
			this.finish();
		}
		
		// A fresh adapter is built on each call; the observer methods are empty, so list changes
		// appear only through this replacement.
		ListAdapter adapter = new ListAdapter()
		{		

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View result = convertView;
				
				if (result == null)
					result = inflateRow();
				
				View padding = result.findViewById(R.id.item_padding);
				
				padding.setVisibility(View.VISIBLE);
				
				GTask t = tasksList.get(position);
				
				TextView descr = (TextView) result.findViewById(R.id.tree_item_description);
				
				descr.setText(t.title);
				
				CheckBox cb = (CheckBox) result.findViewById(R.id.tree_checkbox);
				
				// A task counts as done only at completion 100. A reused row's old listener is
				// removed first, so binding the new task does not change the previous one.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(t.completion.longValue() == 100);
				cb.setTag(t);								
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The task comes from the checkbox tag, so the change reaches the task
						// bound to this row now.
						GTask t = (GTask) buttonView.getTag();
						if (isChecked)
						{
							t.completion = new Long(100l);
						} else
						{
							t.completion = new Long(0l);
						}
						
						t.updated = new Date();
						t.Store();
						// Completing a task lets RepeatInfo reschedule repeating tasks before
						// realarm sets their alarms.
						if (t.completion.longValue() == 100l)
						{
							RepeatInfo.recheckRepeats(context);						
							realarm(context);
						}
						// The list is rebuilt after storing, and the activity closes once nothing
						// is left.
						loadTasks();
						renotify(context, true);
						if (tasksList.size() == 0)
						{
							finish();
						}	
					}
				});
				
				
				result.setTag(t);				
				
				ImageView prImageView = (ImageView) result.findViewById(R.id.tree_item_pr_image);				
				// Positive priority shows the high icon, negative the low icon, and zero none.
				if (t.priority > 0){
					prImageView.setImageResource(R.drawable.high);
				} else if (t.priority < 0){
					prImageView.setImageResource(R.drawable.low);
				} else {
					prImageView.setImageDrawable(null);
				}
				
				
				ImageView rpImageView = (ImageView) result.findViewById(R.id.tree_item_repeat_image);
				// Any repeat-info row for the task shows the repeat icon; the cursor is closed
				// even if counting fails.
				Cursor rpCur = mDbHelper.fetchRepeatInfo(t.id);
				try
				{
					if (rpCur.getCount() > 0){
						rpImageView.setVisibility(View.VISIBLE);
					} else {
						rpImageView.setVisibility(View.GONE);		
					}
				} finally {
					rpCur.close();
				}

				// Dates falling today, tomorrow or yesterday get a word; other dates use the
				// device date format.
				Calendar today = Calendar.getInstance();
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.add(Calendar.DAY_OF_YEAR, 1);
				
				Calendar yesterday = Calendar.getInstance();
				yesterday.add(Calendar.DAY_OF_YEAR, -1);
				
				java.text.DateFormat dFormat = DateFormat.getDateFormat(context); 
				String startS;
				if (t.dateFrom == null){
					startS = null;
				} else {
					if (ToDoTreeView.sameDate(t.dateFrom, today.getTime())){
						startS = getString(R.string.td_today);
					} else if (ToDoTreeView.sameDate(t.dateFrom, tomorrow.getTime())){
						startS = getString(R.string.td_tomorrow);
					} else if (ToDoTreeView.sameDate(t.dateFrom, yesterday.getTime())){
						startS = getString(R.string.td_yesterday);
					} else {
						startS = dFormat.format(t.dateFrom);
					}
				}
				String dueS;
				if (t.dateTo == null){
					dueS = null;
				} else {
					if (ToDoTreeView.sameDate(t.dateTo, today.getTime())){
						dueS = getString(R.string.td_today);
					} else if (ToDoTreeView.sameDate(t.dateTo, tomorrow.getTime())){
						dueS = getString(R.string.td_tomorrow);
					} else if (ToDoTreeView.sameDate(t.dateTo, yesterday.getTime())){
						dueS = getString(R.string.td_yesterday);
					} else {
						dueS = dFormat.format(t.dateTo);
					}
				}
				String dateS = "";
				// Both dates give "start - due"; a single date uses its own format string; no
				// dates leave an empty string.
				if (startS != null && dueS != null){
					dateS = String.format("%s - %s", startS, dueS);
				} else if (startS != null){
					dateS = String.format(getString(R.string.td_format_start), startS);
				} else if (dueS != null){
					dateS = String.format(getString(R.string.td_format_due), dueS);
				}				

				LinearLayout detailsView = (LinearLayout) result.findViewById(R.id.tree_item_details);
				// The details area shows when either dates or notes exist; visibility is set only
				// when it changes.
				if ((dateS.length() > 0) || (t.notes != null && t.notes.length() > 0)){
					if (detailsView.getVisibility() != View.VISIBLE)
						detailsView.setVisibility(View.VISIBLE);
				} else {
					if (detailsView.getVisibility() != View.GONE)
						detailsView.setVisibility(View.GONE);
				}

				TextView datesView = (TextView) result.findViewById(R.id.tree_item_dates);
				if (dateS.length() > 0){
					if (datesView.getVisibility() != View.VISIBLE)
						datesView.setVisibility(View.VISIBLE);
					datesView.setText(dateS);
				} else {
					if (datesView.getVisibility() != View.GONE)
						datesView.setVisibility(View.GONE);
				}

				TextView notesView = (TextView) result.findViewById(R.id.tree_item_notes);
				if (t.notes != null && t.notes.length() > 0){
					if (notesView.getVisibility() != View.VISIBLE)
						notesView.setVisibility(View.VISIBLE);
					notesView.setText(t.notes);
				} else {
					if (notesView.getVisibility() != View.GONE)
						notesView.setVisibility(View.GONE);
				}

				return result;
			}

			@Override
			public boolean areAllItemsEnabled() {				
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public int getCount() {
				return tasksList.size();
			}

			@Override
			public Object getItem(int position) {
				return tasksList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return tasksList.get(position).id;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {

				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isEmpty() {
				return tasksList.size() == 0;
			}
		};
		
		listView.setAdapter(adapter);		
	}
	
	/**
	 * A true FINISH_EXTRA closes the activity before the database or layout is touched. Otherwise
	 * alertTime is read from the extras, the layout is wired, the up button is enabled on newer
	 * platforms, and the list is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	    Toast.makeText(this, R.string.td_created_toast, Toast.LENGTH_SHORT).show();
	    
	    // RESULT_OK is set up front, so a caller waiting on a result gets it however the activity
	    // ends.
	    setResult(RESULT_OK);
	    
        Intent i = getIntent();
        
        Bundle extra = i.getExtras();
        
        if (extra != null){
        	boolean finish = extra.getBoolean(FINISH_EXTRA);
        	if (finish){
        		finish();
        		return;
        	}
        }
	    
		mDbHelper = TasksDbAdapter.getInstance(this); 
		
		tasksList = new ArrayList<GTask>();
		
    	Bundle extras = getIntent().getExtras();
         
    	if (extras != null) {
    		alertTime = (Date)extras.getSerializable(ALERT_TIME);
    	}
        
		setLayout();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
        	ActionBar ab = getActionBar();
        	if (ab != null){
        		ab.setDisplayHomeAsUpEnabled(true);
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            		ab.setIcon(R.drawable.todo);
            	}
        	}
		}
		
        loadTasks();
	}

	/**
	 * A new intent to the running instance is used only to close it on FINISH_EXTRA; other extras,
	 * including a new alert time, are not read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        
        if (extra != null){
        	boolean finish = extra.getBoolean(FINISH_EXTRA);
        	if (finish){
        		finish();
        		return;
        	}
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
    	// The action bar's up button just closes the screen.
    	if (item.getItemId() == android.R.id.home){
			finish();
			result = true;
    	} else {
    		result = super.onOptionsItemSelected(item);
    	}
		return result;
	}

}
