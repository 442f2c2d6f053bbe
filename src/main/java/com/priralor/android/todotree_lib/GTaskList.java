/*
 * Holds one task-list row and saves, deletes and reads it through TasksDbAdapter. fromCursor reads
 * the cursor's current row, Store inserts when id is null and updates otherwise, and recordsCount
 * asks the adapter for the list's record count.
 */
package com.priralor.android.todotree_lib;

import android.database.Cursor;

import java.util.Date;

public class GTaskList
{
    public Long id;
    public String title;
    public String googleId;
    public Date updated;
    /**
     * This stays -1 until it is set or read from the list_index column; Store writes whatever
     * value is held.
     */
    public int listIndex = -1;

    public TasksDbAdapter dbAdapter;
    
    public GTaskList(TasksDbAdapter dbAdapter)
    {
        this.dbAdapter = dbAdapter;
        updated = new Date();
    }

    public void Store()
    {
        if(title == null) title = "";
        // After an insert the new id is kept, so later calls update the same row; a null title is
        // saved as an empty string.
        if(id != null)
            dbAdapter.updateTaskList(id, title, googleId, updated, listIndex);
        else
            id = new Long(dbAdapter.createTaskList(title, googleId, updated, listIndex));
    }

    public void delete(boolean full)
    {
        dbAdapter.deleteTaskList(id, full);
    }

    static public GTaskList fromCursor(TasksDbAdapter dbAdapter, Cursor tCur)
    {
        GTaskList newTaskList = new GTaskList(dbAdapter);
        newTaskList.id = new Long( tCur.getLong( tCur.getColumnIndexOrThrow("_id") ) );
        newTaskList.title = tCur.getString( tCur.getColumnIndexOrThrow("title"));
        newTaskList.googleId = tCur.getString( tCur.getColumnIndexOrThrow("google_id"));
        newTaskList.updated = new Date();
        newTaskList.updated.setTime(tCur.getLong( tCur.getColumnIndexOrThrow("updated")));
        newTaskList.listIndex = tCur.getInt(tCur.getColumnIndexOrThrow("list_index"));

        return newTaskList;
    }    

    public long recordsCount(boolean hideCompleted) {
    	return dbAdapter.getRecordsCount(this.id, hideCompleted);
    }
}
