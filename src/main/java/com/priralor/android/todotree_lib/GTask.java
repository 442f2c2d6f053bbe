/*
 * Holds one task row in memory and writes it through TasksDbAdapter while keeping completion
 * consistent across the task tree. fromCursor builds a task from a positioned cursor, and requery
 * reloads one by id. Store pushes completion down: it saves the task, loads the children if none
 * are cached, and stores each with this completion. StoreNoChildCheck pushes incompleteness up by
 * reopening any completed ancestor. The parent and childs links are shared objects, so a tree edit
 * made through one task is seen by the others.
 */
package com.priralor.android.todotree_lib;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GTask
{
    public Long id;
    public Long listId;
    public String title;
    /**
     * Null marks a top-level task; fromCursor turns a stored 0 into null.
     */
    public Long parentId;
    /**
     * This in-memory link may be unset even when parentId is known; Level and
     * selfOrParentCompleted follow only this link.
     */
    public GTask parent;
    public Boolean expanded = true;
    /**
     * Store loads children from the database only while this list is empty.
     */
    public List<GTask> childs = new ArrayList<GTask>();
    public Date dateFrom;
    public Date dateTo;
    public Long priority;
    /**
     * Every check here treats 100 as done and any other value as not done.
     */
    public Long completion;
    public Date alertTime;
    public Date updated;
    public String notes;
    public String googleId;
    public String googlePos;

    public TasksDbAdapter dbAdapter;

    public GTask(TasksDbAdapter dbAdapter)
    {
        this.dbAdapter = dbAdapter;
        this.updated = new Date();
    }

    public int Level()
    {
        return parent == null ? 0 : (parent.Level()+1);
    }

    /**
     * Saves only this row: with an id it updates, otherwise it inserts and keeps the new id, so a
     * second call updates instead of inserting again.
     */
    public void StoreNoCheck()
    {
        if(title == null) title = "";
        if(id != null)
            dbAdapter.updateTask(id, title, parentId, dateFrom, dateTo, completion, priority, alertTime, expanded, notes, listId, updated, googleId, googlePos);
        else
            id = new Long(dbAdapter.createTask(title, parentId, dateFrom, dateTo, completion, priority, alertTime, expanded, notes, listId, updated, googleId, googlePos));
    }

    /**
     * For a saved task only the google id and position are written; an unsaved task gets a full
     * insert.
     */
    public void StoreGoogle()
    {
        if(id != null)
            dbAdapter.updateTaskGoogleOnly(id, googleId, googlePos);
        else
            StoreNoCheck();
    }

    public void StoreNoChildCheck()
    {
        StoreNoCheck();
        // An incomplete task makes a completed parent incomplete again
        if(completion != null && completion != 100) {
            // When only the id is known, the parent is loaded from the database; the loaded parent
            // gets no childs list.
            if(parentId != null && parent == null) {
                Cursor cur = dbAdapter.fetchTask(parentId);
                cur.moveToFirst();
                parent = fromCursor(dbAdapter, cur);
                cur.close();
            }

            // The parent's own StoreNoChildCheck repeats this step, so each completed ancestor is
            // reset to 0 in turn until an ancestor not at 100 ends the climb.
            if(parent != null && parent.completion == 100) {
                parent.completion = new Long(0);
                parent.updated = new Date();
                parent.StoreNoChildCheck();
            }
        }
    }

    public void Store()
    {
        StoreNoChildCheck();

        // A partly filled childs list is treated as complete, and no query runs.
        if(childs.size() == 0) {
            Cursor cur = dbAdapter.fetchChildTasks(this.id);
            for(cur.moveToFirst(); cur.isAfterLast() == false; cur.moveToNext()) {
                GTask t = fromCursor(dbAdapter, cur);
                t.parent = this;
                childs.add(t);
            }
            cur.close();
        }

        // Each child takes this task's completion and a fresh timestamp, and its Store recurses;
        // storing a task at 100 therefore marks its whole subtree 100.
        for(GTask d : childs) {
            d.completion = new Long(completion);
            d.updated = new Date();
            d.Store();
        }
    }

    public void delete(boolean full)
    {
        // Each child's delete removes it from this list through its parent link, which shrinks the
        // list and ends the loop.
        while(this.childs.size() > 0) {
            this.childs.get(0).delete(full);
        }

        if(id != null) {
            dbAdapter.deleteTask(id, full);
        }
        if(parent != null) {
            parent.childs.remove(this);
        }
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first. A
     * missing column throws IllegalArgumentException, and parent and childs stay unset.
     */
    static public GTask fromCursor(TasksDbAdapter dbAdapter, Cursor tCur)
    {
        GTask newTask = new GTask(dbAdapter);
        newTask.id = new Long( tCur.getLong( tCur.getColumnIndexOrThrow("_id") ) );
        newTask.title = tCur.getString( tCur.getColumnIndexOrThrow("title"));
        newTask.googleId = tCur.getString( tCur.getColumnIndexOrThrow("google_id"));
        newTask.googlePos = tCur.getString( tCur.getColumnIndexOrThrow("google_pos"));
        newTask.updated = new Date();
        newTask.updated.setTime(tCur.getLong( tCur.getColumnIndexOrThrow("updated")));

        if(tCur.getInt( tCur.getColumnIndexOrThrow("expanded")) == 1)
            newTask.expanded = true;
        else
            newTask.expanded = false;

        // Dates are stored as epoch milliseconds; null columns leave the matching fields null.
        if(!tCur.isNull( tCur.getColumnIndexOrThrow("parent_id")) ) {
            newTask.parentId = new Long( tCur.getLong( tCur.getColumnIndexOrThrow("parent_id")));
            if(newTask.parentId == 0) newTask.parentId = null;
        }
        if(!tCur.isNull( tCur.getColumnIndexOrThrow("date_from")) ) {
            Date d = new Date();
            d.setTime( tCur.getLong( tCur.getColumnIndexOrThrow("date_from") ) );
            newTask.dateFrom = d;
        }
        if(!tCur.isNull(tCur.getColumnIndexOrThrow("date_to")) ) {
            Date d = new Date();
            d.setTime( tCur.getLong( tCur.getColumnIndexOrThrow("date_to") ) );
            newTask.dateTo = d;
        }
        newTask.priority = new Long(tCur.getLong( tCur.getColumnIndexOrThrow("priority")));
        newTask.completion = new Long(tCur.getLong( tCur.getColumnIndexOrThrow("completion")));
        if(!tCur.isNull(tCur.getColumnIndexOrThrow("alert_time")) ) {
            Date d = new Date();
            d.setTime( tCur.getLong(tCur.getColumnIndexOrThrow("alert_time")) );
            newTask.alertTime = d;
        }
        newTask.notes = tCur.getString(tCur.getColumnIndexOrThrow("notes"));
        newTask.listId = new Long(tCur.getLong( tCur.getColumnIndexOrThrow("list_id")));
        return newTask;
    }

    /**
     * Overwrites this object's fields in place, so existing parent and childs links keep pointing
     * at it.
     */
    public void requery() {
        Cursor tCur = dbAdapter.fetchTask(id);

        id = new Long( tCur.getLong( tCur.getColumnIndexOrThrow("_id") ) );
        title = tCur.getString( tCur.getColumnIndexOrThrow("title"));
        googleId = tCur.getString( tCur.getColumnIndexOrThrow("google_id"));
        googlePos = tCur.getString( tCur.getColumnIndexOrThrow("google_pos"));
        updated = new Date();
        updated.setTime(tCur.getLong( tCur.getColumnIndexOrThrow("updated")));

        if(tCur.getInt( tCur.getColumnIndexOrThrow("expanded")) == 1)
            expanded = true;
        else
            expanded = false;

        if(!tCur.isNull( tCur.getColumnIndexOrThrow("parent_id")) ) {
            parentId = new Long( tCur.getLong( tCur.getColumnIndexOrThrow("parent_id")));
        }
        if(!tCur.isNull( tCur.getColumnIndexOrThrow("date_from")) ) {
            Date d = new Date();
            d.setTime( tCur.getLong( tCur.getColumnIndexOrThrow("date_from") ) );
            dateFrom = d;
        }
        if(!tCur.isNull(tCur.getColumnIndexOrThrow("date_to")) ) {
            Date d = new Date();
            d.setTime( tCur.getLong( tCur.getColumnIndexOrThrow("date_to") ) );
            dateTo = d;
        }
        priority = new Long(tCur.getLong( tCur.getColumnIndexOrThrow("priority")));
        completion = new Long(tCur.getLong( tCur.getColumnIndexOrThrow("completion")));
        if(!tCur.isNull(tCur.getColumnIndexOrThrow("alert_time")) ) {
            Date d = new Date();
            d.setTime( tCur.getLong(tCur.getColumnIndexOrThrow("alert_time")) );
            alertTime = d;
        }
        notes = tCur.getString(tCur.getColumnIndexOrThrow("notes"));
        listId = new Long(tCur.getLong( tCur.getColumnIndexOrThrow("list_id")));
        
        tCur.close();
    }
    
    /**
     * Walks parent links upward and returns true at the first task at 100, or false once a task
     * has no parent link.
     */
    public boolean selfOrParentCompleted() {
   		return completion == 100 ? true : (parent == null ? false : parent.selfOrParentCompleted());
    }
        
    /**
     * Returns null when the task has no repeat row; the finally block closes the cursor after
     * RepeatInfo.fromCursor has read it.
     */
    public RepeatInfo getRepeatInfo() {
        Cursor rpCur = dbAdapter.fetchRepeatInfo(id);
        rpCur.moveToFirst();
        try {
        	return rpCur.getCount() > 0 ? RepeatInfo.fromCursor(dbAdapter, rpCur) : null;
        } finally {
        	rpCur.close();
        }
    }
    
    @Override
    protected GTask clone() {
    	GTask result = new GTask(dbAdapter);
        result.title = title.toString();
        result.parentId = parentId;
        result.parent = parent;
        result.expanded = expanded;
        result.dateFrom = dateFrom == null ? null : (Date)dateFrom.clone(); 
        result.dateTo = dateTo == null ? null : (Date)dateTo.clone();
        result.completion = completion;
        result.priority = priority;
        result.alertTime = alertTime == null ? null : (Date)alertTime.clone();
        result.updated = new Date();
        result.listId = listId;

        if(googleId == null || googleId.trim().length() == 0)
            result.googleId = null;
        else
            result.googleId = googleId.toString();

        if(googlePos == null || googlePos.trim().length() == 0)
            result.googlePos = null;
        else
            result.googlePos = googlePos.toString();

        if(notes == null || notes.trim().length() == 0)
            result.notes = null;
        else
            result.notes = notes.toString();

        return result;
    }
}
