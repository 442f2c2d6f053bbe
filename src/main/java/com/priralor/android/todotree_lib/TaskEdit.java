/*
 * Edits one task on an Android screen: title, parent, start and due dates, priority, completion,
 * repeat rule, alert and notes. A first start loads the form through populateFields; after
 * recreation onCreate reads only the row id, and onRestoreInstanceState rebuilds the rest from the
 * bundle. Picker dialogs write member fields and refresh their labels, and edits set the shared
 * changed flag that saveTask checks. Saving builds a GTask, replaces the repeat rule row,
 * refreshes reminders and returns RESULT_OK. An alert whose milliseconds equal 500 is bound to the
 * due date and follows it in alertFieldUpdate.
 */
package com.priralor.android.todotree_lib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TaskEdit extends Activity{

    /**
     * Result extra key holding the row id the caller should delete; it is set only by the delete
     * confirmation in onOptionsItemSelected, together with RESULT_OK.
     */
    public static final String DELETE_TASK_ID = "delete_task_id";
    /**
     * Bundle key for the serialized repeat rule, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    public static final String REPEAT_INFO = "repeat_info";
    /**
     * Bundle key for initCompletion, the completion loaded from the database, kept across
     * recreation so saveTask can still compare against it.
     */
    public static final String INIT_COMPLETION = "init_completion";

    /**
     * Shared adapter from TasksDbAdapter.getInstance; it is also handed to every RepeatInfo and
     * GTask built here.
     */
    private TasksDbAdapter mDbHelper;
    private EditText mTitleText;
    /**
     * Row id of the edited task, or null while the task is new; saveTask sets it from the stored
     * GTask, so a second save in the same session updates the same row.
     */
    private Long mRowId;
    /**
     * Parent task row id, or null for a top-level task; a 0 from the intent or from the parent
     * picker result is turned into null.
     */
    private Long mParentId;
    private Button mParentButton;
    private Button mStartButton;
    /**
     * Dates picked here are set to local midnight; startDatePressed and dueDatePressed refuse a
     * start later than the due date.
     */
    private Date mStartDate;
    private Button mDueButton;
    private Date mDueDate;
    private LinearLayout mPriorButton;
    private ImageView mPriorImage;
    private TextView mPriorValue;
    /**
     * -1 low, 0 medium, 1 high, as produced by priorityPressed's which - 1; the labels and icons
     * treat any positive value as high and any negative value as low.
     */
    private int mPriority = 0;
    private CheckBox mCompletedBtn;
    private LinearLayout mRepeatButton;
    private TextView mRepeatValue;
    /**
     * Current repeat rule, or null for no repetition; it is replaced only when the end dialog's
     * Set button is pressed, or cleared when None is chosen.
     */
    private RepeatInfo mRepeatInfo;
    private LinearLayout mAlertButton;
    private TextView mAlertDate;
    private Button mAlertTimeButton;
    /**
     * Alert moment, or null when off. A millisecond field of 500 marks an alert that follows the
     * due date; custom alerts carry 0 there.
     */
    private Date mAlertTime;
    private EditText mNotesText;
    /**
     * List the task belongs to, taken from its row or, for a new task, from the current_list_id
     * preference; null when there is none.
     */
    private Long curListId = null;

    /**
     * Completion as loaded from the row, where 100 means done; saveTask compares it with the check
     * box to choose the store path. It stays null for a new task.
     */
    private Long initCompletion;
    /**
     * Title text as last read in saveTask, possibly replaced there by the placeholder for a blank
     * title.
     */
    private String mTitle;
    /**
     * Sync fields read from the task row and passed back unchanged through the GTask on save.
     */
    private String mGoogleId;
    private String mGooglePos;

    /**
     * Activity reference for use inside anonymous listeners, where this names the listener
     * instead.
     */
    private final Context context = this;

    /**
     * True until the first user interaction; onUserInteraction uses it to size the notes field
     * once on older platforms.
     */
    private boolean justCreated = true;

    // Shows choice dialog items with a smaller text size
    private final DialogInterface.OnShowListener oslForChoice = new DialogInterface.OnShowListener() {
        // Runs as each choice dialog appears: the list's adapter is swapped for a wrapper that
        // forwards every call to the original and only shrinks each row's text to 9 points. The
        // cast in getView needs every row view to be a TextView.
        public void onShow(DialogInterface alert) {
            final ListView listView = ((AlertDialog)alert).getListView();
            final ListAdapter originalAdapter = listView.getAdapter();
            listView.setAdapter(new ListAdapter() {

                @Override
                public int getCount() {
                    return originalAdapter.getCount();
                }

                @Override
                public Object getItem(int id) {
                    return originalAdapter.getItem(id);
                }

                @Override
                public long getItemId(int id) {
                    return originalAdapter.getItemId(id);
                }

                @Override
                public int getItemViewType(int id) {
                    return originalAdapter.getItemViewType(id);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are still built and recycled by the original adapter; the size is
                    // applied after each call, so a recycled row gets it again.
                    View view = originalAdapter.getView(position, convertView, parent);
                    ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
                    return view;
                }

                @Override
                public int getViewTypeCount() {
                    return originalAdapter.getViewTypeCount();
                }

                @Override
                public boolean hasStableIds() {
                    return originalAdapter.hasStableIds();
                }

                @Override
                public boolean isEmpty() {
                    return originalAdapter.isEmpty();
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer) {
                    originalAdapter.registerDataSetObserver(observer);
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {
                    originalAdapter.unregisterDataSetObserver(observer);
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return originalAdapter.areAllItemsEnabled();
                }

                @Override
                public boolean isEnabled(int position) {
                    return originalAdapter.isEnabled(position);
                }
            });
        }
    };

// ---------------- standard overrides --------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the layout and listeners, then loads data from the intent only on a first start.
        // When a saved bundle exists, only the row id is read here; the remaining fields come back
        // in onRestoreInstanceState, which the platform calls after onCreate.
        super.onCreate(savedInstanceState);
        mDbHelper = TasksDbAdapter.getInstance(this);

        this.setContentView(R.layout.td_task_edit);

        // The action bar exists only from Honeycomb on; its up arrow is routed through
        // onOptionsItemSelected to onBackPressed, which saves.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = getActionBar();
            if (ab!=null) {
                ab.setDisplayHomeAsUpEnabled(true);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ab.setIcon(R.drawable.todo);
                }
            }
        }

        mTitleText = (EditText) findViewById(R.id.edit_title);
        // Any keystroke in the title marks the editor dirty, so saveTask will write an existing
        // task.
        mTitleText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mParentButton = (Button) findViewById(R.id.button_parent);
        mParentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                parentPressed();
            }
        });

        mStartButton = (Button) findViewById(R.id.button_start);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startDatePressed();
            }
        });

        mDueButton = (Button) findViewById(R.id.button_due);
        mDueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dueDatePressed();
            }
        });

        mPriorButton = (LinearLayout) findViewById(R.id.pr_layout);
        mPriorImage = (ImageView) findViewById(R.id.pr_image);
        mPriorValue = (TextView) findViewById(R.id.pr_value);
        // The focus handlers here and below depend on the row layout: the title is child 0, and a
        // nested LinearLayout holds the value as its child 1. A focused row turns both texts
        // black; an unfocused row goes back to the dark theme's primary and secondary text colors.
        mPriorButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LinearLayout ll = (LinearLayout)v;
                TextView title = (TextView)ll.getChildAt(0);
                LinearLayout vl = (LinearLayout)ll.getChildAt(1);
                TextView value = (TextView)vl.getChildAt(1);
                if(hasFocus){
                    title.setTextColor(Color.rgb(0,0,0));
                    value.setTextColor(Color.rgb(0,0,0));
                }
                else{
                    title.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    value.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
                }
            }
        });
        mPriorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                priorityPressed();
            }
        });

        // Toggling completion also marks the editor dirty; the completion value itself is read
        // from the check box only at save time.
        mCompletedBtn = (CheckBox) findViewById(R.id.button_completed);
        mCompletedBtn.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
            }
        });

        mRepeatButton = (LinearLayout) findViewById(R.id.rp_layout);
        mRepeatValue = (TextView) findViewById(R.id.rp_value);

        mRepeatButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LinearLayout ll = (LinearLayout)v;
                TextView title = (TextView)ll.getChildAt(0);
                LinearLayout vl = (LinearLayout)ll.getChildAt(1);
                TextView value = (TextView)vl.getChildAt(1);
                if(hasFocus){
                    title.setTextColor(Color.rgb(0,0,0));
                    value.setTextColor(Color.rgb(0,0,0));
                }
                else{
                    title.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    value.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
                }
            }
        });
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                repeatPressed();
            }
        });

        mAlertButton = (LinearLayout) findViewById(R.id.alert_layout);
        mAlertDate = (TextView) findViewById(R.id.alert_date);
        mAlertTimeButton = (Button) findViewById(R.id.button_alert);

        // The alert row is nested differently: child 0 is a LinearLayout holding both the title
        // and the date text.
        mAlertButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                LinearLayout ll = (LinearLayout)v;
                LinearLayout cl = (LinearLayout)ll.getChildAt(0);
                TextView title = (TextView)cl.getChildAt(0);
                TextView value = (TextView)cl.getChildAt(1);
                if(hasFocus){
                    title.setTextColor(Color.rgb(0,0,0));
                    value.setTextColor(Color.rgb(0,0,0));
                }
                else{
                    title.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    value.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
                }
            }
        });
        // Tapping the row opens the off, due date or custom choice; the separate time button edits
        // only the hour and minute of an alert that is already set.
        mAlertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertTimePressed();
            }
        });

        mAlertTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                timeButtonPressed();
            }
        });

        mNotesText = (EditText) findViewById(R.id.edit_notes);
        // Notes edits mark the editor dirty as well.
        mNotesText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before Ice Cream Sandwich the field's height is set by hand to its current line
                // count, never below one line, so it grows and shrinks with the text.
                if(VERSION.SDK_INT<VERSION_CODES.ICE_CREAM_SANDWICH){
                    int lineCount = 1;
                    if(mNotesText.getLineCount()>1){
                        lineCount = mNotesText.getLineCount();
                    }
                    mNotesText.setLines(lineCount);
                }
            }
        });

        justCreated = true;

        Button confirmButton = (Button) findViewById(R.id.edit_done_button);

        // A null bundle means a first start. The ids come from the intent extras, and getLong
        // returns 0 for a missing key, so 0 stands for no task or no parent.
        if(savedInstanceState==null){

            Bundle extras = getIntent().getExtras();
            if(extras!=null){
                mRowId = extras.getLong("_id");
                mParentId = extras.getLong("parent_id");
                if(mRowId==0) mRowId = null;
                if(mParentId==0) mParentId = null;
            }
            else{
                mRowId = null;
                mParentId = null;
            }
            // Fills every field from the database for an existing task, or sets defaults for a new
            // one.
            populateFields();
        }
        else mRowId = (Long) savedInstanceState.getSerializable("_id");

        // A new task opens with the keyboard showing so the title can be typed at once.
        if(mRowId == null){
            this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setTitle(R.string.td_add_task);
        }
        else{
            setTitle(R.string.td_edit_task);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Done saves and closes, the same path as back.
                saveTask(true);
            }

        });

        Button revertButton = (Button) findViewById(R.id.edit_revert_button);

        revertButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Revert finishes without writing anything, whatever was edited.
                setResult(RESULT_CANCELED);
                finish();
            }

        });
    }

    /**
     * Runs on each interaction, but the notes resize happens only on the first interaction after
     * creation and only before Ice Cream Sandwich; after that, justCreated stays false.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if(justCreated && VERSION.SDK_INT<VERSION_CODES.ICE_CREAM_SANDWICH){
            int lineCount = 1;
            if(mNotesText.getLineCount()>1){
                lineCount = mNotesText.getLineCount();
            }
            mNotesText.setLines(lineCount);
        }
        justCreated = false;
    }

    @Override
    protected void onStop() {
        // Leaving the screen switches the window to keep the keyboard hidden, overriding the
        // visible mode set for new tasks in onCreate.
        this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onStop();
    }

    /**
     * Brings mAlertTime and the alert row into line with the due date. A due-date-bound alert
     * takes the due date's year, month and day and keeps its own hour and minute. If there is no
     * due date, the alert is cleared and the method calls itself once to show the off state.
     * Example: an alert at 09:30.500 on the 3rd, with the due date moved to the 8th, becomes 09:30
     * on the 8th and stays marked.
     */
    void alertFieldUpdate(){
        if(mAlertTime!=null){
            Calendar cl = Calendar.getInstance();
            cl.setTime(mAlertTime);
            // 500 ms marks an alert bound to the due date
            if(cl.get(Calendar.MILLISECOND)==500){
                if(mDueDate==null){
                    mAlertTime = null;
                    alertFieldUpdate();
                    return;
                }
                else{
                    Calendar dcl = Calendar.getInstance();
                    dcl.setTime(mDueDate);

                    cl.set(Calendar.YEAR,dcl.get(Calendar.YEAR));
                    cl.set(Calendar.MONTH,dcl.get(Calendar.MONTH));
                    cl.set(Calendar.DAY_OF_MONTH,dcl.get(Calendar.DAY_OF_MONTH));
                    cl.set(Calendar.SECOND,0);
                    mAlertTime = cl.getTime();
                    mAlertDate.setText(R.string.td_on_due_date);
                }
            }
            else{
                // Custom alerts show their own date; the E pattern puts the short weekday name
                // before the locale date.
                java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
                mAlertDate.setText(android.text.format.DateFormat.format("E ", mAlertTime) + dFormat.format(mAlertTime));
            }
            // Both branches end here: the time button shows the alert's time in the user's 12 or
            // 24 hour format and is made visible.
            java.text.DateFormat dFormat = android.text.format.DateFormat.getTimeFormat(context);
            mAlertTimeButton.setText(dFormat.format(mAlertTime));
            mAlertTimeButton.setVisibility(View.VISIBLE);
        }
        else{
            // With the alert off, the row reads off and the time button is hidden.
            mAlertDate.setText(R.string.td_off);
            mAlertTimeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds every field and label from the bundle written by onSaveInstanceState; keys that
     * were left out come back as null. The setText calls here run the text watchers, so changed
     * ends up set after a restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState!=null){

            mRowId = (Long) savedInstanceState.getSerializable("_id");
            mGoogleId = savedInstanceState.getString("google_id");
            mGooglePos = savedInstanceState.getString("google_pos");
            mParentId = (Long) savedInstanceState.getSerializable("parent_id");
            // The parent title is not stored in the bundle; it is read again from the database by
            // id.
            if(mParentId!=null){
                Cursor parentTask = mDbHelper.fetchTask(mParentId);
                startManagingCursor(parentTask);
                mParentButton.setText(parentTask.getString(parentTask.getColumnIndexOrThrow("title")));
            }
            mTitleText.setText(savedInstanceState.getString("title"));
            mStartDate = (Date) savedInstanceState.getSerializable("date_from");
            if(mStartDate!=null){
                java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
                mStartButton.setText(android.text.format.DateFormat.format("E ", mStartDate) + dFormat.format(mStartDate));
            }
            else mStartButton.setText(R.string.td_none);

            mDueDate = (Date) savedInstanceState.getSerializable("date_to");

            if(mDueDate!=null){
                java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
                mDueButton.setText(android.text.format.DateFormat.format("E ", mDueDate) + dFormat.format(mDueDate));
            }
            else mDueButton.setText(R.string.td_none);

            // Uses the same three-way mapping as priorityPressed: positive is high, negative is
            // low, and zero is medium with no icon.
            mPriority = savedInstanceState.getInt("priority");
            if(mPriority>0){
                mPriorValue.setText(R.string.td_pr_high);
                mPriorImage.setImageResource(R.drawable.high);
            }
            else if(mPriority<0){
                mPriorValue.setText(R.string.td_pr_low);
                mPriorImage.setImageResource(R.drawable.low);
            }
            else{
                mPriorValue.setText(R.string.td_pr_medium);
                mPriorImage.setImageDrawable(null);
            }

            // The bundle stores 100 or 0, and only 100 checks the box.
            mCompletedBtn.setChecked(savedInstanceState.getLong("completion")==100);
            initCompletion = (Long) savedInstanceState.getSerializable(INIT_COMPLETION);

            // The rule comes back by deserialization and gets the database adapter set again
            // before use. updateRepInfoField then shows it and may also fill an empty start date
            // from it.
            mRepeatInfo = (RepeatInfo) savedInstanceState.getSerializable(REPEAT_INFO);
            if(mRepeatInfo!=null){
                mRepeatInfo.dbAdapter = mDbHelper;
            }
            updateRepInfoField();

            // The alert is restored after the due date so alertFieldUpdate can rebind a due-date
            // alert.
            mAlertTime = (Date) savedInstanceState.getSerializable("alert_time");

            alertFieldUpdate();

            mNotesText.setText(savedInstanceState.getString("notes"));

            // The list id comes from the shared preference that populateFields wrote, not from the
            // bundle; -1 means no list.
            long lid = getSharedPreferences("OPTIONS", Context.MODE_PRIVATE).getLong("current_list_id", -1);
            if(lid<0){
                curListId = null;
            }
            else{
                curListId = new Long(lid);
            }
        }
    }

    /**
     * Back goes through saveTask, which writes the task or, when there is nothing to write,
     * finishes with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        saveTask(true);
    }

// ---------------- main logic ----------------------------------------

    boolean changed = false;

    /**
     * Opens a date picker for the start date. The picker starts on the current start date, or else
     * today; if today lies after the due date, it starts on the due date instead. Example: with
     * the due date on the 10th, today the 15th and no start set, it opens on the 10th.
     */
    private void startDatePressed(){

        OnDateSetListener dsl = new OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                changed = true;
                Calendar cl = Calendar.getInstance();
                // The pick is set to local midnight so comparisons with the due date ignore the
                // time of day.
                cl.set(Calendar.YEAR, year);
                cl.set(Calendar.MONTH, monthOfYear);
                cl.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cl.set(Calendar.HOUR_OF_DAY, 0);
                cl.set(Calendar.MINUTE, 0);
                cl.set(Calendar.SECOND, 0);
                cl.set(Calendar.MILLISECOND, 0);
                // A start after the due date is refused with a toast; changed has already been set
                // above, but no date changes.
                if(mDueDate!=null&&cl.getTime().after(mDueDate)){
                    showLongToast(getString(R.string.td_err_start_after_due));
                }
                else{
                    mStartDate = cl.getTime();

                    java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);

                    mStartButton.setText(android.text.format.DateFormat.format("E ", mStartDate) + dFormat.format(mStartDate));
                }
            }
        };

        // The neutral None button clears the start date and leaves the due date and alert alone.
        DialogInterface.OnClickListener nonecl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changed = true;
                mStartDate = null;
                mStartButton.setText(R.string.td_none);
            }
        };

        Calendar cl = Calendar.getInstance();
        if(mStartDate!=null){
            cl.setTime(mStartDate);
        }
        else if(mDueDate!=null && cl.getTime().after(mDueDate)){
            cl.setTime(mDueDate);
        }

        int year = cl.get(Calendar.YEAR);
        int monthOfYear = cl.get(Calendar.MONTH);
        int dayOfMonth = cl.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this, dsl, year, monthOfYear, dayOfMonth);
        dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.td_none), nonecl);
        dpd.show();
    }

    /**
     * Mirrors startDatePressed for the due date: picks are set to midnight, a due date before the
     * start is refused, and the picker opens on the due date, or else today, or on the start date
     * if today is before it.
     */
    private void dueDatePressed(){

        OnDateSetListener dsl = new OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                changed = true;
                Calendar cl = Calendar.getInstance();
                cl.set(Calendar.YEAR, year);
                cl.set(Calendar.MONTH, monthOfYear);
                cl.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cl.set(Calendar.HOUR_OF_DAY, 0);
                cl.set(Calendar.MINUTE, 0);
                cl.set(Calendar.SECOND, 0);
                cl.set(Calendar.MILLISECOND, 0);
                // Equal dates pass, since only a strictly earlier due date is refused.
                if(mStartDate!=null&&cl.getTime().before(mStartDate)){
                    showLongToast(getString(R.string.td_err_due_before_start));
                }
                else{
                    mDueDate = cl.getTime();
                    java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
                    mDueButton.setText(android.text.format.DateFormat.format("E ", mDueDate) + dFormat.format(mDueDate));
                    // A due-date-bound alert moves to the new date through alertFieldUpdate.
                    alertFieldUpdate();
                }
            }
        };

        DialogInterface.OnClickListener nonecl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changed = true;
                mDueDate = null;
                mDueButton.setText(R.string.td_none);
                // Clearing the due date also turns off an alert bound to it.
                alertFieldUpdate();
            }
        };

        Calendar cl = Calendar.getInstance();
        if(mDueDate!=null){
            cl.setTime(mDueDate);
        }
        else if(mStartDate!=null && cl.getTime().before(mStartDate)){
            cl.setTime(mStartDate);
        }

        int year = cl.get(Calendar.YEAR);
        int monthOfYear = cl.get(Calendar.MONTH);
        int dayOfMonth = cl.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this, dsl, year, monthOfYear, dayOfMonth);
        dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.td_none), nonecl);
        dpd.show();
    }

    /**
     * Edits only the hour and minute of mAlertTime; the year, month, day and the millisecond
     * marker are kept, so a due-date alert stays bound. Called from the time button, which
     * alertFieldUpdate hides while mAlertTime is null.
     */
    private void timeButtonPressed(){
        OnTimeSetListener tsl = new OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                changed = true;
                Calendar cl = Calendar.getInstance();
                cl.setTime(mAlertTime); 
                cl.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cl.set(Calendar.MINUTE, minute);
                cl.set(Calendar.SECOND, 0);
                mAlertTime = cl.getTime();
                java.text.DateFormat dFormat = android.text.format.DateFormat.getTimeFormat(context);
                mAlertTimeButton.setText(dFormat.format(mAlertTime));
            }
        };

        Calendar cl = Calendar.getInstance();
        cl.setTime(mAlertTime);

        int hourOfDay = cl.get(Calendar.HOUR_OF_DAY);
        int minute = cl.get(Calendar.MINUTE);

        // The picker follows the device's 24-hour setting.
        TimePickerDialog tpd = new TimePickerDialog(this, tsl, hourOfDay, minute, android.text.format.DateFormat.is24HourFormat(this));
        tpd.show();
    }

    /**
     * Offers Off, On due date and Customize, and drops On due date when there is no due date. On
     * due date stamps the alert with the due date, the time of the current alert or of now, and
     * 500 milliseconds. Customize asks for a date and keeps the time of day.
     */
    private void alertTimePressed(){

        final CharSequence[] items2 = new CharSequence[]{getString(R.string.td_off), getString(R.string.td_customize)};
        final CharSequence[] items3 = new CharSequence[]{getString(R.string.td_off), getString(R.string.td_on_due_date), getString(R.string.td_customize)};

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(R.string.td_alert_label);

        DialogInterface.OnClickListener cll = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog ad = (AlertDialog)dialog;
                // without a due date the "on due date" item is absent
                if(ad.getListView().getCount()==2&&which==1){
                    // Example: with two items, tapping Customize gives which 1, which is shifted
                    // to 2 so the branches below keep the three-item numbering.
                    which++;
                }
                
                // Off clears the alert.
                if(which==0){
                    mAlertTime = null;
                    changed = true;
                    alertFieldUpdate();
                }
                else if(which==1){
                    // The hour and minute come from the existing alert if there is one, otherwise
                    // from the current time. mDueDate is non-null here because this item is listed
                    // only when a due date exists.
                    Calendar cl_time = Calendar.getInstance();
                    if(mAlertTime==null){             
                        cl_time.setTime(new Date());
                    }
                    else{
                        cl_time.setTime(mAlertTime);
                    }
                    Calendar cl_date = Calendar.getInstance();
                    cl_date.setTime(mDueDate);
                    cl_date.set(Calendar.HOUR_OF_DAY, cl_time.get(Calendar.HOUR_OF_DAY));
                    cl_date.set(Calendar.MINUTE, cl_time.get(Calendar.MINUTE));
                    cl_date.set(Calendar.SECOND, 0);
                    cl_date.set(Calendar.MILLISECOND, 500);
                    mAlertTime = cl_date.getTime();
                    changed = true;
                    alertFieldUpdate();                        
                }
                else{

                    // Customize: the chosen day replaces the alert's date, the time of day stays,
                    // and milliseconds of 0 mark it as a free alert no longer bound to the due
                    // date.
                    OnDateSetListener dsl = new OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar cl = Calendar.getInstance();
                            if(mAlertTime==null){             
                                cl.setTime(new Date());
                            }
                            else{
                                cl.setTime(mAlertTime);
                            }
                            cl.set(Calendar.YEAR, year);
                            cl.set(Calendar.MONTH, monthOfYear);
                            cl.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            cl.set(Calendar.SECOND, 0);
                            cl.set(Calendar.MILLISECOND, 0);
                            mAlertTime = cl.getTime();
                            changed = true;
                            alertFieldUpdate();                        
                        }
                    };

                    // The picker opens on the alert date, or else the start date, the due date, or
                    // today.
                    Calendar cl = Calendar.getInstance();
                    if(mAlertTime!=null){
                        cl.setTime(mAlertTime);
                    }
                    else if(mStartDate!=null){
                       cl.setTime(mStartDate); 
                    }
                    else if(mDueDate!=null){
                       cl.setTime(mDueDate); 
                    }

                    int year = cl.get(Calendar.YEAR);
                    int monthOfYear = cl.get(Calendar.MONTH);
                    int dayOfMonth = cl.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dpd = new DatePickerDialog(context, dsl, year, monthOfYear, dayOfMonth);
                    dpd.show();
                }
            }
        };

        // Without a due date the list has two items, and with one it has three; the click handler
        // tells them apart by the list's count.
        if(mDueDate==null){
            b.setItems(items2, cll);
        }
        else{
            b.setItems(items3, cll);
        }

        b.setCancelable(true);

        b.setNegativeButton(R.string.td_cancel,null);

        AlertDialog d = b.create();

        // Shrinks the item text before the dialog appears.
        d.setOnShowListener(oslForChoice);

        d.show();

    }

    /**
     * Shows Low, Medium and High; the tapped index minus one is the stored priority, so 0 gives
     * -1, 1 gives 0 and 2 gives 1. Medium clears the icon.
     */
    private void priorityPressed(){

        final CharSequence[] items = new CharSequence[]{getString(R.string.td_pr_low), getString(R.string.td_pr_medium), getString(R.string.td_pr_high)};

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(R.string.td_priority_label);

        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changed = true;
                mPriority = which - 1;
                if(mPriority>0){
                    mPriorValue.setText(R.string.td_pr_high);
                    mPriorImage.setImageResource(R.drawable.high);
                }
                else if(mPriority<0){
                    mPriorValue.setText(R.string.td_pr_low);
                    mPriorImage.setImageResource(R.drawable.low);
                }
                else{
                    mPriorValue.setText(R.string.td_pr_medium);
                    mPriorImage.setImageDrawable(null);
                }
            }
        });

        b.setCancelable(true);

        b.setNegativeButton(R.string.td_cancel,null);

        AlertDialog d = b.create();

        d.setOnShowListener(oslForChoice);

        d.show();

    }

    /**
     * Builds the repeat preset list from one base date (the start date, or else the due date, or
     * else today) at midnight, and shows it with the current preset checked. Choosing None clears
     * the rule at once. Any other preset creates a new RepeatInfo and hands it to
     * showRepEndDialog, which decides whether it replaces mRepeatInfo.
     */
    private void repeatPressed(){

        Calendar cl = Calendar.getInstance();
        if(mStartDate!=null){
            cl.setTime(mStartDate);
        }
        else if(mDueDate!=null){
            cl.setTime(mDueDate);
        }
        cl.set(Calendar.HOUR_OF_DAY, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MILLISECOND, 0);
        // weekday index with Monday as 0
        int twDay = cl.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7; moving Sunday to 8 and subtracting 2 gives
        // Monday 0 through Sunday 6. Example: Sunday gives 6 and a wdMask of 64; Wednesday, which
        // is 4, gives 2 and a wdMask of 4.
        if(twDay==1){
            twDay = 8;
        }
        int wDay = twDay - 2;
        byte wdMask = (byte)(1 << wDay);
        
        String wDayFull = getResources().getStringArray(R.array.td_weekdays_full)[wDay];
        String wDayShort = getResources().getStringArray(R.array.td_weekdays_short)[wDay];
        // This is which occurrence of the weekday falls on the date within its month, 1 to 5; the
        // 15th is always the third, since days 15 to 21 hold the third of each weekday. The
        // strings array is indexed from 0, hence weekNum-1.
        int weekNum = cl.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        String weekNumStr = getResources().getStringArray(R.array.td_numbers)[weekNum-1];
        int monthDay = cl.get(Calendar.DAY_OF_MONTH);
        int monthNum = cl.get(Calendar.MONTH);
        String monthName = getResources().getStringArray(R.array.td_months)[monthNum];

        String none = getString(R.string.td_none);
        String daily = getString(R.string.td_rtype_daily);
        String weekday = getString(R.string.td_rtype_weekday);
        String weekly = getString(R.string.td_rtype_weekly, wDayFull);
        String weekly2 = getString(R.string.td_rtype_weekly2, wDayFull);
        String monthly = getString(R.string.td_rtype_monthly, weekNumStr, wDayShort);
        String monthly2 = getString(R.string.td_rtype_monthly2, monthDay);
        String yearly = getString(R.string.td_rtype_yearly, monthName, monthDay);

        // This order must match getPatternIndex and the switch below: index 0 is none, and 1 to 7
        // are the presets.
        final String[] items = new String[]{none,daily,weekday,weekly,weekly2,monthly,monthly2,yearly};
        
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(R.string.td_rtype);
                
        // With no rule, None is checked; a rule matching a preset checks that preset; a rule
        // matching none of them leaves every item unchecked, since index stays -1.
        int index = -1;

        if(mRepeatInfo!=null){
            int patIndex = getPatternIndex(mRepeatInfo);
            if(patIndex>0) index = patIndex;
        }
        else index = 0;

        // The layout must hold at least eight checkable items at even child positions inside
        // rep_type_rg.
        ScrollView scrollView = (ScrollView)LinearLayout.inflate(context, R.layout.rep_type_dialog, null);

        final LinearLayout radioGroup = (LinearLayout) scrollView.findViewById(R.id.rep_type_rg);

        b.setView(scrollView);

        b.setCancelable(true);

        b.setNegativeButton(R.string.td_cancel,null);

        final AlertDialog d = b.create();
 
        // items are every second child; separators lie between them
        for(int i=0; i<items.length; i++){
            // Each item's text is replaced with the label built above from the base date.
            CheckedTextView item = (CheckedTextView)radioGroup.getChildAt(i*2);
            item.setText(items[i]);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Separators sit between the items, so half the child index is the item
                    // number. Example: child 6 is item 3, weekly.
                    int which = radioGroup.indexOfChild(v)/2;
                    // Works as a radio group: every item is unchecked before the tapped one is
                    // checked.
                    for(int i=0; i<items.length; i++){
                        ((CheckedTextView)radioGroup.getChildAt(i*2)).setChecked(false);
                    }
                    CheckedTextView ctv = (CheckedTextView)v;
                    ctv.setChecked(true);
                    if(which==0){
                        changed = true;
                        mRepeatInfo = null;
                        updateRepInfoField();
                    }
                    else{

                        // A new rule starting on the base date; showRepEndDialog fills in its end
                        // settings.
                        RepeatInfo repInfo = new RepeatInfo(mDbHelper);
                        repInfo.setStartDate(cl.getTime());
                        
                        switch(which){
                            case 1:
                                repInfo.setRepeatType(RepeatInfo.RepeatType.rtDaily);
                                repInfo.setNumber((byte)1);
                                break;
                            case 2:
                                repInfo.setRepeatType(RepeatInfo.RepeatType.rtWorkDays);
                                repInfo.setNumber((byte)1);
                                break;
                            case 3:
                                repInfo.setRepeatType(RepeatInfo.RepeatType.rtWeekly);
                                repInfo.setNumber((byte)1);
                                repInfo.setWeekMask(wdMask);
                                break;
                            case 4:
                                repInfo.setRepeatType(RepeatInfo.RepeatType.rtWeekly);
                                repInfo.setNumber((byte)2);
                                repInfo.setWeekMask(wdMask);
                                break;
                            case 5:
                                // Monthly by weekday stores the weekday as 1 for Monday through 7
                                // for Sunday, and the week number as 1 to 5.
                                repInfo.setRepeatType(RepeatInfo.RepeatType.rtMonthly2);
                                repInfo.setNumber((byte)1);
                                repInfo.setWeekDay((byte)(wDay+1));
                                repInfo.setWeekNumber((byte)weekNum);
                                break;
                            case 6:
                                // Monthly by day stores the day of month; yearly also stores the
                                // month as 1 to 12, from Calendar's 0-based month plus one.
                                repInfo.setRepeatType(RepeatInfo.RepeatType.rtMonthly1);
                                repInfo.setNumber((byte)1);
                                repInfo.setDay((byte)monthDay);
                                break;
                            case 7:
                                repInfo.setRepeatType(RepeatInfo.RepeatType.rtYearly1);
                                repInfo.setNumber((byte)1);
                                repInfo.setDay((byte)monthDay);
                                repInfo.setMonth((byte)(monthNum+1));
                                break;
                        }

                        // The list dialog closes right after this; mRepeatInfo changes only if the
                        // end dialog is confirmed.
                        showRepEndDialog(repInfo);
                    }
                    d.dismiss();
                }
            });
        }
        
        // The preselection is applied after the dialog is shown.
        d.show();

        if(index>=0){
            ((CheckedTextView)radioGroup.getChildAt(index*2)).setChecked(true);
        }

    }

    /**
     * Lets the user pick how the rule ends. The occurrence count comes from the current rule
     * unless it has no end; otherwise the count starts at 10. A rule that ends by date passes on
     * its end date. The buttons show what repInfo holds. Cancel leaves mRepeatInfo as it was.
     */
    private void showRepEndDialog(RepeatInfo repInfo){
        final RepeatInfo lRepInfo = repInfo;

        Calendar tcl = Calendar.getInstance(); 

        // Example: when editing a rule that ends after 5 occurrences and picking another preset,
        // the count offered is 5; with no previous rule, or one with no end, it is 10.
        if(mRepeatInfo!=null&&mRepeatInfo.getRepeatEndType()!=RepeatInfo.RepeatEndType.retNoEnd){
            repInfo.setOccurCount(mRepeatInfo.getOccurCount());
        }
        else{
            repInfo.setOccurCount(10L);
        }

        // Otherwise the end date shown is the one repInfo already holds.
        if(mRepeatInfo!=null&&mRepeatInfo.getRepeatEndType()==RepeatInfo.RepeatEndType.retDate){
            repInfo.setEndDate(mRepeatInfo.getEndDate());
        }
        // The end date is shown at midnight; tcl only feeds the label, and repInfo keeps its own
        // value.
        tcl.setTime(repInfo.getEndDate());
        tcl.set(Calendar.HOUR_OF_DAY, 0);
        tcl.set(Calendar.MINUTE, 0);
        tcl.set(Calendar.SECOND, 0);
        tcl.set(Calendar.MILLISECOND, 0);

        java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
        final String endDateS = dFormat.format(tcl.getTime());
        
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(R.string.td_rrange);

        View view = LinearLayout.inflate(context, R.layout.rep_end_view, null);

        final RadioButton rb1 = (RadioButton)view.findViewById(R.id.rb_noend);
        final RadioButton rb2 = (RadioButton)view.findViewById(R.id.rb_occur);
        final RadioButton rb3 = (RadioButton)view.findViewById(R.id.rb_bydate);

        // The radios reflect the old rule's end type, not repInfo's, so the previous choice
        // carries over; a brand new rule starts on No end.
        if(mRepeatInfo==null){
            rb1.setChecked(true);
        }
        else{
            rb1.setChecked(mRepeatInfo.getRepeatEndType()==RepeatInfo.RepeatEndType.retNoEnd);
            rb2.setChecked(mRepeatInfo.getRepeatEndType()==RepeatInfo.RepeatEndType.retOccurrence);
            rb3.setChecked(mRepeatInfo.getRepeatEndType()==RepeatInfo.RepeatEndType.retDate);
        }

        // Shared handler for the three rows: it checks only the radio of the tapped row. The
        // occurrence and date rows also set the end type on the new rule; the no-end row leaves
        // that to the Set button.
        final View.OnClickListener vocl = new View.OnClickListener() {    

            public void onClick(View v) {
                rb1.setChecked(v.getId() == R.id.rep_noend_item);
                rb2.setChecked(v.getId() == R.id.rep_occur_item);
                rb3.setChecked(v.getId() == R.id.rep_bydate_item);
                
                if(v.getId() == R.id.rep_occur_item){
                    lRepInfo.setRepeatEndType(RepeatInfo.RepeatEndType.retOccurrence);
                }
                else if(v.getId() == R.id.rep_bydate_item){
                    lRepInfo.setRepeatEndType(RepeatInfo.RepeatEndType.retDate);
                }
            }
        };

        final LinearLayout il1 = (LinearLayout)view.findViewById(R.id.rep_noend_item);
        il1.setOnClickListener(vocl);

        final LinearLayout il2 = (LinearLayout)view.findViewById(R.id.rep_occur_item);
        il2.setOnClickListener(vocl);

        final LinearLayout il3 = (LinearLayout)view.findViewById(R.id.rep_bydate_item);
        il3.setOnClickListener(vocl);

        final Button b1 = (Button)view.findViewById(R.id.rep_occur_button);
        final Button b2 = (Button)view.findViewById(R.id.rep_bydate_button);

        // Refreshes both button labels from the new rule after the count or date sub-dialog
        // closes, however it was closed.
        final OnDismissListener odsl = new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                
                b1.setText(String.valueOf(lRepInfo.getOccurCount()));

                Calendar tcl = Calendar.getInstance();

                tcl.setTime(lRepInfo.getEndDate());
                tcl.set(Calendar.HOUR_OF_DAY, 0);
                tcl.set(Calendar.MINUTE, 0);
                tcl.set(Calendar.SECOND, 0);
                tcl.set(Calendar.MILLISECOND, 0);

                java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
                String endDateS = dFormat.format(tcl.getTime());
                b2.setText(endDateS);
            }
        };

        b1.setText(String.valueOf(lRepInfo.getOccurCount()));
        // Tapping the count button first selects its row, then opens the count editor; the dismiss
        // listener is attached to the returned dialog, which is already showing.
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vocl.onClick(il2);
                showOccurDialog(lRepInfo).setOnDismissListener(odsl);
            }
        });

        b2.setText(endDateS);
        // The date button does the same for the by-date row.
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vocl.onClick(il3);
                showRepEndDateDialog(lRepInfo).setOnDismissListener(odsl);
            }
        });

        b.setView(view);

        b.setCancelable(true);

        b.setNegativeButton(R.string.td_cancel,null);

        // Set maps the checked radio to an end type, installs the new rule as mRepeatInfo and
        // refreshes the repeat row. Counts and dates entered in the sub-dialogs live only on the
        // new rule until this point.
        b.setPositiveButton(R.string.td_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                changed = true;
                
                if(rb1.isChecked()){
                    lRepInfo.setRepeatEndType(RepeatInfo.RepeatEndType.retNoEnd);
                }

                if(rb2.isChecked()){
                    lRepInfo.setRepeatEndType(RepeatInfo.RepeatEndType.retOccurrence);
                }

                if(rb3.isChecked()){
                    lRepInfo.setRepeatEndType(RepeatInfo.RepeatEndType.retDate);
                }

                mRepeatInfo = lRepInfo;

                updateRepInfoField();
            }
        });

        b.create().show();

    }

    /**
     * Shows a number field for the occurrence count, filled in and selected so that typing
     * replaces it, and returns the shown dialog so the caller can hook its dismissal. Only a
     * positive integer is stored on repInfo; anything else shows a toast and keeps the dialog
     * open.
     */
    private AlertDialog showOccurDialog(RepeatInfo repInfo){

        final RepeatInfo lRepInfo = repInfo;

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(R.string.td_occur_num);

        View view = RelativeLayout.inflate(context, R.layout.occur_input_layout, null);

        final EditText np = (EditText)view.findViewById(R.id.occur_input_edit);

        np.setText(String.valueOf(repInfo.getOccurCount()));

        b.setView(view);

        b.setCancelable(true);

        b.setNegativeButton(R.string.td_cancel,null);

        b.setPositiveButton(R.string.td_set,null);

        final AlertDialog d = b.create();

        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // buttons are replaced after showing so an invalid value keeps the dialog open
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            // getButton returns the buttons only once the dialog is shown, which is why the
            // handlers are attached in onShow.
            public void onShow(DialogInterface dialog) {
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // Example: "12" stores 12 and closes; "0" or "-3" shows a toast and stays
                        // open; "abc", empty text or a number beyond int range throws, shows a
                        // toast and stays open.
                        int value = 0;
                        try{
                            value = Integer.parseInt(np.getText().toString());
                        }
                        catch(Exception e){
                            Toast.makeText(context, R.string.td_wrong_value, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if(value<=0) Toast.makeText(context, R.string.td_wrong_value, Toast.LENGTH_LONG).show();
                        else{
                            lRepInfo.setOccurCount(value);
                            imm.hideSoftInputFromWindow(np.getWindowToken(), 0);
                            d.dismiss();
                        }
                    }
                });

                b = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // Cancel hides the keyboard before dismissing, so it does not stay up over
                        // the end dialog.
                        imm.hideSoftInputFromWindow(np.getWindowToken(), 0);
                        d.dismiss();
                    }
                });
            }
        });
       
        d.show();

        // Once the field has focus, the dialog window forces the keyboard to show.
        np.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        np.selectAll();

        return d;

    }

    /**
     * Opens a date picker on repInfo's current end date and writes the pick, at local midnight,
     * back to repInfo; cancelling leaves it unchanged. The shown dialog is returned for the
     * caller's dismiss listener.
     */
    private AlertDialog showRepEndDateDialog(RepeatInfo repInfo){

        final RepeatInfo lRepInfo = repInfo;
        // tcl is shared with the listener, whose set calls overwrite its date fields.
        final Calendar tcl = Calendar.getInstance(); 

        tcl.setTime(lRepInfo.getEndDate());

        int year_ = tcl.get(Calendar.YEAR);
        int month_ = tcl.get(Calendar.MONTH);
        int day_ = tcl.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener lodsl = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                tcl.set(Calendar.YEAR, year);
                tcl.set(Calendar.MONTH, monthOfYear);
                tcl.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                tcl.set(Calendar.HOUR_OF_DAY, 0);
                tcl.set(Calendar.MINUTE, 0);
                tcl.set(Calendar.SECOND, 0);
                tcl.set(Calendar.MILLISECOND, 0);

                lRepInfo.setEndDate(tcl.getTime());
            }
        };

        DatePickerDialog d = new DatePickerDialog(context, lodsl, year_, month_, day_);
        d.show();

        return d;

    }

    /**
     * Shows the current rule in the repeat row: None without a rule, the preset label when
     * getPatternIndex finds one, or else the generic name of the rule type. When neither a start
     * nor a due date is set, the rule's start date is copied into mStartDate and its button.
     */
    private void updateRepInfoField(){

        if(mRepeatInfo==null){
            mRepeatValue.setText(R.string.td_none);
        }
        else{

            if(mStartDate==null && mDueDate==null){
                // A copy is taken so that later edits to mStartDate do not change the rule's own
                // date.
                mStartDate = (Date)mRepeatInfo.getStartDate().clone();

                java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);

                mStartButton.setText(android.text.format.DateFormat.format("E ", mStartDate) + dFormat.format(mStartDate));
            }

            int patIndex = getPatternIndex(mRepeatInfo);
            if(patIndex>0){
                // Labels are built from the start date, or else the due date; one of them is set
                // here, because the step above fills the start date when both were empty.
                Calendar cl = Calendar.getInstance();
                if(mStartDate!=null){
                    cl.setTime(mStartDate);
                }
                else{
                    cl.setTime(mDueDate);
                }
                cl.set(Calendar.HOUR_OF_DAY, 0);
                cl.set(Calendar.MINUTE, 0);
                cl.set(Calendar.SECOND, 0);
                cl.set(Calendar.MILLISECOND, 0);
                int twDay = cl.get(Calendar.DAY_OF_WEEK);
                if(twDay==1){
                    twDay = 8;
                }
                int wDay = twDay - 2;

                String wDayFull = getResources().getStringArray(R.array.td_weekdays_full)[wDay];
                String wDayShort = getResources().getStringArray(R.array.td_weekdays_short)[wDay];
                int weekNum = cl.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                String weekNumStr = getResources().getStringArray(R.array.td_numbers)[weekNum-1];
                int monthDay = cl.get(Calendar.DAY_OF_MONTH);
                int monthNum = cl.get(Calendar.MONTH);
                String monthName = getResources().getStringArray(R.array.td_months)[monthNum];

                String daily = getString(R.string.td_rtype_daily);
                String weekday = getString(R.string.td_rtype_weekday);
                String weekly = getString(R.string.td_rtype_weekly, wDayFull);
                String weekly2 = getString(R.string.td_rtype_weekly2, wDayFull);
                String monthly = getString(R.string.td_rtype_monthly, weekNumStr, wDayShort);
                String monthly2 = getString(R.string.td_rtype_monthly2, monthDay);
                String yearly = getString(R.string.td_rtype_yearly, monthName, monthDay);

                switch(patIndex){
                    case 1:
                        mRepeatValue.setText(daily);
                        break;
                    case 2:
                        mRepeatValue.setText(weekday);
                        break;
                    case 3:
                        mRepeatValue.setText(weekly);
                        break;
                    case 4:
                        mRepeatValue.setText(weekly2);
                        break;
                    case 5:
                        mRepeatValue.setText(monthly);
                        break;
                    case 6:
                        mRepeatValue.setText(monthly2);
                        break;
                    case 7:
                        mRepeatValue.setText(yearly);
                        break;
                }
            }
            else{
                // The td_rtypes array is indexed by the rule type's ordinal, so its order must
                // follow the RepeatType enum.
                String[] rTypes = getResources().getStringArray(R.array.td_rtypes);
                String rType = rTypes[mRepeatInfo.getRepeatType().ordinal()];
                mRepeatValue.setText(rType);
            }
        }
    }

    /**
     * True when the running package name equals the fixed package string; parentPressed uses it to
     * pick which tree view class to open.
     */
    public boolean isEPIM(){
        return getPackageName().equals("com.priralor.android.essentialpim");
    }
    /**
     * Opens the tree view so the user can pick a parent, passing this task's id (or -1 for a new
     * task) and the current parent id. The class is looked up by name; if that lookup or the
     * launch throws, nothing happens. The pick comes back through onActivityResult.
     */
    private void parentPressed(){
        try {
            Class<?> tdClass = Class.forName("com.priralor.android.todotree_lib.ToDoTreeView");
            if(isEPIM()){
                tdClass = Class.forName("com.priralor.android.essentialpim.ToDoTreeView");
            }
            Intent i = new Intent(this, tdClass);
            if(mRowId==null)
                i.putExtra("child_id", new Long(-1));
            else
                i.putExtra("child_id", mRowId);
            i.putExtra("parent_id", mParentId);
            startActivityForResult(i, ACTIVITY_CREATE);
        }
        catch (Exception e) {

        }
    }

    /**
     * Counts set bits by testing the low bit and shifting right while the mask stays positive.
     * Example: 37, binary 100101, gives 3.
     */
    private int daysCountInMask(byte mask){

        int result = 0;

        while(mask>0){
            if((mask&1)==1)
                result++;
            mask = (byte)(mask >> 1);
        }

        return result;
    }
    
    // index of the matching preset in the repeat dialog, 0 if none matches
    private int getPatternIndex(RepeatInfo repInfo){

        // Only rules with regenerate 0 can match a preset, and their other fields must equal what
        // repeatPressed sets for that preset; weekly also needs exactly one day in its mask.
        // Example: weekly with number 2 and mask 4 gives 4; weekly with two days in the mask gives
        // 0.
        int result = 0;

        if(repInfo.regenerate==0){
            if(repInfo.getRepeatType()==RepeatInfo.RepeatType.rtDaily){
                if(repInfo.getNumber()==1){ 
                    result = 1;
                }
            }
            else if(repInfo.getRepeatType()==RepeatInfo.RepeatType.rtWorkDays){
                if(repInfo.getNumber()==1){
                    result = 2;
                }
            }
            else if(repInfo.getRepeatType()==RepeatInfo.RepeatType.rtWeekly&&
                    daysCountInMask(repInfo.getWeekMask())==1){
                if(repInfo.getNumber()==1){
                    result = 3;
                }
                else if(repInfo.getNumber()==2){
                    result = 4;
                }
            }
            else if(repInfo.getRepeatType()==RepeatInfo.RepeatType.rtMonthly2){
                if(repInfo.getNumber()==1){
                    result = 5;
                }
            }
            else if(repInfo.getRepeatType()==RepeatInfo.RepeatType.rtMonthly1){
                if(repInfo.getNumber()==1){
                    result = 6;
                }
            }
            else if(repInfo.getRepeatType()==RepeatInfo.RepeatType.rtYearly1){
                if(repInfo.getNumber()==1){
                    result = 7;
                }
            }
        }

        return result;
    }

    /**
     * Fills the form on a first start. For an existing task, every field comes from its row; for a
     * new one, only the list id, the sync fields and medium priority are set. changed is cleared
     * at the end because the setText and setChecked calls above fire the listeners that set it.
     */
    private void populateFields() {

        // Runs for both new and existing tasks, since a new task can arrive with a parent id.
        if (mParentId != null) {
            Cursor parentTask = mDbHelper.fetchTask(mParentId);
            startManagingCursor(parentTask);
            mParentButton.setText(parentTask.getString(parentTask.getColumnIndexOrThrow("title")));
        }

        SharedPreferences pr = getSharedPreferences("OPTIONS", Context.MODE_PRIVATE);
        
        if (mRowId != null) {
            Cursor task = mDbHelper.fetchTask(mRowId);
            startManagingCursor(task);
            // google_id and google_pos are not shown; they are only carried through to saveTask.
            mGoogleId = task.getString(task.getColumnIndexOrThrow("google_id"));
            mGooglePos = task.getString(task.getColumnIndexOrThrow("google_pos"));

            if(task.isNull(task.getColumnIndexOrThrow("list_id"))){
                curListId = null;
            }
            else{
                curListId = new Long(task.getLong(task.getColumnIndexOrThrow("list_id")));
            }

            // The task's list becomes the current_list_id preference, which is removed when the
            // task has no list, so a later restore reads the same value.
            SharedPreferences.Editor editor = pr.edit();
            if(curListId==null) editor.remove("current_list_id");
            else editor.putLong("current_list_id", curListId);
            editor.commit();

            // A title equal to a space plus the unknown-title string is the placeholder that
            // saveTask writes for blank titles; it is shown as empty.
            if(task.getString(task.getColumnIndexOrThrow("title")).equals(" "+getString(R.string.td_title_unknown))){
                mTitleText.setText("");
            }
            else{
                mTitleText.setText(task.getString(task.getColumnIndexOrThrow("title")));
            }

            if(task.isNull(task.getColumnIndexOrThrow("date_from"))){
                mStartDate = null;
            }
            else{
                // Dates and the alert are stored as epoch milliseconds; a null column means unset.
                mStartDate = new Date();
                mStartDate.setTime(task.getLong(task.getColumnIndexOrThrow("date_from")));
            }

            if(mStartDate!=null){
                java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
                mStartButton.setText(android.text.format.DateFormat.format("E ", mStartDate) + dFormat.format(mStartDate));
            }
            else mStartButton.setText(R.string.td_none);

            if(task.isNull(task.getColumnIndexOrThrow("date_to"))){
                mDueDate = null;
            }
            else{
                mDueDate = new Date();
                mDueDate.setTime(task.getLong(task.getColumnIndexOrThrow("date_to")));
            }

            if(mDueDate!=null){
                java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
                mDueButton.setText(android.text.format.DateFormat.format("E ", mDueDate) + dFormat.format(mDueDate));
            }
            else mDueButton.setText(R.string.td_none);

            mPriority = task.getInt(task.getColumnIndexOrThrow("priority"));
            if(mPriority>0){
                mPriorValue.setText(R.string.td_pr_high);
                mPriorImage.setImageResource(R.drawable.high);
            }
            else if(mPriority<0){
                mPriorValue.setText(R.string.td_pr_low);
                mPriorImage.setImageResource(R.drawable.low);
            }
            else{
                mPriorValue.setText(R.string.td_pr_medium);
                mPriorImage.setImageDrawable(null);
            }

            // Only exactly 100 checks the box, while initCompletion keeps the raw value for
            // saveTask's comparison.
            mCompletedBtn.setChecked(task.getLong(task.getColumnIndexOrThrow("completion"))==100);
            initCompletion = new Long(task.getLong(task.getColumnIndexOrThrow("completion")));

            // A rule row, if present, is loaded and its start date reset to midnight of the start
            // date, or else the due date or today, the same base that repeatPressed uses.
            Cursor repCur = mDbHelper.fetchRepeatInfo(mRowId);
            mRepeatInfo = null;

            if(repCur.getCount()>0){
                mRepeatInfo = RepeatInfo.fromCursor(mDbHelper, repCur);

                Calendar cl = Calendar.getInstance();
                if(mStartDate!=null){
                    cl.setTime(mStartDate);
                }
                else if(mDueDate!=null){
                    cl.setTime(mDueDate);
                }
                cl.set(Calendar.HOUR_OF_DAY, 0);
                cl.set(Calendar.MINUTE, 0);
                cl.set(Calendar.SECOND, 0);
                cl.set(Calendar.MILLISECOND, 0);
                mRepeatInfo.setStartDate(cl.getTime());
            }

            repCur.close();
            updateRepInfoField();

            // The alert is loaded after the due date so alertFieldUpdate can bind a due-date alert
            // to it.
            if(task.isNull(task.getColumnIndexOrThrow("alert_time"))){
                mAlertTime = null;
            }
            else{
                mAlertTime = new Date();
                mAlertTime.setTime(task.getLong(task.getColumnIndexOrThrow("alert_time")));
            }

            alertFieldUpdate();

            mNotesText.setText(task.getString(task.getColumnIndexOrThrow("notes")));
        }
        else{

            // A new task goes to the current list from the preferences; -1, the default, means
            // none.
            long lid = pr.getLong("current_list_id", -1);
            if(lid<0){
                curListId = null;
            }
            else{
                curListId = new Long(lid);
            }

            mGoogleId = null;
            mGooglePos = null;

            mPriorValue.setText(R.string.td_pr_medium);
            mPriorImage.setImageDrawable(null);
        }

        changed = false;
    }

    /**
     * Null fields are left out or saved as null, and completion is saved as 100 or 0 from the
     * check box. The changed flag is not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String title = mTitleText.getText().toString();
        String notes = mNotesText.getText().toString();

        outState.putString("title", title);
        if(mParentId != null){
            outState.putSerializable("parent_id", mParentId);
        }
        if(mStartDate != null){
            outState.putSerializable("date_from", mStartDate);
        }
        if(mDueDate != null){
            outState.putSerializable("date_to", mDueDate);
        }
        if(mAlertTime != null){
            outState.putSerializable("alert_time", mAlertTime);
        }
        outState.putInt("priority", mPriority);
        if(mCompletedBtn.isChecked()){
            outState.putLong("completion", 100);
        }
        else{
            outState.putLong("completion", 0);
        }
        // initCompletion is null for a new task, and putSerializable stores that null.
        outState.putSerializable(INIT_COMPLETION, initCompletion);
        if(mRepeatInfo != null){
            outState.putSerializable(REPEAT_INFO, mRepeatInfo);
        }
        outState.putString("notes", notes);

        if(mRowId != null){
            outState.putSerializable("_id", mRowId);
        }
        outState.putString("google_id", mGoogleId);
        outState.putString("google_pos", mGooglePos);
    }

    /**
     * Refreshes reminders after a save. With no alert, or with the task completed, it only
     * renotifies; an alert still in the future, compared at whole minutes, also re-arms the alarm.
     * Seconds and milliseconds are cleared first, so the 500 marker plays no part in the
     * comparison.
     */
    private void updateAlarm(){

        if(mAlertTime==null || mCompletedBtn.isChecked()){
            RemindersView.renotify(this, true);
        }
        else{
            Calendar cl = Calendar.getInstance();
            cl.setTime(mAlertTime);
            cl.set(Calendar.MILLISECOND, 0);
            cl.set(Calendar.SECOND, 0);
            if(cl.getTime().after(new Date())){
                RemindersView.realarm(this);
                if(RemindersView.isEPIM(this)){
                    RemindersView.renotify(this, false);
                }
            }
            else{
                RemindersView.renotify(this, false);
            }
        }
    }

    /**
     * Writes the form to the database and, when close is true, finishes. Nothing is written when
     * both title and notes are blank, or when an existing task is unchanged; in those cases it
     * only finishes with RESULT_CANCELED, and only if close is true.
     */
    private void saveTask(Boolean close) {

        mTitle = mTitleText.getText().toString();

        String notes = mNotesText.getText().toString();

        // Example: a new task with title "  " and notes "x" passes and is saved with the
        // placeholder title; an existing task that was opened and closed untouched is skipped.
        if(mTitle.trim().length() + notes.trim().length()==0 || (!changed && mRowId!=null)){
            if(close){
                if(!changed) Log.e("TAG", "Not saving");
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else{
            if(mTitle.trim().length()==0){
                mTitle = " "+getString(R.string.td_title_unknown);
            }

            Long completion;

            if(mCompletedBtn.isChecked()){
                completion = new Long(100);
            }
            else completion = new Long(0);

            // All form state is copied into a GTask, and updated is stamped with the save time.
            GTask t = new GTask(mDbHelper);
            t.id = mRowId;
            t.title = mTitle;
            t.parentId = mParentId;
            t.dateFrom = mStartDate;
            t.dateTo = mDueDate;
            t.completion = completion;
            t.priority = new Long(mPriority);
            t.alertTime = mAlertTime;
            t.notes = notes;
            t.listId = curListId;
            t.updated = new Date();
            t.googleId = mGoogleId;
            t.googlePos = mGooglePos;

            // Store runs only for an existing task whose completion now differs from the loaded
            // value; new tasks and all other edits use StoreNoChildCheck.
            if(mRowId!=null && initCompletion.longValue()!=completion.longValue()){
                t.Store();
            }
            else{
                t.StoreNoChildCheck();
            }

            // mRowId takes t.id after storing; the rule rows below are keyed by it, and a later
            // save updates this row.
            mRowId = t.id;

            // With no rule, any rule row for the task is removed.
            if(mRepeatInfo==null){
                mDbHelper.deleteRepInfo(mRowId);
            }
            else{
                // A rule picked in this editor was not read from the task's row, so Store would
                // not replace that row; it is removed here first.
                mDbHelper.deleteRepInfo(mRowId);
                mRepeatInfo.setTaskId(mRowId);
                mRepeatInfo.Store();
            }

            updateAlarm();

            // Repeats are rechecked only for a repeating task that is now completed or whose due
            // date has passed; completion is unboxed for the comparison with 100.
            if(mRepeatInfo!=null && (completion==100 || (mDueDate!=null && mDueDate.before(new Date())))){
                RepeatInfo.recheckRepeats(context);
            }

            showToast(getString(R.string.td_task_saved));

            if(close){
                // The save result is RESULT_OK with an empty intent; only the delete path puts
                // data in the result.
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }

    /**
     * Handles the parent picker's answer. Only RESULT_OK changes anything; a parent_id of 0 or a
     * missing one means top level, and otherwise the parent's title is read for the button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == RESULT_OK){
            changed = true;
            Bundle extras = intent.getExtras();
            if(extras.getLong("parent_id", 0)==0){
                mParentId = null;
            }
            else{
                mParentId = new Long(extras.getLong("parent_id"));
            }
            if(mParentId!=null){
                Cursor parentTask = mDbHelper.fetchTask(mParentId);
                startManagingCursor(parentTask);
                mParentButton.setText(parentTask.getString(parentTask.getColumnIndexOrThrow("title")));
            }
            else{
                mParentButton.setText(R.string.td_none);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the editor menu, whose items are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.todo_edit_main_menu, menu);
        return true;
    }

    /**
     * Home behaves like back and saves, and Cancel finishes without saving. Delete on a new task
     * only cancels; for an existing task it asks first, with a different message when the task has
     * children. On yes it returns the id under DELETE_TASK_ID with RESULT_OK, and no row is
     * deleted here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if(item.getItemId() == R.id.edit_menu_cancel){
            setResult(RESULT_CANCELED);
            finish();
        }
        else if(item.getItemId() == R.id.edit_menu_delete_task){
            if (mRowId == null) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                if(mDbHelper.childsCount(mRowId)>0){
                    alert.setMessage(R.string.td_sure_to_delete_sub);
                }
                else{
                    alert.setMessage(R.string.td_sure_to_delete);
                }
                alert.setNegativeButton(R.string.td_no, null);
                alert.setPositiveButton(R.string.td_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.putExtra(DELETE_TASK_ID, mRowId);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
                alert.create().show();
            }
        }
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Long toast, used for date rule errors such as a start after the due date.
     */
    void showLongToast(String text) {

        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Short toast, used for the saved confirmation.
     */
    void showToast(String text) {

        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Request code used when opening the parent picker; onActivityResult does not check it.
     */
    public static final int ACTIVITY_CREATE = 0;
    public static final int ACTIVITY_EDIT = 1;
}
