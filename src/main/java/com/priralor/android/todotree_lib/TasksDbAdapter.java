package com.priralor.android.todotree_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Simple tasks database access helper class. 
 *
 */
public class TasksDbAdapter {

    // Sorts
    /** Sort types */
    /** For Google tasks */
    public static final int SORT_GOOGLE = 0;
    /** Sort by title increased */
    public static final int SORT_TITLE = 1;
    /** Sort by start date increased */
    public static final int SORT_START = 2;
    /** Sort by due date increased */
    public static final int SORT_DUE = 3;
    /** Sort by priority increased */
    public static final int SORT_PRIOR = 4;
    /** Sort by title descreased */
    public static final int SORT_TITLE_D = -SORT_TITLE;
    /** Sort by start date descreased */
    public static final int SORT_START_D = -SORT_START;
    /** Sort by due date descreased */
    public static final int SORT_DUE_D = -SORT_DUE;
    /** Sort by priority descreased */
    public static final int SORT_PRIOR_D = -SORT_PRIOR;

    // Tasks
    /** Tasks fields */
    public static final String _ID_FIELD = "_id";
    public static final String TITLE_FIELD = "title";
    public static final String PARENT_ID_FIELD = "parent_id";
    public static final String EXPANDED_FIELD = "expanded";
    public static final String DATE_FROM_FIELD = "date_from";
    public static final String DATE_TO_FIELD = "date_to";
    public static final String COMPLETION_FIELD = "completion";
    public static final String PRIORITY_FIELD = "priority";
    public static final String ALERT_TIME_FIELD = "alert_time";
    public static final String UPDATED_FIELD = "updated";
    public static final String NOTES_FIELD = "notes";
    public static final String DELETED_FIELD = "deleted";
    public static final String LIST_ID_FIELD = "list_id";
    public static final String GOOGLE_ID_FIELD = "google_id";
    public static final String GOOGLE_POS_FIELD = "google_pos";

    // Task lists
    public static final String DEFAULT_LIST_FIELD = "default_list";
    public static final String SAVED_POS = "savedpos";
    public static final String SAVED_TOP = "savedtop";
    public static final String INDEX_FIELD = "list_index";

    // Repeat info
    public static final String RI_TYPE_FIELD = "repeat_type";
    public static final String RI_END_TYPE_FIELD = "repeat_end_type";
    public static final String RI_OCCUR_COUNT_FIELD = "occur_count";
    public static final String RI_END_DATE_FIELD = "end_date";
    public static final String RI_NUMBER_FIELD = "number";
    public static final String RI_NDAY_FIELD = "nday";
    public static final String RI_WEEKMASK_FIELD = "weekmask";
    public static final String RI_WEEKNUMBER_FIELD = "weeknumber";
    public static final String RI_NWEEKDAY_FIELD = "nweekday";
    public static final String RI_NMONTH_FIELD = "nmonth";
    public static final String RI_REGENERATE_FIELD = "regenerate";

    private static final String TAG = "TasksDbAdapter";

    private static final String DATABASE_NAME = "tasksdb";
    /**
     * Raising this number needs a matching step in onUpgrade, since existing installs never run
     * onCreate again.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Static, so the helper and database are shared by every caller; each open() replaces both.
     */
    private static DatabaseHelper mDbHelper;
    private static SQLiteDatabase mDb;

    /**
     * The first call fixes the context; later calls return the same adapter and ignore ctx.
     * Building it opens the database at once, so this call can block while the database is
     * created, upgraded or reindexed.
     */
    public static TasksDbAdapter getInstance(Context ctx) {
        if (mDbAdapter == null) {
            mDbAdapter = new TasksDbAdapter(ctx);
        }
        return mDbAdapter;
    }

    private static TasksDbAdapter mDbAdapter;

    private final Context mCtx;

    /**
     * Renumbers the index field of all non-deleted lists (0, 1, 2, ...)
     * in their current display order
     */
    private static void reindexLists(SQLiteDatabase db) {
        // Ids are collected and the cursor closed before any update runs, so the loop never writes
        // to rows it is still reading. The order matches fetchAllTaskLists: index, then the
        // default list first, then title case-insensitively. Ties are broken that way, so indexes
        // 0, 2, 2 become 0, 1, 2. Soft-deleted lists keep their old index.
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = db.query(LISTS_TABLE, new String[]{_ID_FIELD, INDEX_FIELD}, "deleted=0", null, null, null,
                INDEX_FIELD + " ASC, " + DEFAULT_LIST_FIELD + " DESC, UPPER(" + TITLE_FIELD + ") ASC");
        try {
            if (c.moveToFirst()) {
                do {
                    ids.add(c.getLong(0));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        int i = 0;
        for (Long eachId : ids) {
            ContentValues values = new ContentValues();
            // Indexes are dense from 0 with no gaps once this loop finishes.
            values.put(INDEX_FIELD, i ++);
            db.update(LISTS_TABLE,
                    values,
                    _ID_FIELD + "=" + eachId,
                    null);
        }
    }

    /**
     * Database creation sql statements
     */
    public static final String LISTS_TABLE = "Lists";
    private static final String LISTS_TABLE_CREATE =
            "create table " + LISTS_TABLE + " (" +
                    _ID_FIELD + " integer primary key autoincrement, " +
                    TITLE_FIELD + " text not null, " +
                    SAVED_POS + " integer not null default 0, " +
                    SAVED_TOP + " integer not null default 0, " +
                    UPDATED_FIELD + " integer not null, " +
                    GOOGLE_ID_FIELD + " text, " +
                    DEFAULT_LIST_FIELD + " integer not null default 0, " +
                    DELETED_FIELD + " integer not null default 0, " +
                    INDEX_FIELD + " integer" +
                    ");";

    public static final String REPEAT_INFO_TABLE = "RepeatInfo";
    private static final String REPEAT_INFO_TABLE_CREATE =
            "create table " + REPEAT_INFO_TABLE + " (" +
                    _ID_FIELD + " integer primary key, " +
                    RI_TYPE_FIELD + " integer not null default 0, " +
                    RI_END_TYPE_FIELD + " integer not null default 0, " +
                    RI_OCCUR_COUNT_FIELD + " integer not null default 10, " +
                    RI_END_DATE_FIELD + " integer, " +
                    RI_NUMBER_FIELD + " integer, " +
                    RI_NDAY_FIELD + " integer, " +
                    RI_WEEKMASK_FIELD + " integer, " +
                    RI_WEEKNUMBER_FIELD + " integer, " +
                    RI_NWEEKDAY_FIELD + " integer, " +
                    RI_NMONTH_FIELD + " integer, " +
                    RI_REGENERATE_FIELD + " integer" +
                    ")";

    public static final String TASKS_TABLE = "Tasks";
    private static final String TASKS_TABLE_CREATE =
            "create table " + TASKS_TABLE + " (" +
                    _ID_FIELD + " integer primary key autoincrement, " +
                    TITLE_FIELD + " text not null, " +
                    PARENT_ID_FIELD + " integer, " +
                    EXPANDED_FIELD + " integer not null default 1, " +
                    DATE_FROM_FIELD + " integer, " +
                    DATE_TO_FIELD + " integer, " +
                    COMPLETION_FIELD + " integer not null default 0, " +
                    PRIORITY_FIELD + " integer not null default 0, " +
                    ALERT_TIME_FIELD + " integer, " +
                    "repeat_rule text, " +
                    "category_id integer, " +
                    UPDATED_FIELD + " integer not null, " +
                    NOTES_FIELD + " text, " +
                    LIST_ID_FIELD + " integer not null, " +
                    GOOGLE_ID_FIELD + " text, " +
                    GOOGLE_POS_FIELD + " text, " +
                    DELETED_FIELD + " integer not null default 0" +
                    ");";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context ctx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            ctx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(LISTS_TABLE_CREATE);
            // The default list is seeded with id 0, default_list=1 and index 0; the version 3
            // upgrade step points list-less tasks at this id.
            db.execSQL("insert into " + LISTS_TABLE + " (" + _ID_FIELD + ", " + TITLE_FIELD + ", " + DEFAULT_LIST_FIELD + ", "
                    + UPDATED_FIELD + ", " + INDEX_FIELD + ") values (0,\"" + ctx.getString(R.string.td_default_list) + "\",1," + new Date().getTime() + ",0);");
            db.execSQL(TASKS_TABLE_CREATE);
            db.execSQL(REPEAT_INFO_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which can destroy all old data");
            // Steps are cumulative: an upgrade from 1 to 5 runs all four blocks in order, and each
            // one runs only when the range crosses its version.
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL(REPEAT_INFO_TABLE_CREATE);
            }
            if (oldVersion < 3 && newVersion >= 3) {
                // Tasks that had no list are moved to list 0, the default list seeded in onCreate.
                db.execSQL("update " + TASKS_TABLE + " set " + LIST_ID_FIELD + "=0 where " + LIST_ID_FIELD + " is null;");  
            }
            if (oldVersion < 4 && newVersion >= 4) {
                db.execSQL("alter table " + LISTS_TABLE + " add " + SAVED_POS + " integer not null default 0");  
                db.execSQL("alter table " + LISTS_TABLE + " add " + SAVED_TOP + " integer not null default 0");
            }
            if (oldVersion < 5 && newVersion >= 5) {
                // Every existing list gets index 0 here; reindexLists in open() then renumbers
                // them by default flag and title.
                db.execSQL("alter table " + LISTS_TABLE + " add " + INDEX_FIELD + " integer not null default 0");
            }

        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    private TasksDbAdapter(Context ctx) {
        this.mCtx = ctx;
        open();
    }

    /**
     * Open the tasksdb, retrying while the database is locked. Any other
     * failure is rethrown
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    private TasksDbAdapter open() throws SQLException {
        // A new helper is built on every open and replaces the static one.
        mDbHelper = new DatabaseHelper(mCtx);
        boolean retry;
        do {
            try {
                // reindexLists runs on every open, so list indexes start dense even after an
                // upgrade or an earlier index gap.
                mDb = mDbHelper.getWritableDatabase();
                reindexLists(mDb);
                retry = false;
            } catch (SQLException e) {
                // The class is matched by name, so any exception whose class name ends this way is
                // retried. The loop has no pause and no limit; it ends only on success or on
                // another exception.
                retry = e.getClass().getName().endsWith("SQLiteDatabaseLockedException");
                if (!retry) {
                    throw e;
                }
            }
        } while (retry);
        return this;
    }

    /**
     * Create a new task using the title and body provided. If the task is
     * successfully created return the new rowId for that note, otherwise return
     * a -1 to indicate failure.
     *
     * @param title the title of the task
     * @param parentId ID or parent task (may be null)
     * @param dateFrom start date
     * @param dateTo due date
     * @param completion completion state
     * @param priority priority
     * @param alertTime alert (in milliseconds GMT) (may be null)
     * @param expanded expanded in tree
     * @param notes notes (may be null)
     * @param listId id of owner list
     * @param updated date of last update
     * @param googleId google id (may be null for local task)
     * @return rowId or -1 if failed
     */
    public long createTask(String title, Long parentId, Date dateFrom, Date dateTo,
                           Long completion, Long priority, Date alertTime, Boolean expanded,
                           String notes, Long listId, Date updated, String googleId, String googlePos) {
        // Optional arguments left null are omitted so the column defaults apply: expanded 1,
        // completion 0, priority 0, others NULL. updated must not be null or getTime() throws. A
        // null title or listId breaks a not-null column, and insert then returns -1.
        ContentValues initialValues = new ContentValues();
        initialValues.put(TITLE_FIELD, title);
        if (parentId != null) {
            initialValues.put(PARENT_ID_FIELD, parentId);
        }
        initialValues.put(LIST_ID_FIELD, listId);
        if (dateFrom != null) {
            initialValues.put(DATE_FROM_FIELD, dateFrom.getTime());
        }
        if (dateTo != null) {
            initialValues.put(DATE_TO_FIELD, dateTo.getTime());
        }
        if (completion != null) {
            initialValues.put(COMPLETION_FIELD, completion);
        }
        if (priority != null) {
            initialValues.put(PRIORITY_FIELD, priority);
        }
        if (alertTime != null) {
            initialValues.put(ALERT_TIME_FIELD, alertTime.getTime());
        }
        if (expanded != null) {
            initialValues.put(EXPANDED_FIELD, expanded);
        }
        if (notes != null) {
            initialValues.put(NOTES_FIELD, notes);
        }
        if (googleId != null) {
            initialValues.put(GOOGLE_ID_FIELD, googleId);
        }
        if (googlePos != null) {
            initialValues.put(GOOGLE_POS_FIELD, googlePos);
        }
        initialValues.put(UPDATED_FIELD, updated.getTime());

        return mDb.insert(TASKS_TABLE, null, initialValues);
    }

    /**
     * Delete a Task object.
     * @param rowId a ID of Task to delete
     * @param atAll true - physically remove record from DB; false - set 'deleted' flag to indicate need for deletion in Google
     * @return true or false if a Task was deleted
     */
    public boolean deleteTask(long rowId, boolean atAll) {
        // Repeat info goes in both modes, so a soft-deleted task has none left if it is later
        // restored. Child tasks are not touched.
        deleteRepInfo(rowId);
        if (atAll) {
            // The row is being removed finally - no need to keep it in DB
            return mDb.delete(TASKS_TABLE, _ID_FIELD + "=" + rowId, null) > 0;
        } else {
            // Set deleted flag to indicate need for deletion in Google
            ContentValues args = new ContentValues();
            // The row stays; the deleted=0 queries hide it and fetchDeletedTasks returns it.
            args.put(DELETED_FIELD, 1);
            args.put(UPDATED_FIELD, new Date().getTime());
            return mDb.update(TASKS_TABLE, args, _ID_FIELD + "=" + rowId, null) > 0;
        }
    }


    /**
     * Delete the RepeatInfo object with the given rowId
     *
     * @param id id of task to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteRepInfo(long id) {
        return mDb.delete(REPEAT_INFO_TABLE, _ID_FIELD + "=" + id, null) > 0;
    }

    /**
     * Delete a TaskList object with the given rowId
     *
     * @param rowId id of note to delete
     * @param atAll true - physically remove from DB
     *              false - set 'deleted' flag to indicate that
     *              the list should be removed in Google
     * @return true if deleted, false otherwise
     */
    public boolean deleteTaskList(long rowId, boolean atAll) {
        // Tasks of the list are removed physically even when the list itself is only flagged;
        // their RepeatInfo rows are left as they are.
        mDb.delete(TASKS_TABLE, LIST_ID_FIELD + "=" + rowId, null);
        boolean result;
        if (atAll) {
            result = mDb.delete(LISTS_TABLE, _ID_FIELD + "=" + rowId, null) > 0;
        } else {
            ContentValues args = new ContentValues();
            args.put(DELETED_FIELD, 1);
            args.put(UPDATED_FIELD, new Date().getTime());
            result = mDb.update(LISTS_TABLE, args, _ID_FIELD + "=" + rowId, null) > 0;
        }
        // Keeps the remaining non-deleted lists numbered 0..n-1; a flagged list drops out of the
        // numbering.
        reindexLists(mDb);
        return result;
    }

    /**
     * Return count of non-deleted tasks in the given list
     *
     * @params listId restrict count not above the listId
     * @params hideCompleted dont count completed tasks
     * 
     * @return count of tasks
     */
    public long getRecordsCount(long listId, boolean hideCompleted) {
        String selection = LIST_ID_FIELD + "=" + listId+" AND "+DELETED_FIELD + "=0";
        if (hideCompleted) {
            // A completion value of 100 counts as completed, here and in fetchAllReminders.
            selection += " AND "+COMPLETION_FIELD + "<>100" ;
        }
        Cursor cur = mDb.query(TASKS_TABLE, new String [] {_ID_FIELD}, selection, null, null, null, null);

        long result = cur.getCount();
        cur.close();

        return result;
    }

    public int getTaskListsCount() {
        // Counts only non-deleted lists; the index arithmetic in createTaskList and updateTaskList
        // relies on this count.
        String selection =DELETED_FIELD + "=0";

        Cursor cur = mDb.query(LISTS_TABLE, new String [] {_ID_FIELD}, selection, null, null, null, null);

        int result = cur.getCount();
        cur.close();

        return result;
    }

    public void purgeDataBase() {
        // Rows with default_list set survive, so at least the default list remains for
        // getFirstTaskListId. Soft-deleted lists are purged too. Kept rows are not renumbered
        // until reindexLists runs again.
        mDb.delete(REPEAT_INFO_TABLE, null, null);
        mDb.delete(TASKS_TABLE, null, null);
        mDb.delete(LISTS_TABLE, DEFAULT_LIST_FIELD+"=0", null);
    }

    /**
     * Return a Cursor over the list of all tas in the database for specified list
     * and sort order
     *
     * @param listId id of the list to filter
     * @param type type of sorting
     * @return Cursor over all tasks
     */
    public Cursor fetchAllTasks(long listId, int type) {
        String sort;
        switch (type) {
            // Descending codes are the negatives -1 to -4, and any other value falls back to title
            // ascending.
            case SORT_GOOGLE:
                sort=GOOGLE_POS_FIELD + " ASC";
                break;
            case SORT_TITLE:
                // UPPER makes title ordering ignore case.
                sort="UPPER(" + TITLE_FIELD + ") ASC";
                break;
            case SORT_START:
                // SQLite sorts NULL dates first in ASC order and last in DESC order, so undated
                // tasks appear at the top or the bottom.
                sort=DATE_FROM_FIELD + " ASC";
                break;
            case SORT_DUE:
                sort=DATE_TO_FIELD + " ASC";
                break;
            case SORT_PRIOR:
                sort=PRIORITY_FIELD + " ASC";
                break;
            case SORT_TITLE_D:
                sort="UPPER(" + TITLE_FIELD + ") DESC";
                break;
            case SORT_START_D:
                sort=DATE_FROM_FIELD + " DESC";
                break;
            case SORT_DUE_D:
                sort=DATE_TO_FIELD + " DESC";
                break;
            case SORT_PRIOR_D:
                sort=PRIORITY_FIELD + " DESC";
                break;
            default:
                sort="UPPER(" + TITLE_FIELD + ") ASC";
        }
        return mDb.query(TASKS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, PARENT_ID_FIELD, EXPANDED_FIELD,
                        DATE_FROM_FIELD, DATE_TO_FIELD, COMPLETION_FIELD, PRIORITY_FIELD, ALERT_TIME_FIELD,
                        UPDATED_FIELD, LIST_ID_FIELD, GOOGLE_ID_FIELD, GOOGLE_POS_FIELD, NOTES_FIELD},
                LIST_ID_FIELD + "=" + listId+ " AND " + DELETED_FIELD + "=0", null, null, null, sort
        );
    }

    /**
     * Return a Cursor over the list of all tas in the database
     *
     * @return Cursor over all tasks
     */
    public Cursor fetchAllTasks() {
        // Spans all lists, with no ordering.
        return mDb.query(TASKS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, PARENT_ID_FIELD, EXPANDED_FIELD,
                        DATE_FROM_FIELD, DATE_TO_FIELD, COMPLETION_FIELD, PRIORITY_FIELD, ALERT_TIME_FIELD,
                        UPDATED_FIELD, LIST_ID_FIELD, GOOGLE_ID_FIELD, GOOGLE_POS_FIELD, NOTES_FIELD},
                DELETED_FIELD + "=0", null, null, null, null
        );
    }

    public Cursor fetchChildTasks(Long parent) {
        // parent must not be null, since longValue() would throw. Top-level tasks have a NULL
        // parent_id, and '=' never matches NULL, so they cannot be fetched here.
        return mDb.query(TASKS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, PARENT_ID_FIELD, EXPANDED_FIELD,
                        DATE_FROM_FIELD, DATE_TO_FIELD, COMPLETION_FIELD, PRIORITY_FIELD, ALERT_TIME_FIELD,
                        UPDATED_FIELD, LIST_ID_FIELD, GOOGLE_ID_FIELD, GOOGLE_POS_FIELD, NOTES_FIELD},
                PARENT_ID_FIELD + "=" + parent.longValue() + " AND " + DELETED_FIELD + "=0", null, null, null, null
        );
    }

    /**
     * Return a Cursor over the list of all deleted tas in the database for specified list
     *
     * @param listId id of the list to filter
     * @return Cursor over all tasks
     */
    public Cursor fetchDeletedTasks(long listId) {
        return mDb.query(TASKS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, PARENT_ID_FIELD, EXPANDED_FIELD,
                        DATE_FROM_FIELD, DATE_TO_FIELD, COMPLETION_FIELD, PRIORITY_FIELD, ALERT_TIME_FIELD,
                        UPDATED_FIELD, LIST_ID_FIELD, GOOGLE_ID_FIELD, GOOGLE_POS_FIELD, NOTES_FIELD},
                LIST_ID_FIELD + "=" + listId + " AND " + DELETED_FIELD + "=1", null, null, null, "UPPER(" + TITLE_FIELD + ") ASC"
        );
    }

    /**
     * Return a Cursor over the list of all tas with alarms in DB
     *
     * @return Cursor over all tasks
     */
    public Cursor fetchAllReminders() {
        // Latest alert first; completed and soft-deleted tasks are excluded.
        return mDb.query(TASKS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, PARENT_ID_FIELD, EXPANDED_FIELD,
                        DATE_FROM_FIELD, DATE_TO_FIELD, COMPLETION_FIELD, PRIORITY_FIELD, ALERT_TIME_FIELD,
                        UPDATED_FIELD, LIST_ID_FIELD, GOOGLE_ID_FIELD, GOOGLE_POS_FIELD, NOTES_FIELD},
                ALERT_TIME_FIELD+" IS NOT NULL AND " + COMPLETION_FIELD+" <> 100 AND " + DELETED_FIELD + "=0", null, null, null, ALERT_TIME_FIELD+" DESC"
        );
    }

    /**
     * Return a Cursor positioned at the task that matches the given rowId
     *
     * @param rowId id of task to retrieve
     * @return Cursor positioned to matching note, if found
     * @throws SQLException if task could not be found/retrieved
     */
    public Cursor fetchTask(long rowId) throws SQLException {

        // No deleted filter, so soft-deleted tasks are returned too.
        Cursor mCursor =
                mDb.query(true, TASKS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, PARENT_ID_FIELD, EXPANDED_FIELD,
                        DATE_FROM_FIELD, DATE_TO_FIELD, COMPLETION_FIELD, PRIORITY_FIELD, ALERT_TIME_FIELD,
                        UPDATED_FIELD, LIST_ID_FIELD, GOOGLE_ID_FIELD, GOOGLE_POS_FIELD, NOTES_FIELD},
                        _ID_FIELD + "=" + rowId, null,
                        null, null, null, null
                );
        if (mCursor != null) {
            // When no row matches, an empty cursor comes back positioned before the first row;
            // callers should check getCount() and must close it.
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            }
        }
        return mCursor;
    }

    /**
     * Return a Cursor positioned at the repeat info of the given task
     *
     * @param rowId id of task
     * @return Cursor positioned to matching repeat info, if found
     */
    public Cursor fetchRepeatInfo(long rowId) throws SQLException {
        // RepeatInfo rows share the task's id as their primary key, so a task has at most one.
        Cursor mCursor =
                mDb.query(true, REPEAT_INFO_TABLE, new String[]{_ID_FIELD,
                        RI_TYPE_FIELD, RI_END_TYPE_FIELD, RI_OCCUR_COUNT_FIELD,
                        RI_END_DATE_FIELD, RI_NUMBER_FIELD, RI_NDAY_FIELD,
                        RI_WEEKMASK_FIELD, RI_WEEKNUMBER_FIELD, RI_NWEEKDAY_FIELD,
                        RI_NMONTH_FIELD, RI_REGENERATE_FIELD},
                        _ID_FIELD+"="+rowId, null, null, null, null, null
                );
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            }
        }
        return mCursor;
    }

    /**
     * Update the task using the details provided. The task to be updated is
     * specified using the rowId, and it is altered to use the date values passed in
     *
     * @param rowId id of task to update
     * @param parentId parentId
     * @param dateFrom start date
     * @param dateTo due date
     * @param completion completion
     * @param priority priority
     * @param alertTime alert time
     * @param expanded expanded
     * @param notes notes
     * @param listId id of owner list
     * @param updated date of last update
     * @param googleId Google id (may be null for local tasks)
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateTask(long rowId, String title, Long parentId, Date dateFrom, Date dateTo,
                              Long completion, Long priority, Date alertTime, Boolean expanded,
                              String notes, long listId, Date updated, String googleId, String googlePos) {
        // Unlike createTask, null arguments clear fields. Dates and alert become NULL, completion
        // and priority become 0, and notes, parent and googlePos are written as given.
        ContentValues args = new ContentValues();
        args.put(TITLE_FIELD, title);
        // A null parent makes the task top-level.
        args.put(PARENT_ID_FIELD, parentId);
        if (dateFrom != null) {
            args.put(DATE_FROM_FIELD, dateFrom.getTime());
        } else {
            args.putNull(DATE_FROM_FIELD);
        }
        if (dateTo != null) {
            args.put(DATE_TO_FIELD, dateTo.getTime());
        } else {
            args.putNull(DATE_TO_FIELD);
        }
        if (completion != null) {
            args.put(COMPLETION_FIELD, completion);
        } else {
            args.put(COMPLETION_FIELD, 0);
        }
        if (priority != null) {
            args.put(PRIORITY_FIELD, priority);
        } else {
            args.put(PRIORITY_FIELD, 0);
        }
        if (alertTime != null) {
            args.put(ALERT_TIME_FIELD, alertTime.getTime());
        } else {
            args.putNull(ALERT_TIME_FIELD);
        }
        if (expanded != null) {
            // A null expanded keeps the stored value.
            args.put(EXPANDED_FIELD, expanded);
        }
        args.put(NOTES_FIELD, notes);
        args.put(UPDATED_FIELD, updated.getTime());
        args.put(LIST_ID_FIELD, listId);
        // A null or empty googleId keeps the stored id, so sync ids cannot be cleared through this
        // method.
        if ((googleId != null) && (!googleId.equals(""))) {
            args.put(GOOGLE_ID_FIELD, googleId);
        }
        args.put(GOOGLE_POS_FIELD, googlePos);

        return mDb.update(TASKS_TABLE, args, _ID_FIELD + "=" + rowId, null) > 0;
    }

    /**
     * Update Task record only with modified Google specified fields
     * @param rowId id of task to update
     * @param googleId Google id (may be null for local tasks)
     * @return true if successfully updated, false otherwise
     */
    public boolean updateTaskGoogleOnly(long rowId, String googleId, String googlePos) {
        ContentValues args = new ContentValues();
        // Unlike updateTask, a null or empty googleId clears the stored id. The updated time is
        // left untouched.
        if ((googleId != null) && (!googleId.equals(""))) {
            args.put(GOOGLE_ID_FIELD, googleId);
        } else {
            args.putNull(GOOGLE_ID_FIELD);
        }
        args.put(GOOGLE_POS_FIELD, googlePos);
        return mDb.update(TASKS_TABLE, args, _ID_FIELD + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all task lists in the database
     *
     * @return Cursor over all task lists
     */
    public Cursor fetchAllTaskLists() {
        return mDb.query(LISTS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, UPDATED_FIELD, GOOGLE_ID_FIELD, DEFAULT_LIST_FIELD, SAVED_POS, SAVED_TOP, INDEX_FIELD},
                DELETED_FIELD+"=0", null, null, null, INDEX_FIELD + " ASC, " + DEFAULT_LIST_FIELD + " DESC, UPPER(" + TITLE_FIELD + ") ASC");
    }

    /**
     * Return id of first list in the database
     *
     * @return id of first tasks lists
     */
    public long getFirstTaskListId() {
        // Needs at least one non-deleted list; on an empty result getLong throws.
        Cursor tlCur = mDb.query(LISTS_TABLE, new String[]{_ID_FIELD}, DELETED_FIELD + "=0", null, null, null,
                INDEX_FIELD + " ASC, " + DEFAULT_LIST_FIELD + " DESC, UPPER(" + TITLE_FIELD + ") ASC");
        tlCur.moveToFirst();
        long result = tlCur.getLong(0);
        tlCur.close();

        return result;
    }

    /**
     * Return a Cursor over the list of deleted task lists in the database
     *
     * @return Cursor over all task lists
     */
    public Cursor fetchDeletedTaskLists() {
        return mDb.query(LISTS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, UPDATED_FIELD, GOOGLE_ID_FIELD, DEFAULT_LIST_FIELD, SAVED_POS, SAVED_TOP, INDEX_FIELD},
                DELETED_FIELD + "=1", null, null, null, INDEX_FIELD + " ASC, " + DEFAULT_LIST_FIELD + " DESC, UPPER(" + TITLE_FIELD + ") ASC");
    }

    /**
     * Return a Cursor over the task list that matches the given rowId
     *
     * @param rowId id of list to retrieve
     * @return Cursor over matching task list
     */
    public Cursor fetchTaskList(long rowId) {
        Cursor mCursor =
                mDb.query(LISTS_TABLE, new String[]{_ID_FIELD, TITLE_FIELD, UPDATED_FIELD, GOOGLE_ID_FIELD, DEFAULT_LIST_FIELD, SAVED_POS, SAVED_TOP, INDEX_FIELD},
                        _ID_FIELD + "=" + rowId, null,
                        null, null, null
                );
        return mCursor;
    }

    /**
     * Update the task list using the details provided. The task to be updated is
     * specified using the rowId, and it is altered to use the date values passed in
     * Position in the list is not changed
     *
     * @param rowId id of list to update
     * @param title title
     * @param googleId Google id (may be null for local tasks)
     * @param updated time for updated field
     * @return true if the note was successfully updated, false otherwise
     */

    public boolean updateTaskList(long rowId, String title, String googleId, Date updated) {
        return updateTaskList(rowId, title, googleId, updated, -1);
    }

    /**
     * Update the task list using the details provided. The task to be updated is
     * specified using the rowId, and it is altered to use the date values passed in
     *
     * @param rowId id of list to update
     * @param title title
     * @param googleId Google id (may be null for local tasks)
     * @param updated time for updated field
     * @param listIndex index of list to move to (-1 - dont move)
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateTaskList(long rowId, String title, String googleId, Date updated, int listIndex) {
        int listsCount = getTaskListsCount();
        if (listIndex >= 0) {
            // Set new list index
            listIndex = Math.min(listsCount, listIndex);
            Cursor c = mDb.query(LISTS_TABLE, new String[]{_ID_FIELD, INDEX_FIELD}, _ID_FIELD + "=" + rowId,
                    null, null, null, null);
            c.moveToFirst();
            int oldIndex;
            try {
                oldIndex = c.getInt(1);
            } finally {
                c.close();
            }
            // A negative stored index means the list is left where it is and only the other fields
            // change.
            if (oldIndex >= 0) {
                if (listIndex == oldIndex) {
                    listIndex = -1; // to skip setting index below
                } else if (listIndex > oldIndex) {
                    //  listIndex > old
                    mDb.execSQL("update " + LISTS_TABLE + " set " + INDEX_FIELD + "=" + INDEX_FIELD + "-1 where " + INDEX_FIELD + ">" + oldIndex + " and " + INDEX_FIELD + "<=" + listIndex);
                } else {
                    // listIndex < old
                    mDb.execSQL("update " + LISTS_TABLE + " set " + INDEX_FIELD + "=" + INDEX_FIELD + "+1 where " + INDEX_FIELD + ">=" + listIndex + " and " + INDEX_FIELD + "<" +  oldIndex);
                }
            } else {
                listIndex = -1;
            }
        }

        // Set other fields
        ContentValues args = new ContentValues();
        args.put(TITLE_FIELD, title);
        // A null or empty googleId clears the stored id.
        if ((googleId != null) && (!googleId.equals(""))) {
            args.put(GOOGLE_ID_FIELD, googleId);
        } else {
            args.putNull(GOOGLE_ID_FIELD);
        }
        args.put(UPDATED_FIELD, updated.getTime());
        // -1 here means the index is left unchanged.
        if (listIndex >= 0) {
            args.put(INDEX_FIELD, listIndex);
        }
        return mDb.update(LISTS_TABLE, args, _ID_FIELD + "=" + rowId, null) > 0;
    }

    /**
     * Save position of list
     *
     * @param rowId id of list to save position
     * @param pos position in list
     * @param top "top"
     * @return true if saved, false otherwise
     */
    public boolean saveTaskListPos(long rowId, int pos, int top) {
        ContentValues args = new ContentValues();
        // Only the saved view position changes; the updated time is not touched.
        args.put(SAVED_POS, pos);
        args.put(SAVED_TOP, top);
        return mDb.update(LISTS_TABLE, args, _ID_FIELD + "=" + rowId, null) > 0;
    }

    /**
     * Reset saved position in all lists
     *
     * @return true if saved, false otherwise
     */
    public boolean resetTaskListsPos() {
        ContentValues args = new ContentValues();
        args.put(SAVED_POS, 0);
        args.put(SAVED_TOP, 0);
        return mDb.update(LISTS_TABLE, args, null, null) > 0;
    }

    /**
     * Insert the new task list using the details provided with the updated date
     *
     * @param title the title of the task list
     * @param googleId Google id (may be null for local lists)
     * @param updated date for updaterd field
     * @return rowId or error code
     */
    public long createTaskList(String title, String googleId, Date updated) {
        return createTaskList(title, googleId, updated, -1);
    }

    /**
     * Insert the new task list using the details provided with the updated date
     *
     * @param title the title of the task list
     * @param googleId Google id (may be null for local lists)
     * @param updated date for updated field
     * @param listIndex index of list to insert (-1 for last)
     * @return rowId or error code
     */
    public long createTaskList(String title, String googleId, Date updated, int listIndex) {
        int listsCount = getTaskListsCount();

        // Override list index if needed
        if (listIndex < 0) {
            // An append lands one past the count: with three lists at 0..2 the new list gets 4.
            // The next reindexLists closes the gap to 3.
            listIndex = listsCount + 1;
        } else {
            listIndex = Math.min(listsCount + 1, listIndex);
        }

        // Update list index for all lists to which
        // listIndex valu e(or greater index) will be pointed
        if (listIndex < listsCount + 1) {
            // Inserting at 1 among 0, 1, 2 moves the old 1 and 2 to 2 and 3, so the new list can
            // take 1.
            mDb.execSQL("update " + LISTS_TABLE + " set " + INDEX_FIELD + "=" + INDEX_FIELD + "+1 where " + INDEX_FIELD + ">=" + listIndex);
        }

        // Insert new list
        ContentValues initialValues = new ContentValues();
        initialValues.put(TITLE_FIELD, title);
        initialValues.put(GOOGLE_ID_FIELD, googleId);
        // New lists are never the default list.
        initialValues.put(DEFAULT_LIST_FIELD, 0);
        initialValues.put(UPDATED_FIELD, updated.getTime());
        initialValues.put(INDEX_FIELD, listIndex);

        return mDb.insert(LISTS_TABLE, null, initialValues);
    }

    /**
     * Create a new RepeatInfo record using the parameters provided
     *
     * @return rowId or error code
     */
    public long createRepInfo(long _id, byte type, byte endType, long occurCount,
                              long endDate, byte number, byte nday, byte weekmask,
                              byte weeknumber, byte nweekday, byte nmonth,
                              long regenerate) {
        ContentValues initialValues = new ContentValues();
        // _id is the owning task's id, not an autoincrement value. A second insert for the same
        // task fails and returns -1.
        initialValues.put(_ID_FIELD, _id);
        initialValues.put(RI_TYPE_FIELD, type);
        initialValues.put(RI_END_TYPE_FIELD, endType);
        initialValues.put(RI_OCCUR_COUNT_FIELD, occurCount);
        // endDate is always stored, even when the end type does not use it.
        initialValues.put(RI_END_DATE_FIELD, endDate);
        initialValues.put(RI_NUMBER_FIELD, number);
        initialValues.put(RI_NDAY_FIELD, nday);
        initialValues.put(RI_WEEKMASK_FIELD, weekmask);
        initialValues.put(RI_WEEKNUMBER_FIELD, weeknumber);
        initialValues.put(RI_NWEEKDAY_FIELD, nweekday);
        initialValues.put(RI_NMONTH_FIELD, nmonth);
        initialValues.put(RI_REGENERATE_FIELD, regenerate);
        return mDb.insert(REPEAT_INFO_TABLE, null, initialValues);
    }

    /**
     * Return count of child tasks
     *
     * @param id id of parent task
     * @return count of child tasks
     */
    public long childsCount(long id) {
        long result = 0;
        // No deleted filter, so soft-deleted children are counted.
        Cursor mCursor = mDb.query(true, TASKS_TABLE, new String[]{_ID_FIELD},
                PARENT_ID_FIELD + "=" + id, null, null, null, null, null
        );
        if (mCursor != null) {
            result = mCursor.getCount();
            mCursor.close();
        }
        return result;
    }

    public String newListName()
    {
        // Tries the format with 1, 2, 3, and so on until no list, including soft-deleted ones, has
        // exactly that title.
        int count = 0;
        Cursor tCur = null;
        String result;
        do {
            count ++;
            result = mCtx.getString(R.string.td_new_list_format, count);
            // The previous attempt's cursor is closed before the next query.
            if (tCur != null) {
                tCur.close();
            }
            tCur = mDb.query(LISTS_TABLE, new String[]{_ID_FIELD},
                    TITLE_FIELD + "=\"" + result + "\"", null, null, null, null
            );
        } while(tCur.getCount() != 0);
        tCur.close();
        return result;
    }

    public long getNextReminderTime(GregorianCalendar gc)
    {
        // Returns the earliest alert strictly after gc, or -1 when there is none. Completed and
        // soft-deleted tasks are not filtered out.
        Cursor c = mDb.query(
                TASKS_TABLE, new String[]{ALERT_TIME_FIELD}, ALERT_TIME_FIELD + " > " + gc.getTimeInMillis(),
                null, null, null, ALERT_TIME_FIELD, "1");
        long result = -1;
        try {
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
