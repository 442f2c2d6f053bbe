/*
 * Shows task lists as tabs, each holding a tree of tasks read through TasksDbAdapter. In normal
 * mode (childTaskId is 0) the user can add, edit, complete, delete, filter and sort tasks, manage
 * lists and run Syncronizer. In picker mode (a nonzero CHILD_ID extra) only the current list is
 * shown, without that task, and a tapped task id is returned as PARENT_ID. updateTreesTabs
 * rebuilds the tabs, and each tab change calls updateList. updateList orders the tasks
 * parents-first into tasksList, builds the tree manager and adapter on a worker thread, and lets
 * handler install the adapter on the main thread. The scroll position of each list is stored in
 * the database by savePosition and reapplied by restorePosition after each rebuild.
 */
package com.priralor.android.todotree_lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ToDoTreeView extends TabActivity {
    /**
     * Marks appended to sortDialog entries: MARK_SIGN flags the active sync order, and the arrows
     * show the direction of the active key.
     */
    public static final String MARK_SIGN = "\u2714";
    public final static String UP_ARROW = "\u2191";
    public final static String DOWN_ARROW = "\u2193";

    /**
     * Name of the private SharedPreferences file that holds the keys declared below. NOT_FIRST is
     * written on first start so that firstStartDialog appears only once.
     */
    public static final String PREF_FILE_NAME = "OPTIONS";
    public static final String NOT_FIRST = "not_first";
    public static final String SAVED_POSITION = "saved_position";

    /**
     * _ID and PARENT_ID are intent extra keys, and _ID is also read as a cursor column name. A
     * nonzero CHILD_ID extra switches the activity into picker mode.
     */
    public static final String _ID = "_id";
    public static final String PARENT_ID = "parent_id";
    public static final String CHILD_ID = "child_id";
    public static final String TO_DO_TREE_TAG = "ToDoTree";
    public static final String TO_DO_TREE_PRO_URI = "market://details?id=com.priralor.android.todotree_pro";

    public final static String ACCOUNT_NAME = "accountName";
    public static final String LAST_SYNC_DATE = "last_sync_date";

    public final static String ORDER_BY = "order_by";

    public static final String CURRENT_LIST_ID = "current_list_id";
    public static final String HIDE_COMPLETED = "hide_completed";

    /**
     * Intent extra that carries a reminder time. onCreate forwards it to RemindersView.
     */
    public static final String ALERT_TIME = "alert_time";

    public static final String DONT_SHOW_LAST = "dont_show_last";

    /**
     * Set at the end of every onActivityResult and cleared in onStart. While it is true, onStart
     * skips its full sync once.
     */
    private boolean edited = false;

    /**
     * A full sync (commitOnly false) can change the lists, so the scroll position is saved and the
     * tabs are rebuilt. A commit-only sync just calls requery on each task already loaded into
     * tasksList.
     */
    final private Syncronizer.OnSyncEndListener endListener = new Syncronizer.OnSyncEndListener() {

        @Override
        public void onEnd(boolean commitOnly) {
            if (!commitOnly) {
                savePosition();
                updateTreesTabs();
            } else {
                for (GTask eachTask : tasksList) {
                    eachTask.requery();
                }
            }
            Log.i(TO_DO_TREE_TAG, "syncEnded");
        }
    };


    /**
     * Toggles the title-bar progress spinner, which onCreate enables through
     * FEATURE_INDETERMINATE_PROGRESS before setContentView.
     */
    private final Syncronizer.OnSyncStartStopListener startStopListener = new Syncronizer.OnSyncStartStopListener() {

        @Override
        public void onStop() {
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onStart() {
            setProgressBarIndeterminateVisibility(true);
        }
    };
    protected Syncronizer sync;

    /**
     * Passed to the adapter as its numberOfLevels.
     */
    private static final int LEVEL_NUMBER = 1;
    private ToDoTreeView.SimpleStandardAdapter simpleAdapter;
    private TreeStateManager<GTask> manager;
    private ArrayList<GTaskList> listsList;

    /**
     * Lets anonymous listeners reach the activity, since this inside them refers to the listener
     * object.
     */
    private Context context=this;

    private TasksDbAdapter mDbHelper;


    /**
     * Points at the TreeViewList of the tab content last created by tcf or looked up by updateList
     * or savePosition, so it follows the current tab.
     */
    private TreeViewList treeView;


    /**
     * 0 means normal mode. A nonzero value is the task being given a parent, and updateList leaves
     * it and its descendants out of the rows. parentTaskId is that task's current parent, which
     * the adapter marks with a checkmark.
     */
    protected long childTaskId = 0;
    private long parentTaskId = 0;

    /**
     * Id of the list in the current tab. It is read from preferences in onCreate, then set by
     * updateList from the tab tag and by newList. It keys savePosition and restorePosition.
     */
    private long curListId = 0;

    /**
     * When true, updateList drops tasks whose completion is 100. The value is persisted under
     * HIDE_COMPLETED.
     */
    private boolean hideCompleted = false;

    private TabHost tabHost = null;


    /**
     * Flat list of the loaded tasks in display order, each parent before its children. updateList
     * replaces it on every call, and indexOfTaskId searches it.
     */
    private List<GTask> tasksList;

    /**
     * Edition checks compare the running package name. Both return false in any other package.
     */
    public boolean proVersion() {
        boolean proVersion = false;
        if (getPackageName().equals("com.priralor.android.todotree_pro")) {
            proVersion = true;
        }
        return proVersion;
    }

    public boolean isEPIM() {
        boolean epimVersion = false;
        if (getPackageName().equals("com.priralor.android.essentialpim")) {
            epimVersion = true;
        }
        return epimVersion;
    }

    /**
     * Builds each tab's content when the TabHost first shows it, inflating a fresh layout and
     * pointing treeView at its TreeViewList. In normal mode, touches, selection or focus on the
     * tree hide an empty filter bar, a click opens the task editor, and the tree gets a context
     * menu. In picker mode, a click returns the tapped task id and closes the activity.
     */
    private final TabHost.TabContentFactory tcf = new TabHost.TabContentFactory() {

        @Override
        public View createTabContent(String tag) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.task_list_tab_content, null);
            TextView etv = (TextView) view.findViewById(R.id.empty_tree);
            // Placeholder that stays until handler installs the adapter and swaps in the
            // no-records or not-found text.
            etv.setText(R.string.td_loading);
            treeView = (TreeViewList) view.findViewById(R.id.todo_tree);
            treeView.setEmptyView(view.findViewById(R.id.empty_tree));
            if (childTaskId == 0) {
                treeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                        hideFilter();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                treeView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hideFilter();
                        return false;
                    }
                });

                treeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus)
                            hideFilter();
                    }
                });
                // id comes from SimpleStandardAdapter.getItemId, so it is the task's database id,
                // not the row position.
                treeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        editTask(id);
                    }
                });
                registerForContextMenu(treeView);
            } else {
                treeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Picker result: the caller receives the chosen task id under PARENT_ID.
                        Intent i = new Intent();
                        i.putExtra(PARENT_ID, id);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            }
            // One Timer per tab's scroll listener. scrolling turns true only for a non-idle scroll
            // state, so onScroll calls made while the list is idle do not schedule a save.
            treeView.setOnScrollListener(new AbsListView.OnScrollListener() {
                boolean scrolling = false;
                TimerTask tTask = null;
                Timer timer = new Timer();

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE)
                        scrolling = false;
                    else scrolling = true;
                }

                // Debounce: every scroll callback during a drag or fling cancels the pending save
                // and schedules a new one 100 ms later. The position is therefore written once the
                // callbacks pause. The Timer's thread then hands savePosition to the main thread.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (scrolling) {
                        if (tTask != null)
                            tTask.cancel();
                        tTask = new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        savePosition();
                                    }
                                });
                            }
                        };
                        timer.schedule(tTask, 100);
                    }

                }
            });
            // The tag is the tab tag, which is the list id as a string. updateList parses it back
            // with Long.parseLong.
            view.setTag(tag);
            return view;

        }
    };
    /**
     * Receives the message sent by updateList's worker and runs on the main thread. It sets the
     * empty-view text for the current filter, installs the simpleAdapter the worker stored and
     * reapplies the saved scroll position.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            EditText filterEdit = (EditText) findViewById(R.id.filter_edit);
            String filterText = filterEdit.getText().toString().toLowerCase();
            // An empty filter counts as no filter, so the empty view then says there are no
            // records rather than that nothing was found.
            if (filterText.equals("")) filterText = null;
            TextView etv = (TextView) tabHost.getCurrentView().findViewById(R.id.empty_tree);
            if (filterText == null)
                etv.setText(R.string.td_no_records);
            else etv.setText(R.string.td_not_found);
            treeView.setAdapter(simpleAdapter);
            restorePosition();
        }
    };
    /**
     * Task id chosen from the context menu. deleteDialog reads it both when it builds the message
     * and when the deletion is confirmed.
     */
    long idToDelete = 0;
    /**
     * ADD_ACTIVITY, EDIT_ACTIVITY and the store intents sent with code 1 all fall into the default
     * branch of onActivityResult. Only the two account codes have their own handling.
     */
    private static final int ADD_ACTIVITY = 0;
    private static final int EDIT_ACTIVITY = 1;
    private static final int ACCOUNT_ACTIVITY = 201;
    private static final int GET_TOKEN_ACTIVITY = 202;
    /**
     * selectedAccountName mirrors the ACCOUNT_NAME preference. trialAccount remembers the account
     * whose permission screen was launched with GET_TOKEN_ACTIVITY, so onActivityResult can ask
     * for its token again.
     */
    String selectedAccountName = null;
    Account trialAccount = null;

    /**
     * Adapter of the drag-sort dialog in moveLists. onDrop keeps it and listsList in the same
     * order.
     */
    private ArrayAdapter<String> listsMoveAdapter = null;

    /**
     * Moves the entry in both lists: it is removed first, then inserted at index to of the
     * shortened list. Example: [A, B, C] with from 0 and to 2 becomes [B, C] and then [B, C, A].
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            String item = listsMoveAdapter.getItem(from);
            GTaskList taskList = listsList.get(from);
            listsMoveAdapter.remove(item);
            listsList.remove(taskList);

            listsMoveAdapter.insert(item, to);
            listsList.add(to, taskList);
        }
    };

    /**
     * Notice dialog. "Show later" stores false under DONT_SHOW_LAST, so onCreate shows the dialog
     * again on the next start, while the other two buttons store true. The neutral button also
     * opens a store page with request code 1.
     */
    private void showLastMessage() {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("Important Notice")
                .setNegativeButton("Show later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(DONT_SHOW_LAST, false);
                        edit.commit();
                    }
                })
                .setNeutralButton("Get EPIM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(DONT_SHOW_LAST, true);
                        edit.commit();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.priralor.android.essentialpim"));
                        startActivityForResult(intent, 1);
                    }
                })
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(DONT_SHOW_LAST, true);
                        edit.commit();
                    }
                })
                .setMessage(Html.fromHtml(getString(R.string.td_last_message)))
                .create();
        // The message view can be reached only once the dialog is shown. Here its links become
        // clickable and its text is set to 16 dip.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) d.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            }
        });
        d.show();
    }

    /**
     * Compares calendar days in the default time zone. Two nulls count as the same day, and one
     * null does not. Example: 23:59 on one day and 00:01 on the next give different DAY_OF_MONTH
     * values, so false.
     */
    public static boolean sameDate(Date date1, Date date2) {
        boolean same;
        if ((date1 == null) || (date2 == null)) {
            same = (date1 == date2);
        } else {
            same = true;
            Calendar cl1 = Calendar.getInstance();
            cl1.setTime(date1);
            Calendar cl2 = Calendar.getInstance();
            cl2.setTime(date2);

            same &= (cl1.get(Calendar.YEAR) == cl2.get(Calendar.YEAR));
            same &= (cl1.get(Calendar.MONTH) == cl2.get(Calendar.MONTH));
            same &= (cl1.get(Calendar.DAY_OF_MONTH) == cl2.get(Calendar.DAY_OF_MONTH));

        }
        return same;
    }

    /**
     * Rebuilds every tab from the database. It tries to keep the tab that was current: first by
     * its tag, and otherwise by its index clamped to the new tab count.
     */
    private void updateTreesTabs() {
        int saveCurTab;
        Log.i("TAG", "Update trees tabs");
        String saveTag;
        // Before the first build there is no current tab, so the list saved in CURRENT_LIST_ID is
        // used. A missing value gives "-1", which is skipped below.
        if (tabHost.getTabWidget().getTabCount() == 0) {
            SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            long longTag = pref.getLong(CURRENT_LIST_ID, -1);
            saveTag = String.valueOf(longTag);
        } else {
            saveTag = tabHost.getCurrentTabTag();
        }
        // A negative index (no current tab) becomes 0. Later the index is capped at the last new
        // tab: for example, index 3 with only two tabs left becomes 1.
        saveCurTab = tabHost.getCurrentTab();
        saveCurTab = saveCurTab < 0 ? 0 : saveCurTab;
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
        Cursor treesCur;
        // In picker mode only the current list gets a tab, because the parent must come from the
        // task's own list.
        if (childTaskId == 0) {
            treesCur = mDbHelper.fetchAllTaskLists();
        } else {
            treesCur = mDbHelper.fetchTaskList(curListId);
        }
        Log.i("TAG", "List(s) fetched");
        treesCur.moveToFirst();
        while (!treesCur.isAfterLast()) {
            long id = treesCur.getLong(treesCur.getColumnIndexOrThrow(_ID));
            String idS = String.valueOf(id);
            String title = treesCur.getString(treesCur.getColumnIndexOrThrow("title"));
            // The list id string is the tab tag. tcf builds the content, and updateList reads the
            // id back from the content view's tag.
            TabHost.TabSpec spec = tabHost.newTabSpec(idS).setIndicator("  " + title + "  ", null).setContent(tcf);
            tabHost.addTab(spec);
            // The indicator just added is the last child of the tab widget. Tagging it with the
            // list id lets onCreateContextMenu know which list was long-pressed.
            ViewGroup curTabView = ((ViewGroup) tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount() - 1));
            curTabView.setTag(idS);

            ViewGroup.LayoutParams layoutParams;
            layoutParams = curTabView.getLayoutParams();
            // Shrinks the indicator to 70 percent of its height, truncated to int: a height of 64
            // px becomes 44.
            layoutParams.height = (int) (layoutParams.height * 0.7);

            curTabView.setFocusableInTouchMode(true);

            // The indicator layout can have an icon or a label as its first child. Any icon is
            // hidden, and the label is taken from child 0 or 1 and restyled as a centred single
            // line at least 50 dip wide.
            TextView tv = null;
            if (ImageView.class.isInstance(curTabView.getChildAt(0))) {
                ImageView iv = (ImageView) curTabView.getChildAt(0);
                iv.setVisibility(ImageView.GONE);
            } else if (TextView.class.isInstance(curTabView.getChildAt(0))) {
                tv = (TextView) curTabView.getChildAt(0);
            }
            if (curTabView.getChildCount() > 1 && TextView.class.isInstance(curTabView.getChildAt(1))) {
                tv = (TextView) curTabView.getChildAt(1);
            }
            if (tv != null) {
                int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                tv.setPadding(left, 0, right, bottom);
                tv.setGravity(Gravity.CENTER);
                tv.setSingleLine();
                tv.setMinWidth(minWidth);
            }
            // Long-pressing a tab opens the list context menu, which onCreateContextMenu
            // recognises because the view's parent is the tab widget.
            registerForContextMenu(curTabView);
            treesCur.moveToNext();
        }
        treesCur.close();
        saveCurTab = saveCurTab > tabHost.getTabWidget().getChildCount() - 1 ? tabHost.getTabWidget().getChildCount() - 1 : saveCurTab;
        tabHost.setCurrentTab(saveCurTab);
        // The remembered tag wins over the index when given. "-1" means no list was saved.
        if (saveTag != null && !saveTag.equals("-1"))
            tabHost.setCurrentTabByTag(saveTag);
        saveCurTab = tabHost.getCurrentTab();
        // Tabs were made focusable in touch mode while they were built. Here focus moves to the
        // current tab and is then cleared, and the loop turns that focusability off again.
        tabHost.getTabWidget().focusCurrentTab(saveCurTab);
        tabHost.getTabWidget().clearFocus();
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.getTabWidget().getChildTabViewAt(i).setFocusableInTouchMode(false);
        }
        Log.i("TAG", "Updated trees tabs");

    }

    /**
     * Linear search of tasksList by id, returning -1 when the id is absent, for example for a
     * hidden completed task. Callers that pass the result straight to tasksList.get rely on the id
     * being present.
     */
    private int indexOfTaskId(long taskId) {
        for (int i = 0; i < tasksList.size(); i++) {
            GTask eachTask = tasksList.get(i);
            if (eachTask.id == taskId)
                return i;
        }
        return -1;
    }

    /**
     * Reads the savedpos and savedtop columns of the current list's row. When the tree has no more
     * rows than savedPos (savedPos 10 with 8 rows, say), the list keeps its default position. The
     * cursor is closed in every case.
     */
    private void restorePosition() {
        Cursor tlistCur = mDbHelper.fetchTaskList(curListId);
        try {
            tlistCur.moveToFirst();
            int savedPos = tlistCur.getInt(tlistCur.getColumnIndexOrThrow("savedpos"));
            if (treeView.getCount() <= savedPos) return;
            int savedTop = tlistCur.getInt(tlistCur.getColumnIndexOrThrow("savedtop"));
            treeView.setSelectionFromTop(savedPos, savedTop);
            Log.i("TAG", "Restored pos: " + savedPos + " top: " + savedTop);
        } finally {
            tlistCur.close();
        }
    }

    /**
     * Reloads the current tab's tasks. With updateView false it only rebuilds tasksList and its
     * parent and child links, which onActivityResult uses to find a task before deleting it.
     */
    private void updateList(final boolean updateView) {

        Log.i("TAG", "UPDATING");
        View v = tabHost.getCurrentView();
        TextView etv = (TextView) v.findViewById(R.id.empty_tree);
        etv.setText(R.string.td_loading);
        long lid = Long.parseLong((String) v.getTag());
        curListId = lid;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Persisting the list id lets the next start reopen the same tab.
        editor.putLong(CURRENT_LIST_ID, curListId);
        editor.commit();
        EditText filterEdit = (EditText) findViewById(R.id.filter_edit);
        final String filterText = filterEdit.getText().toString().toLowerCase();
        // Matching ignores case: both the filter and the task text are lowercased.
        final String finalFilterText = (filterText.equals("")) ? null : filterText;
        final ToDoTreeView activity = this;
        treeView = (TreeViewList) v.findViewById(R.id.todo_tree);

        // ORDER_BY defaults to title order; see sortSelected for the encoding.
        int orderBy = preferences.getInt(ORDER_BY, TasksDbAdapter.SORT_TITLE);

        Cursor tCur = mDbHelper.fetchAllTasks(lid, orderBy);

        Log.i("TAG", "Fetched tasks");
        tasksList = new ArrayList<GTask>();

        ArrayList<GTask> linearList = new ArrayList<GTask>();

        tCur.moveToFirst();
        if (!tCur.isAfterLast()) {
            do {
                GTask newTask = GTask.fromCursor(mDbHelper, tCur);
                // Picker mode drops the task being re-parented. Its children then never find their
                // parent in the loop below, so the whole subtree is left out. A task hidden as
                // completed has the same effect on its children. A parentId of null or 0 means top
                // level.
                if ((childTaskId == 0) || (newTask.id != childTaskId)) {
                    if (!hideCompleted || newTask.completion != 100)
                        if ((newTask.parentId == null) || (newTask.parentId == 0))
                            tasksList.add(newTask);
                        else linearList.add(newTask);
                }
            } while (tCur.moveToNext());
        }
        tCur.close();
        Log.i("TAG", "tasksList: " + tasksList.size());
        Log.i("TAG", "linearList: " + linearList.size());

        manager = new InMemoryTreeStateManager<GTask>();

        // True only when at least one child task was loaded and no filter is active. The adapter
        // then indents rows and hides the item padding.
        boolean hasChilds = (linearList.size() > 0) && (finalFilterText == null);
        int added;
        // Each pass walks linearList backwards, so removing the current entry is safe. A child is
        // inserted right after its parent once that parent is in tasksList, and passes repeat
        // until none adds anything. Example: [A] with pending B (parent A) and C (parent B)
        // becomes [A, B] in pass one, [A, B, C] in pass two, and pass three stops. Siblings keep
        // cursor order: B2 is inserted first, then B1 in front of it.
        do {
            added = 0;
            for (int i = linearList.size() - 1; i >= 0; i--) {
                GTask cTask = linearList.get(i);
                int parIndex = indexOfTaskId(cTask.parentId);
                if (parIndex != -1) {
                    // These links are used by the worker for the tree, by deleteDialog to choose
                    // its message and by copyWithChildsToList to walk the subtree.
                    cTask.parent = tasksList.get(parIndex);
                    cTask.parent.childs.add(cTask);
                    tasksList.add(parIndex + 1, cTask);
                    added++;
                    linearList.remove(i);
                }
            }
        } while (added > 0);

        Log.i("TAG", "Created internal list");

        if (updateView) {

            // The tree manager and adapter are built on a worker thread. Only the handler message
            // touches the list view, on the main thread. tasksList and manager are fields that
            // each call replaces, so the worker keeps those of its own call, and only the worker
            // of the latest call hands its adapter on.
            final List<GTask> rows = tasksList;
            final TreeStateManager<GTask> rowsManager = manager;
            new Thread() {
                @Override
                public void run() {
                    Log.i("TAG", "Updating list view");
                    // tasksList order puts each parent before its children, so the parent node
                    // already exists when a child is added under it. A child of a parent stored as
                    // not expanded collapses that parent again.
                    for (int i = 0; i < rows.size(); i++) {
                        GTask cTask = rows.get(i);
                        // With a filter, matches on title or notes are added flat at the top
                        // level, with no tree.
                        if (finalFilterText != null) {
                            if (cTask.title.toLowerCase().contains(finalFilterText) || ((cTask.notes != null) && cTask.notes.toLowerCase().contains(finalFilterText))) {
                                rowsManager.addAfterChild(null, cTask, null);
                            }
                        } else {
                            rowsManager.addAfterChild(cTask.parent, cTask, null);
                            if (cTask.parent != null)
                                if (cTask.parent.expanded == false)
                                    rowsManager.collapseDirectChildren(cTask.parent);
                        }

                    }
                    // Check boxes are shown only in normal mode.
                    ToDoTreeView.SimpleStandardAdapter rowsAdapter = new ToDoTreeView.SimpleStandardAdapter(activity, rowsManager, LEVEL_NUMBER, (childTaskId == 0));
                    rowsAdapter.hasChilds = hasChilds;
                    rowsAdapter.parentTaskId = parentTaskId;

                    Log.i("TAG", "Updated list view");
                    if (rowsManager == manager) {
                        simpleAdapter = rowsAdapter;
                        handler.sendEmptyMessage(0x01);
                    }
                }
            }.start();
        }
    }

    /**
     * Reloads the current tab and refreshes its view.
     */
    private void updateList() {

        updateList(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todo_tree_view);
        // SDK level above 10 means an action bar exists. The isEPIM build shows it with an up
        // arrow and hides the filter divider.
        if (isEPIM() && (android.os.Build.VERSION.SDK_INT > 10)) {
            ImageView iv = (ImageView) findViewById(R.id.filter_divider);
            iv.setVisibility(ImageView.GONE);
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    ab.setIcon(R.drawable.todo);
            }
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            EditText et = (EditText) findViewById(R.id.filter_edit);
            et.setBackgroundResource(android.R.drawable.editbox_background);
        }
        setProgressBarIndeterminateVisibility(false);

        // Only on a fresh start, never when state is being restored, and not in the isEPIM build.
        if ((savedInstanceState == null) && !isEPIM()) {
            BootReceiver br = new BootReceiver();
            br.onReceive(context, null);
        }


        // The listeners are attached before any sync starts, and the first sync happens in
        // onStart.
        sync = new Syncronizer(this);
        sync.endListener = endListener;
        sync.startStopListener = startStopListener;


        Bundle extras = getIntent().getExtras();
        childTaskId = 0;
        if (extras != null) {
            // getLong gives 0 when an extra is absent, so a plain launch stays in normal mode.
            childTaskId = extras.getLong(CHILD_ID);
            parentTaskId = extras.getLong(PARENT_ID);

            // A reminder time hands over to RemindersView, which is opened on top of this
            // activity.
            if (extras.getSerializable(ALERT_TIME) != null) {
                Intent i = new Intent(context, RemindersView.class);
                i.putExtra(ALERT_TIME, extras.getSerializable(ALERT_TIME));
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, ADD_ACTIVITY);
            }
        }


        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        boolean notFirst = preferences.getBoolean(NOT_FIRST, false);
        hideCompleted = preferences.getBoolean(HIDE_COMPLETED, false);
        curListId = preferences.getLong(CURRENT_LIST_ID, -1);

        if (!isEPIM()) {
            if (!preferences.getBoolean(DONT_SHOW_LAST, false)) {
                showLastMessage();
            }
        }
        final SharedPreferences.Editor editor = preferences.edit();
        // NOT_FIRST is stored at once, but the local notFirst still holds the old value, so
        // firstStartDialog runs on this start only.
        if (!notFirst) {
            editor.putBoolean(NOT_FIRST, true);
        }
        editor.commit();
        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Every tab switch reloads that tab's tasks.
                int saveCurTab = tabHost.getCurrentTab();
                tabHost.getTabWidget().focusCurrentTab(saveCurTab);
                updateList();
            }
        });

        mDbHelper = TasksDbAdapter.getInstance(this);
        mDbHelper.resetTaskListsPos();

        // Built here and again in onStart, which saves the scroll position first.
        updateTreesTabs();

        if (childTaskId == 0) {
            ((EditText) findViewById(R.id.add_bar_title)).requestFocus();
        } else setTitle(R.string.td_select_parent);

        View buttonsView = findViewById(R.id.parent_buttons);
        View addBar = findViewById(R.id.add_bar);
        if (childTaskId == 0) {
            buttonsView.setVisibility(LinearLayout.GONE);
            addBar.setVisibility(LinearLayout.VISIBLE);

            ImageButton addButton = (ImageButton) findViewById(R.id.add_bar_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addButtonPressed();
                }
            });

            EditText addTitle = (EditText) findViewById(R.id.add_bar_title);
            addTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_NULL covers the hardware Enter key. Returning false leaves the default
                    // editor handling in place.
                    if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        addButtonPressed();
                    }
                    return false;
                }
            });


            EditText filterEdit = (EditText) findViewById(R.id.filter_edit);
            filterEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // On every edit the clear button is shown only when text is present, the saved
                // position resets to the top, and the list reloads with the new filter.
                @Override
                public void afterTextChanged(Editable s) {
                    Button b = (Button) findViewById(R.id.filter_clear_button);
                    TextView e = (TextView) findViewById(R.id.empty_tree);
                    if (s.toString().length() != 0) {
                        b.setVisibility(Button.VISIBLE);
                        e.setText(R.string.td_not_found);
                    } else {
                        b.setVisibility(Button.GONE);
                        e.setText(R.string.td_no_records);
                    }
                    savePosition(0, 0);
                    updateList();
                }
            });

            // treeView was set by tcf while updateTreesTabs built the current tab.
            registerForContextMenu(treeView);
        } else {
            buttonsView.setVisibility(LinearLayout.VISIBLE);
            addBar.setVisibility(LinearLayout.GONE);
            Button cancelButton = (Button) findViewById(R.id.parent_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            // Parent id 0 means top level, the same as updateList treats it.
            Button noneButton = (Button) findViewById(R.id.parent_none_button);
            noneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra(PARENT_ID, 0);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
        }

        if (!notFirst) {
            firstStartDialog();
        }
        boolean pro = proVersion();
        Log.i(TO_DO_TREE_TAG, "Pro: " + pro);
    }

    /**
     * Saves the position and rebuilds the tabs on each start. A full sync runs only in normal mode
     * and when edited is false. edited is then cleared either way, so a value set by
     * onActivityResult skips exactly one sync.
     */
    @Override
    protected void onStart() {
        super.onStart();
        savePosition();
        updateTreesTabs();
        if ((edited == false) && (childTaskId == 0))
            sync.sync(false);
        edited = false;
    }


    /**
     * Stores the first visible row index and its pixel offset in the current list's database row.
     */
    private void savePosition(int savePos, int saveTop) {

        mDbHelper.saveTaskListPos(curListId, savePos, saveTop);
        Log.i("TAG", "Saved pos: " + savePos + " top: " + saveTop);
    }

    /**
     * Reads the position from the current tab's tree. Example: row 5 first visible with 12 px
     * scrolled off gives (5, -12), which restorePosition passes to setSelectionFromTop. An empty
     * tree has no child 0, so the offset stays 0.
     */
    private void savePosition() {
        View v = tabHost.getCurrentView();
        if (v != null) {
            treeView = (TreeViewList) v.findViewById(R.id.todo_tree);
            if (treeView != null) {

                int savePos = treeView.getFirstVisiblePosition();
                int saveTop = 0;
                View cv = treeView.getChildAt(0);
                if (cv != null) saveTop = cv.getTop();
                savePosition(savePos, saveTop);
            }
        }
    }

    /**
     * Picker mode has no options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        if (childTaskId != 0)
            return result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.todo_main_menu, menu);
        result = true;
        return result;
    }

    /**
     * The menu is rebuilt on every open so that its labels follow the current state. Sync-now
     * needs a stored account and is hidden in the isEPIM build. Delete-list is hidden while fewer
     * than two tabs exist, so the last list cannot be deleted from here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        if (childTaskId != 0)
            return result;
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.todo_main_menu, menu);

        MenuItem mi;
        if (hideCompleted) {
            mi = menu.findItem(R.id.menu_hide);
            mi.setTitle(getString(R.string.td_unhide_completed));
        }
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        String acName = preferences.getString(ACCOUNT_NAME, null);
        mi = menu.findItem(R.id.menu_sync_now);
        if ((acName == null) || (acName.length() == 0) || (isEPIM())) {
            mi.setVisible(false);
        } else {
            mi.setVisible(true);
        }

        mi = menu.findItem(R.id.menu_upgrade);
        mi.setVisible(!proVersion() && !isEPIM());

        mi = menu.findItem(R.id.menu_important);
        mi.setVisible(!isEPIM());

        mi = menu.findItem(R.id.menu_about);
        mi.setVisible(!isEPIM());

        if (tabHost.getTabWidget().getTabCount() < 2) {
            menu.findItem(R.id.mmenu_delete_list).setVisible(false);
        } else {
            menu.findItem(R.id.mmenu_delete_list).setVisible(true);
        }


        result = true;
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_add_task) {
            createTask();
        } else if (item.getItemId() == R.id.menu_sync_settings) {
            accountsDialog();
        } else if (item.getItemId() == R.id.mmenu_add_list) {
            newList();
        } else if (item.getItemId() == R.id.mmenu_rename_list) {
            renameList(curListId);
        } else if (item.getItemId() == R.id.mmenu_change_order) {
            moveLists();
        } else if (item.getItemId() == R.id.mmenu_delete_list) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.td_sure_to_delete_list);
            builder.setNegativeButton(R.string.td_no, null);
            builder.setPositiveButton(R.string.td_yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // The deleted list is also dropped from CURRENT_LIST_ID, so a later
                            // start does not look for it.
                            mDbHelper.deleteTaskList(curListId, false);
                            sync.sync(true);

                            SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(CURRENT_LIST_ID);
                            editor.commit();
                            savePosition();
                            updateTreesTabs();
                        }
                    }
            );
            builder.show();


        } else if (item.getItemId() == R.id.menu_search) {
            // Shows the filter bar, focuses its field and asks for the soft keyboard, the same as
            // onSearchRequested.
            if (isEPIM() && (android.os.Build.VERSION.SDK_INT > 10)) {
                ImageView iv = (ImageView) findViewById(R.id.filter_divider);
                iv.setVisibility(ImageView.VISIBLE);
            }
            View filter = findViewById(R.id.filter_layout);
            EditText fText = (EditText) findViewById(R.id.filter_edit);
            filter.setVisibility(View.VISIBLE);
            fText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(fText, InputMethodManager.SHOW_IMPLICIT);
        } else if (item.getItemId() == R.id.menu_hide) {
            SharedPreferences pr = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            final SharedPreferences.Editor editor = pr.edit();
            // Unhiding removes the key instead of writing false, and the default read in onCreate
            // is false.
            if (hideCompleted) {
                editor.remove(HIDE_COMPLETED);
                hideCompleted = false;
            } else {
                editor.putBoolean(HIDE_COMPLETED, true);
                hideCompleted = true;
            }
            editor.commit();
            updateList();
        } else if (item.getItemId() == R.id.menu_sort) {
            sortDialog();
        } else if (item.getItemId() == R.id.menu_about) {
            showAbout();
        } else if (item.getItemId() == R.id.menu_sync_now) {
            sync.sync(false);
        } else if (item.getItemId() == R.id.menu_upgrade) {
            upgradeDialog();
        } else if (item.getItemId() == R.id.menu_important) {
            showLastMessage();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Serves two sources: the task tree, and tab indicators, found by their parent being the tab
     * widget. The list items get their own click listeners bound to the tab's list id, so
     * onContextItemSelected only has to handle the task items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        if (v == treeView)
            inflater.inflate(R.menu.todo_context_menu, menu);
        if (v.getParent().equals(tabHost.getTabWidget())) {
            final String tag = (String) v.getTag();
            inflater.inflate(R.menu.lists_context_menu, menu);

            menu.findItem(R.id.td_cmenu_rename_list).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // tag is the list id that updateTreesTabs stored on the indicator.
                    renameList(Long.parseLong(tag));
                    return true;
                }
            });

            menu.findItem(R.id.td_cmenu_add_list).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    newList();
                    return true;
                }
            });
            menu.findItem(R.id.td_cmenu_change_order).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    moveLists();
                    return true;
                }
            });
            if (tabHost.getTabWidget().getTabCount() < 2) {
                menu.findItem(R.id.td_cmenu_delete_list).setVisible(false);
            } else {
                menu.findItem(R.id.td_cmenu_delete_list).setVisible(true);

                menu.findItem(R.id.td_cmenu_delete_list).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.td_sure_to_delete_list);
                        builder.setNegativeButton(R.string.td_no, null);
                        builder.setPositiveButton(R.string.td_yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        mDbHelper.deleteTaskList(Long.parseLong(tag), false);
                                        sync.sync(true);
                                        savePosition();
                                        updateTreesTabs();
                                    }
                                }
                        );
                        builder.show();
                        return true;
                    }
                });
            }


        }
    }

    /**
     * info.id is the task id, because the adapter's getItemId returns it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.menu_delete_task) {
            idToDelete = info.id;
            deleteDialog();
        } else if (item.getItemId() == R.id.menu_edit_task) {
            editTask(info.id);
        } else if (item.getItemId() == R.id.menu_add_child) {
            addChild(info.id);
        } else if (item.getItemId() == R.id.menu_move_to_list) {
            moveToList(info.id);
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Only normal mode opens the filter bar; picker mode reports the request as unhandled.
     */
    @Override
    public boolean onSearchRequested() {
        boolean handled = false;
        if (childTaskId == 0) {
            if (isEPIM() && (android.os.Build.VERSION.SDK_INT > 10)) {
                ImageView iv = (ImageView) findViewById(R.id.filter_divider);
                iv.setVisibility(ImageView.VISIBLE);
            }
            View filter = findViewById(R.id.filter_layout);
            EditText fText = (EditText) findViewById(R.id.filter_edit);
            filter.setVisibility(View.VISIBLE);
            fText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(fText, InputMethodManager.SHOW_IMPLICIT);
            handled = super.onSearchRequested();
        }
        return handled;
    }


    @Override
    public void onBackPressed() {
        // The sync token is dropped on each back press. When the filter bar is open, back empties
        // it, which reloads the list through the TextWatcher, and hides it instead of leaving.
        // hideFilter hides the bar only when the text is empty, so clearing comes first.
        sync.authToken = null;
        View filter = findViewById(R.id.filter_layout);
        if (filter.getVisibility() != View.GONE) {
            clearFilter(null);
            hideFilter();
        } else super.onBackPressed();
    }

    /**
     * The message depends on whether the task has children. The task is looked up again by
     * idToDelete when the deletion is confirmed.
     */
    private void deleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String mess = getString(R.string.td_sure_to_delete);
        GTask t = tasksList.get(indexOfTaskId(idToDelete));
        if (t.childs.size() > 0)
            mess = getString(R.string.td_sure_to_delete_sub);

        builder.setMessage(mess)
                .setCancelable(true)
                .setPositiveButton(R.string.td_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GTask t = tasksList.get(indexOfTaskId(idToDelete));
                        // The reminders are refreshed only for an incomplete task whose alert time
                        // has already passed. Example: completion 40 and an alert an hour ago give
                        // true.
                        boolean updateAlarm = (t.completion != 100) && (t.alertTime != null) && t.alertTime.before(new Date());
                        t.delete(false);
                        savePosition();
                        updateList();
                        showToast(getString(R.string.td_task_deleted));
                        if (updateAlarm) {
                            RemindersView.renotify(context, true);
                        }
                        sync.sync(true);
                    }
                }).setNegativeButton(R.string.td_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ACCOUNT_ACTIVITY reopens the account chooser after an account was added.
        // GET_TOKEN_ACTIVITY asks for the token again if the user granted access. Any other code
        // is the editor or a store page.
        switch (requestCode) {
            case ACCOUNT_ACTIVITY:
                trialAccount = null;
                accountsDialog();
                break;
            case GET_TOKEN_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    if (trialAccount != null) {
                        AccountManager manager = AccountManager.get(this);
                        gotAccount(manager, trialAccount);
                    }
                }
                trialAccount = null;
                break;
            default:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // -1 means the editor asked for no deletion. updateList(false) first
                            // reloads tasksList so that the id is looked up in current data. The
                            // task is deleted, and the view is then refreshed.
                            long deleteId = extras.getLong("delete_task_id", -1);
                            if (deleteId != -1) {
                                updateList(false);
                                int taskIndex = indexOfTaskId(deleteId);
                                if (taskIndex != -1) {
                                    tasksList.get(taskIndex).delete(false);
                                    updateList();
                                }
                            }
                        }

                    }
                    // Any successful return triggers a commit-only sync.
                    sync.sync(true);
                }
        }
        edited = true;
    }

    /**
     * The new task opens in the editor with the chosen task as its parent.
     */
    private void addChild(long id) {
        savePosition();
        Intent i = new Intent(this, TaskEdit.class);
        i.putExtra(PARENT_ID, id);
        startActivityForResult(i, ADD_ACTIVITY);
    }

    private void createTask() {
        savePosition();
        // The keyboard stays hidden when control returns to this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Intent i = new Intent(this, TaskEdit.class);
        startActivityForResult(i, ADD_ACTIVITY);
    }

    /**
     * An id missing from tasksList shows an error toast and opens nothing. Otherwise the task id
     * and any parent id go to the editor.
     */
    private void editTask(long id) {
        if (indexOfTaskId(id) < 0) {
            Toast.makeText(context, "Some error occured", Toast.LENGTH_LONG).show();
            return;
        }

        savePosition();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Intent i = new Intent(this, TaskEdit.class);
        i.putExtra(_ID, id);
        GTask t = tasksList.get(indexOfTaskId(id));
        if (t.parentId != null)
            i.putExtra(PARENT_ID, t.parentId);
        startActivityForResult(i, EDIT_ACTIVITY);
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * A non-empty title is stored straight away as a top-level task in the current list. An empty
     * field opens the full editor instead.
     */
    private void addButtonPressed() {
        EditText addTitle = (EditText) findViewById(R.id.add_bar_title);
        String title = addTitle.getText().toString();
        if (title.length() > 0) {
            GTask t = new GTask(mDbHelper);
            t.title = title;
            t.listId = new Long(curListId);
            t.StoreNoChildCheck();
            savePosition();
            updateList();
            addTitle.setText("");
            sync.sync(true);
        } else createTask();
    }

    /**
     * The positive button's listener is replaced after show(), once the button exists, so an empty
     * name only shows a toast and leaves the dialog open. A valid name creates the list, makes it
     * current, rebuilds the tabs, selects the last tab and moves focus to that tab content's
     * td_tree_dumbEdit.
     */
    private void newList() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.td_enter_list_name);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        // The suggested name comes from mDbHelper.newListName.
        input.setText(mDbHelper.newListName());
        alert.setView(input);
        alert.setPositiveButton(R.string.td_ok, null);
        alert.setNegativeButton(R.string.td_cancel, null);
        final AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        final View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {
                String value = input.getText().toString();
                if (value.trim().length() == 0) {
                    Toast.makeText(context, R.string.td_err_empty_list_name, Toast.LENGTH_LONG).show();
                } else {
                    final GTaskList tl = new GTaskList(mDbHelper);
                    tl.title = value;
                    tl.updated = new Date();
                    tl.Store();
                    sync.sync(true);
                    dialog.dismiss();
                    curListId = new Long(tl.id);
                    SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(CURRENT_LIST_ID, curListId);
                    editor.commit();
                    updateTreesTabs();
                    tabHost.setCurrentTab(tabHost.getTabWidget().getChildCount() - 1);
                    tabHost.getTabWidget().getChildTabViewAt(tabHost.getTabWidget().getTabCount() - 1).setFocusableInTouchMode(true);
                    tabHost.getTabWidget().getChildTabViewAt(tabHost.getTabWidget().getTabCount() - 1).requestFocusFromTouch();
                    tabHost.getTabWidget().getChildTabViewAt(tabHost.getTabWidget().getTabCount() - 1).setFocusableInTouchMode(false);
                    EditText edit = (EditText) tabHost.getCurrentView().findViewById(R.id.td_tree_dumbEdit);
                    edit.requestFocusFromTouch();

                }
            }
        };
        Button theButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        theButton.setOnClickListener(ocl);
    }

    /**
     * The list is read once and kept on the input's tag. The OK button uses the same replaced
     * listener as newList, so a blank name keeps the dialog open.
     */
    private void renameList(long listId) {

        Cursor lcur = mDbHelper.fetchTaskList(listId);
        lcur.moveToFirst();
        final GTaskList tl = GTaskList.fromCursor(mDbHelper, lcur);
        lcur.close();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.td_edit_name);
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setText(tl.title);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        input.setSelectAllOnFocus(true);
        input.setTag(tl);
        alert.setView(input);
        alert.setPositiveButton(R.string.td_ok, null);
        alert.setNegativeButton(R.string.td_cancel, null);
        final AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        final View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {
                String value = input.getText().toString();
                if (value.trim().length() == 0) {
                    Toast.makeText(context, R.string.td_err_empty_list_name, Toast.LENGTH_LONG).show();
                } else {
                    final GTaskList tl = (GTaskList) input.getTag();
                    tl.title = value;
                    tl.updated = new Date();
                    tl.Store();
                    sync.sync(true);
                    savePosition();
                    updateTreesTabs();
                    dialog.dismiss();
                }
            }
        };
        Button theButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        theButton.setOnClickListener(ocl);


    }

    /**
     * Offers the device's accounts of type com.google and preselects the stored one. If the stored
     * account is absent or none is stored, the account settings are cleared and a sync order falls
     * back to title order, since SORT_GOOGLE is offered only with an account. Picking a different
     * account invalidates the token and requests a new one.
     */
    void accountsDialog() {
        final SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        selectedAccountName = settings.getString(ACCOUNT_NAME, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final AccountManager manager = AccountManager.get(this);
        final Account[] accounts = manager.getAccountsByType("com.google");
        final int size = accounts.length;

        if (size == 0)
            builder.setTitle(R.string.td_err_add_account);
        else builder.setTitle(R.string.td_select_account);
        String[] names = new String[size];
        boolean foundAcc = false;

        int index = -1;
        for (int i = 0; i < size; i++) {

            if (accounts[i].name.equals(selectedAccountName)) {
                index = i;
                foundAcc = true;
            }
            names[i] = accounts[i].name;
        }
        if (foundAcc == false) {
            final SharedPreferences.Editor editor = settings.edit();
            int orderBy = settings.getInt(ORDER_BY, TasksDbAdapter.SORT_TITLE);
            if (orderBy == TasksDbAdapter.SORT_GOOGLE)
                editor.putInt(ORDER_BY, TasksDbAdapter.SORT_TITLE);
            editor.remove(ACCOUNT_NAME);
            editor.remove(LAST_SYNC_DATE);
            editor.commit();
            selectedAccountName = null;
            savePosition();
            updateList();
        }

        builder.setSingleChoiceItems(names, index, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (!accounts[item].name.equals(selectedAccountName)) {
                    manager.invalidateAuthToken("com.google", null);
                    gotAccount(manager, accounts[item]);
                }
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.td_create_account, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                createAccount(manager);
            }
        });

        // Turns syncing off: the token is dropped, the account settings are cleared, a sync order
        // falls back to title order, and the list reloads.
        builder.setNegativeButton(R.string.td_dont_sync, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                manager.invalidateAuthToken("com.google", null);
                final SharedPreferences.Editor editor = settings.edit();
                int orderBy = settings.getInt(ORDER_BY, TasksDbAdapter.SORT_TITLE);
                if (orderBy == TasksDbAdapter.SORT_GOOGLE)
                    editor.putInt(ORDER_BY, TasksDbAdapter.SORT_TITLE);
                editor.remove(ACCOUNT_NAME);
                editor.remove(LAST_SYNC_DATE);
                editor.commit();
                sync.authToken = null;
                savePosition();
                updateList();
                setProgressBarIndeterminateVisibility(false);

            }
        });

        builder.show();
    }

    /**
     * getResult blocks, so it runs on a worker thread, and only the returned intent is launched on
     * the main thread. FLAG_ACTIVITY_NEW_TASK is cleared because with it startActivityForResult
     * returns a cancel at once instead of the real result. Exceptions are dropped silently.
     */
    void createAccount(final AccountManager manager) {

        new Thread() {
            public void run() {
                try {
                    final Bundle bundle = manager.addAccount(
                            "com.google", null, null, null, null, null, null).getResult();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                                    Intent intent = (Intent) bundle.getParcelable(
                                            AccountManager.KEY_INTENT);
                                    int flags = intent.getFlags();
                                    flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                    intent.setFlags(flags);
                                    startActivityForResult(intent, ACCOUNT_ACTIVITY);
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Asks for a token of type "cl" without prompting. If the bundle holds a permission intent,
     * the account is remembered in trialAccount and the intent is launched with
     * GET_TOKEN_ACTIVITY. If it holds a token, authenticatedAccount stores the choice.
     */
    private void gotAccount(final AccountManager manager, final Account account) {

        new Thread() {
            public void run() {
                try {
                    final Bundle bundle = manager.getAuthToken(account, "cl", false, null, null).getResult();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                                    Intent intent = (Intent) bundle.getParcelable(
                                            AccountManager.KEY_INTENT);
                                    int flags = intent.getFlags();
                                    flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                    intent.setFlags(flags);
                                    trialAccount = account;
                                    startActivityForResult(intent, GET_TOKEN_ACTIVITY);
                                } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    authenticatedAccount(
                                            account.name,
                                            bundle.getString(AccountManager.KEY_AUTHTOKEN));
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Stores the account, switches the order to SORT_GOOGLE and removes LAST_SYNC_DATE. It then
     * drops sync.authToken and starts a full sync.
     */
    private void authenticatedAccount(String accountName, String authToken) {

        selectedAccountName = new String(accountName);
        Log.i(TO_DO_TREE_TAG, selectedAccountName);

        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(ACCOUNT_NAME, selectedAccountName);
        editor.putInt(ORDER_BY, TasksDbAdapter.SORT_GOOGLE);
        editor.remove(LAST_SYNC_DATE);
        editor.commit();
        sync.authToken = null;
        sync.sync(false);
    }

    /**
     * Entries are added in sort-code order: the sync entry only while an account is stored, then
     * title, start, due and priority. The active key is marked.
     */
    private void sortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.td_cancel, null);
        ArrayList<CharSequence> list = new ArrayList<CharSequence>();
        SharedPreferences pr = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        String account = pr.getString(ACCOUNT_NAME, null);
        int orderBy = pr.getInt(ORDER_BY, TasksDbAdapter.SORT_TITLE);
        if (account != null) {
            String google = getString(R.string.td_sort_google);
            if (orderBy == TasksDbAdapter.SORT_GOOGLE)
                google += " " + MARK_SIGN;
            list.add(google);
        }
        String byTitle = getString(R.string.td_sort_title);
        if (orderBy == TasksDbAdapter.SORT_TITLE) {
            byTitle += " " + DOWN_ARROW;
        } else if (orderBy == TasksDbAdapter.SORT_TITLE_D) {
            byTitle += " " + UP_ARROW;
        }
        list.add(byTitle);

        String byStart = getString(R.string.td_sort_start);
        if (orderBy == TasksDbAdapter.SORT_START) {
            byStart += " " + DOWN_ARROW;
        } else if (orderBy == TasksDbAdapter.SORT_START_D) {
            byStart += " " + UP_ARROW;
        }
        list.add(byStart);

        String byDue = getString(R.string.td_sort_due);
        if (orderBy == TasksDbAdapter.SORT_DUE) {
            byDue += " " + DOWN_ARROW;
        } else if (orderBy == TasksDbAdapter.SORT_DUE_D) {
            byDue += " " + UP_ARROW;
        }
        list.add(byDue);

        String byPrior = getString(R.string.td_sort_prior);
        if (orderBy == TasksDbAdapter.SORT_PRIOR) {
            byPrior += " " + DOWN_ARROW;
        } else if (orderBy == TasksDbAdapter.SORT_PRIOR_D) {
            byPrior += " " + UP_ARROW;
        }
        list.add(byPrior);

        CharSequence[] items = new CharSequence[list.size()];
        items = list.toArray(items);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                sortSelected(which);
            }
        });
        builder.show();
    }

    /**
     * ORDER_BY holds TasksDbAdapter's sort codes: 0 is the sync account's order, offered only
     * while an account is set. 1 is title, 2 start, 3 due and 4 priority. The sign gives the
     * direction: positive shows the down arrow, negative the up arrow. Choosing the current key
     * again flips the sign.
     */
    private void sortSelected(int type) {
        SharedPreferences pr = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        String account = pr.getString(ACCOUNT_NAME, null);
        int orderBy = pr.getInt(ORDER_BY, TasksDbAdapter.SORT_TITLE);
        if (account == null)
            type++;
        if (type == Math.abs(orderBy)) {
            orderBy = -orderBy;
        } else {
            orderBy = type;
        }

        final SharedPreferences.Editor editor = pr.edit();
        editor.putInt(ORDER_BY, orderBy);
        editor.commit();
        savePosition(0, 0);
        updateList();
    }

    /**
     * The list is reloaded after a configuration change, with its position saved first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        savePosition();
        updateList();

    }

    /**
     * Clearing the text fires the filter TextWatcher, which reloads the list.
     */
    public void clearFilter(View view) {
        ((EditText) findViewById(R.id.filter_edit)).setText("");
    }

    /**
     * The bar is hidden only while its text is empty, so an active filter stays visible.
     */
    protected void hideFilter() {
        View filter = findViewById(R.id.filter_layout);
        EditText fText = (EditText) findViewById(R.id.filter_edit);
        if ((filter.getVisibility() == View.VISIBLE) && (fText.getText().toString().length() == 0)) {
            if (isEPIM() && (android.os.Build.VERSION.SDK_INT > 10)) {
                ImageView iv = (ImageView) findViewById(R.id.filter_divider);
                iv.setVisibility(ImageView.GONE);
            }
            filter.setVisibility(View.GONE);
        }
    }

    /**
     * If the version lookup fails, the dialog has no title. Links are added after show(), once the
     * message view exists.
     */
    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            builder.setTitle(String.format(getString(R.string.td_about_title), getString(R.string.td_app_name), packageInfo.versionName));
        } catch (Exception e) {
        }
        builder.setMessage(R.string.td_about_text);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.td_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        Linkify.addLinks(message, Linkify.ALL);
    }

    /**
     * Lists are loaded in cursor order into listsList, whose positions match the dialog rows. Each
     * row has a dark top line for the first entry and a light one for the others, and a checkmark
     * on the current list. Choosing another list copies the task and its subtree there, deletes
     * the original, rebuilds the tabs, refreshes alarms and notifications and syncs. Choosing the
     * current list does nothing.
     */
    private void moveToList(final long taskId) {
        Cursor lCur = mDbHelper.fetchAllTaskLists();
        startManagingCursor(lCur);
        ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
        listsList = new ArrayList<GTaskList>();
        lCur.moveToFirst();
        while (!lCur.isAfterLast()) {
            GTaskList tl = GTaskList.fromCursor(mDbHelper, lCur);
            CharSequence name = tl.title;
            itemsList.add(name);
            listsList.add(tl);
            lCur.moveToNext();

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);

        ListAdapter adapter = new ArrayAdapter<CharSequence>(this, R.layout.list_dialog_item, R.id.lists_text, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.lists_text);
                tv.setText(items[position]);
                tv.setTextColor(getResources().getColorStateList(android.R.color.primary_text_light));
                View iv;
                if (position == 0) {
                    iv = v.findViewById(R.id.lists_topdarkline);
                    iv.setVisibility(ImageView.VISIBLE);
                    iv = v.findViewById(R.id.lists_topline);
                    iv.setVisibility(ImageView.GONE);

                } else {
                    iv = v.findViewById(R.id.lists_topline);
                    iv.setVisibility(ImageView.VISIBLE);
                    iv = v.findViewById(R.id.lists_topdarkline);
                    iv.setVisibility(ImageView.GONE);

                }
                iv = v.findViewById(R.id.lists_bottomline);
                iv.setVisibility(ImageView.GONE);

                if (curListId == listsList.get(position).id) {
                    iv = v.findViewById(R.id.lists_checkmark);
                    iv.setVisibility(ImageView.VISIBLE);
                } else {
                    iv = v.findViewById(R.id.lists_checkmark);
                    iv.setVisibility(ImageView.INVISIBLE);
                }

                return v;
            }
        };


        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                GTaskList tl = listsList.get(item);
                if (tl.id != curListId) {
                    GTask foundTask = tasksList.get(indexOfTaskId(taskId));
                    copyWithChildsToList(foundTask, tl);
                    foundTask.delete(false);
                    savePosition();
                    updateTreesTabs();
                    RemindersView.realarm(context);
                    RemindersView.renotify(context, true);
                    sync.sync(true);
                }
            }
        };

        builder.setAdapter(adapter, ocl);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.td_cancel, null);
        AlertDialog ad = builder.show();
        ad.getListView().setDivider(null);

    }

    /**
     * Dragging reorders listsList only in memory, through onDrop. Done stores each list's new
     * position as its listIndex when it differs. Example: dragging A from [A, B, C] to the end
     * stores A=2, B=0, C=1. Cancel leaves the database unchanged.
     */
    private void moveLists() {
        Cursor lCur = mDbHelper.fetchAllTaskLists();
        startManagingCursor(lCur);
        ArrayList<String> itemsList = new ArrayList<String>();
        listsList = new ArrayList<GTaskList>();
        lCur.moveToFirst();
        while (!lCur.isAfterLast()) {
            GTaskList tl = GTaskList.fromCursor(mDbHelper, lCur);
            String name = tl.title;
            itemsList.add(name);
            listsList.add(tl);
            lCur.moveToNext();

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.dslv_main, null);

        builder.setView(view);

        DragSortListView dslv = (DragSortListView) view.findViewById(android.R.id.list);

        listsMoveAdapter = new ArrayAdapter<String>(this, R.layout.list_item1, R.id.text1, itemsList);

        dslv.setDropListener(onDrop);
        dslv.setAdapter(listsMoveAdapter);

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.td_cancel, null);
        builder.setPositiveButton(R.string.td_done,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        for (GTaskList eachTaskList : listsList) {
                            if (eachTaskList.listIndex != listsList.indexOf(eachTaskList)) {
                                eachTaskList.listIndex = listsList.indexOf(eachTaskList);
                                eachTaskList.Store();
                            }
                        }
                        updateTreesTabs();

                    }
                }
        );
        builder.show();
    }

    /**
     * Recursive copy into list tl, returning the new top task. Only title, dates, priority,
     * completion, alert time and notes are copied; other fields keep what a new GTask starts with.
     * Each child copy is first stored by its own call with no parent, then stored again once its
     * parentId points at the new copy of its parent.
     */
    private GTask copyWithChildsToList(GTask task, GTaskList tl) {
        GTask newTask = new GTask(mDbHelper);
        newTask.title = new String(task.title);
        newTask.parent = null;
        if (task.dateFrom != null) {
            newTask.dateFrom = new Date();
            newTask.dateFrom.setTime(task.dateFrom.getTime());
        }
        if (task.dateTo != null) {
            newTask.dateTo = new Date();
            newTask.dateTo.setTime(task.dateTo.getTime());
        }
        newTask.priority = new Long(task.priority);
        newTask.completion = new Long(task.completion);
        if (task.alertTime != null) {
            newTask.alertTime = new Date();
            newTask.alertTime.setTime(task.alertTime.getTime());
        }
        if (task.notes != null)
            newTask.notes = new String(task.notes);
        newTask.listId = new Long(tl.id);
        newTask.StoreNoChildCheck();
        for (GTask eachChild : task.childs) {
            GTask childCopy = copyWithChildsToList(eachChild, tl);
            childCopy.parentId = new Long(newTask.id);
            childCopy.StoreNoChildCheck();
        }
        return newTask;

    }

    /**
     * Shown on first start only. "Set" opens the account chooser.
     */
    private void firstStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.td_first_start_message);
        builder.setNegativeButton(R.string.td_skip, null);
        builder.setPositiveButton(R.string.td_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountsDialog();
            }
        });
        builder.show();
    }

    private void upgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.td_upgrade_title);
        builder.setMessage(R.string.td_upgrade_text);
        builder.setNegativeButton(R.string.td_cancel, null);
        builder.setPositiveButton(R.string.td_upgrade_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store page, and any exception, such as no app being able to open it,
                // is ignored.
                try {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(TO_DO_TREE_PRO_URI));
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                }
            }
        });
        builder.show();
    }

    /**
     * Inner class, so it works directly with the activity's mDbHelper, context, savePosition and
     * updateList. Each row is a tree_item layout. The check box is tagged with the row, and the
     * row is tagged with its GTask, which is how the listeners find the task.
     */
    class SimpleStandardAdapter extends AbstractTreeViewAdapter<GTask> {

        /**
         * updateList sets parentTaskId and hasChilds after construction. hasChilds controls the
         * indentation and the row padding. adapter lets the click listener call refresh on this
         * adapter.
         */
        public long parentTaskId = 0;
        public final SimpleStandardAdapter adapter = this;
        public boolean hasChilds = true;

        private boolean showBoxes = true;

        /**
         * Each click sets completion to 100 or 0 and stores it. Completing a task rechecks repeats
         * and reloads the whole list, since completed tasks may be hidden. Unchecking only
         * redraws. A future alert is rescheduled for an incomplete task, and a past one refreshes
         * notifications. A commit-only sync follows in every case.
         */
        private final View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                LinearLayout viewLayout = (LinearLayout) cb.getTag();
                GTask task = (GTask) viewLayout.getTag();
                boolean isChecked = cb.isChecked();
                if (isChecked) {
                    task.completion = new Long(100);
                } else {
                    task.completion = new Long(0);

                }
                task.updated = new Date();
                task.Store();
                if (task.completion == 100) {
                    RepeatInfo.recheckRepeats(context);
                    savePosition();
                    updateList();
                } else {
                    adapter.refresh();

                }
                if (task.alertTime != null) {
                    Date now = new Date();

                    if (task.alertTime.after(now)) {
                        if (task.completion != 100) {
                            RemindersView.realarm(context);
                            if (RemindersView.isEPIM(context))
                                RemindersView.renotify(context, true);
                        }
                    } else {
                        RemindersView.renotify(context, true);
                    }
                }
                sync.sync(true);
            }
        };

        /**
         * Only changes how the row looks: strike-through and grey when checked, the normal label
         * colour otherwise. It also fires when updateView calls setChecked.
         */
        private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout viewLayout = (LinearLayout) buttonView.getTag();
                GTask task = (GTask) viewLayout.getTag();
                TextView descriptionView = (TextView) viewLayout.findViewById(R.id.tree_item_description);
                if (isChecked) {
                    SpannableString content = new SpannableString(getDescription(task));
                    content.setSpan(new StrikethroughSpan(), 0, content.length(), 0);
                    descriptionView.setText(content);

                    descriptionView.setTextColor(getResources().getColorStateList(android.R.color.darker_gray));
                } else {
                    descriptionView.setText(getDescription(task));
                    descriptionView.setTextColor(getResources().getColorStateList(R.color.main_label_color));
                }
            }
        };


        /**
         * A null showBoxes keeps the default of true.
         */
        public SimpleStandardAdapter(ToDoTreeView activity, TreeStateManager<GTask> treeStateManager, int numberOfLevels, Boolean showBoxes) {
            super(activity, treeStateManager, numberOfLevels);
            if (showBoxes != null)
                this.showBoxes = showBoxes;
        }

        private String getDescription(GTask task) {
            return task.title;
        }

        @Override
        public View getNewChildView(TreeNodeInfo<GTask> treeNodeInfo) {
            LinearLayout viewLayout;

            viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tree_item, null);
            return updateView(viewLayout, treeNodeInfo);
        }

        @Override
        public LinearLayout updateView(View view,
                                       TreeNodeInfo<GTask> treeNodeInfo) {
            LinearLayout viewLayout = (LinearLayout) view;
            CheckBox box = (CheckBox) viewLayout.findViewById(R.id.tree_checkbox);
            LinearLayout boxL = (LinearLayout) viewLayout.findViewById(R.id.tree_checkbox_layout);
            GTask t = treeNodeInfo.getId();


            // Tags are set before setChecked. On a reused row the listener from the earlier bind
            // is still attached and fires with these tags, so it must see the new task.
            box.setTag(viewLayout);
            viewLayout.setTag(t);
            if (showBoxes) {
                boxL.setVisibility(LinearLayout.VISIBLE);
                box.setChecked(t.completion == 100);
                box.setOnCheckedChangeListener(onCheckedChange);
                box.setOnClickListener(onClickListener);


            } else {
                boxL.setVisibility(LinearLayout.GONE);
            }

            TextView checkMark = (TextView) viewLayout.findViewById(R.id.tree_checkmark);
            checkMark.setVisibility(TextView.GONE);

            // The checkmark stays GONE unless a current parent is known. In that case it is
            // VISIBLE on that parent and INVISIBLE on the other rows, which keeps the text
            // aligned.
            if (parentTaskId != 0) {
                if (t.id == parentTaskId)
                    checkMark.setVisibility(TextView.VISIBLE);
                else checkMark.setVisibility(TextView.INVISIBLE);
            }
            View iv = viewLayout.findViewById(R.id.item_padding);
            if (hasChilds)
                iv.setVisibility(View.GONE);
            else iv.setVisibility(View.VISIBLE);


            TextView descriptionView = (TextView) viewLayout.findViewById(R.id.tree_item_description);

            if (t.completion == 100) {
                SpannableString content = new SpannableString(getDescription(t));
                content.setSpan(new StrikethroughSpan(), 0, content.length(), 0);
                descriptionView.setText(content);

                descriptionView.setTextColor(getResources().getColorStateList(android.R.color.darker_gray));
            } else {
                descriptionView.setText(getDescription(t));
                descriptionView.setTextColor(getResources().getColorStateList(R.color.main_label_color));
                // Overdue starts one day after dateTo: a task due at 15:00 turns red at 15:00 the
                // next day.
                if (t.dateTo != null) {
                    Calendar dayAfterDue = Calendar.getInstance();
                    dayAfterDue.setTime(t.dateTo);
                    dayAfterDue.add(Calendar.DAY_OF_YEAR, 1);
                    Date now = new Date();
                    if (!dayAfterDue.getTime().after(now)) {

                        descriptionView.setTextColor(getResources().getColorStateList(R.color.red_label_color));
                    }
                }
            }
            ImageView prImageView = (ImageView) viewLayout.findViewById(R.id.tree_item_pr_image);
            // Only the sign of priority matters: above 0 shows the high icon, below 0 the low
            // icon, and 0 shows none.
            if (t.priority > 0) {
                prImageView.setImageResource(R.drawable.high);
            } else if (t.priority < 0) {
                prImageView.setImageResource(R.drawable.low);
            } else {
                prImageView.setImageDrawable(null);
            }
            ImageView alImageView = (ImageView) viewLayout.findViewById(R.id.tree_item_alarm_image);
            if (t.alertTime != null) {
                alImageView.setVisibility(ImageView.VISIBLE);
            } else {
                alImageView.setVisibility(ImageView.GONE);
            }
            ImageView rpImageView = (ImageView) viewLayout.findViewById(R.id.tree_item_repeat_image);
            // A database query runs for every bound row. Any repeat record for the task shows the
            // repeat icon.
            Cursor rpCur = mDbHelper.fetchRepeatInfo(t.id);
            try {
                if (rpCur.getCount() > 0) {
                    rpImageView.setVisibility(ImageView.VISIBLE);
                } else {
                    rpImageView.setVisibility(ImageView.GONE);
                }
            } finally {
                rpCur.close();
            }


            // Dates within a day of today show as today, tomorrow or yesterday words; other dates
            // use the locale's date format. With both dates set the line reads "start - due", and
            // with one date it uses the matching format string.
            Calendar today = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            String dateS = "";
            String dueS;
            String startS;
            DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);

            if (t.dateFrom == null) {
                startS = null;
            } else if (sameDate(t.dateFrom, today.getTime())) {
                startS = getString(R.string.td_today);
            } else if (sameDate(t.dateFrom, tomorrow.getTime())) {
                startS = getString(R.string.td_tomorrow);
            } else if (sameDate(t.dateFrom, yesterday.getTime())) {
                startS = getString(R.string.td_yesterday);
            } else {
                startS = dFormat.format(t.dateFrom);
            }

            if (t.dateTo == null) {
                dueS = null;
            } else if (sameDate(t.dateTo, today.getTime())) {
                dueS = getString(R.string.td_today);
            } else if (sameDate(t.dateTo, tomorrow.getTime())) {
                dueS = getString(R.string.td_tomorrow);
            } else if (sameDate(t.dateTo, yesterday.getTime())) {
                dueS = getString(R.string.td_yesterday);
            } else {
                dueS = dFormat.format(t.dateTo);
            }
            if ((startS != null) && (dueS != null)) {
                dateS = String.format("%s - %s", startS, dueS);
            } else if (startS != null) {
                dateS = String.format(getString(R.string.td_format_start), startS);
            } else if (dueS != null) {
                dateS = String.format(getString(R.string.td_format_due), dueS);
            }

            LinearLayout detailsView = (LinearLayout) viewLayout.findViewById(R.id.tree_item_details);
            // The details block is shown when there is a date line or a non-empty note. Visibility
            // is changed only when it differs from the current value.
            if ((dateS.length() > 0) || ((t.notes != null) && (t.notes.length() > 0))) {
                if (detailsView.getVisibility() != LinearLayout.VISIBLE)
                    detailsView.setVisibility(LinearLayout.VISIBLE);
            } else {
                if (detailsView.getVisibility() != LinearLayout.GONE)
                    detailsView.setVisibility(LinearLayout.GONE);
            }


            TextView datesView = (TextView) viewLayout.findViewById(R.id.tree_item_dates);
            if (dateS.length() > 0) {
                if (datesView.getVisibility() != TextView.VISIBLE)
                    datesView.setVisibility(TextView.VISIBLE);
                datesView.setText(dateS);
            } else {
                if (datesView.getVisibility() != TextView.GONE)
                    datesView.setVisibility(TextView.GONE);
            }

            TextView notesView = (TextView) viewLayout.findViewById(R.id.tree_item_notes);
            if ((t.notes != null) && (t.notes.length() > 0)) {
                if (notesView.getVisibility() != TextView.VISIBLE)
                    notesView.setVisibility(TextView.VISIBLE);
                notesView.setText(t.notes);
            } else {
                if (notesView.getVisibility() != TextView.GONE)
                    notesView.setVisibility(TextView.GONE);
            }

            return viewLayout;
        }

        @Override
        public void handleItemClick(View view, Object id) {
            super.handleItemClick(view, id);
        }

        /**
         * Storing expanded lets the next updateList collapse the same parents again.
         */
        @Override
        public void onExpanded(TreeNodeInfo<GTask> treeNodeInfo) {
            GTask task = treeNodeInfo.getId();
            task.expanded = true;
            task.StoreNoCheck();
        }

        @Override
        public void onCollapsed(TreeNodeInfo<GTask> treeNodeInfo) {
            GTask task = treeNodeInfo.getId();
            task.expanded = false;
            task.StoreNoCheck();
        }

        /**
         * Without a tree (no child tasks, or a filter active) every row sits at indentation 0.
         */
        @Override
        protected int calculateIndentation(TreeNodeInfo<GTask> nodeInfo) {
            return hasChilds ? super.calculateIndentation(nodeInfo) : 0;
        }

        /**
         * Returns the task's database id, so click handlers and the context menu's info.id receive
         * task ids, not positions.
         */
        @Override
        public long getItemId(int position) {
            return getTreeId(position).id;
        }
    }


}
