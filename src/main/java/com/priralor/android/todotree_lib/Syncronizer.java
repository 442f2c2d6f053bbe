/*
 * Sends local changes to the Google Tasks service and, on a full sync, brings the service's lists
 * and tasks back into the local database. doSync reads the account, base address and last-sync
 * time into fields that the commit, receive and call methods share, so those fields hold only for
 * the run in progress. Commit goes first: deleted lists and tasks, then new and edited ones, each
 * list before its tasks and each task after its parent. The running and pending flags, guarded by
 * this object's lock, keep runs one at a time, and the main-thread callback after each run starts
 * the waiting one. Every request goes through call, which adds the bearer token and retries once
 * after a 401.
 */
package com.priralor.android.todotree_lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Syncs task lists and tasks with the Google Tasks service (API v1, JSON over HTTP) for the account
 * saved in the OPTIONS preferences. A sync runs on a worker thread; the listeners are called on the
 * UI thread before and after it. One sync runs at a time: one asked for meanwhile runs next.
 */
public class Syncronizer {

    /**
     * Called on the main thread after each run, failed ones included, with that run's commitOnly.
     */
    public interface OnSyncEndListener {
        void onEnd(boolean commitOnly);
    }

    /**
     * onStart runs on the thread that starts the run, which is the main thread for a queued run;
     * onStop runs on the main thread.
     */
    public interface OnSyncStartStopListener {
        void onStart();

        void onStop();
    }

    /**
     * OPTIONS key of the service's base address; runs and tests point it at a stand-in.
     */
    public static final String TASKS_URL = "tasks_url";
    /**
     * Request paths are appended to this base, so a base address must end with a slash.
     */
    public static final String DEFAULT_TASKS_URL = "https://www.googleapis.com/tasks/v1/";
    public static final String ACCOUNT_TYPE = "com.google";
    public static final String TOKEN_TYPE = "cl";
    private static final String TAG = "Syncronizer";

    public OnSyncEndListener endListener;
    public OnSyncStartStopListener startStopListener;
    /**
     * The account's token; null makes the next sync fetch it from AccountManager.
     */
    public String authToken;

    private final Context context;
    private final TasksDbAdapter dbAdapter;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread started
     * the sync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this object's lock together with pending.
     */
    private boolean running = false;
    /**
     * The commitOnly of a sync asked for while one runs, null when none waits.
     */
    private Boolean pending = null;

    /**
     * Set at the start of each doSync and read by the commit, receive and HTTP methods of that
     * run.
     */
    private Account account;
    private String baseUrl;
    private long lastSync;
    private long syncStart;

    public Syncronizer(Context context) {
        this.context = context;
        this.dbAdapter = TasksDbAdapter.getInstance(context);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(ToDoTreeView.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * With commitOnly, sends what changed here since the last sync; otherwise also applies what
     * the service holds. Does nothing while no account is saved.
     */
    public void sync(boolean commitOnly) {
        // Checked before taking the lock; doSync checks again, since the account may be removed
        // before the worker runs.
        if (preferences().getString(ToDoTreeView.ACCOUNT_NAME, null) == null)
            return;
        synchronized (this) {
            if (running) {
                // Requests that arrive during a run merge into one, and a full sync wins: pending
                // true followed by a false request leaves false.
                pending = (pending == null) ? commitOnly : (pending && commitOnly);
                return;
            }
            running = true;
        }
        // Runs outside the lock because startSync calls the start listener.
        startSync(commitOnly);
    }

    private void startSync(final boolean commitOnly) {
        if (startStopListener != null)
            startStopListener.onStart();
        // Each run gets its own thread, so network and token calls stay off the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    doSync(commitOnly);
                } catch (Exception e) {
                    Log.e(TAG, "Sync failed", e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (startStopListener != null)
                            startStopListener.onStop();
                        if (endListener != null)
                            endListener.onEnd(commitOnly);
                        Boolean next;
                        synchronized (Syncronizer.this) {
                            next = pending;
                            pending = null;
                            // running stays true when a run is queued, so the next run starts with
                            // no gap in which sync could start a second one.
                            running = (next != null);
                        }
                        if (next != null)
                            startSync(next);
                    }
                });
            }
        }.start();
    }

    private void doSync(boolean commitOnly) throws IOException, JSONException {
        SharedPreferences preferences = preferences();
        String accountName = preferences.getString(ToDoTreeView.ACCOUNT_NAME, null);
        if (accountName == null)
            return;
        account = new Account(accountName, ACCOUNT_TYPE);
        baseUrl = preferences.getString(TASKS_URL, DEFAULT_TASKS_URL);
        lastSync = preferences.getLong(ToDoTreeView.LAST_SYNC_DATE, 0);
        // Taken before any request; it becomes the next lastSync and the updated stamp of rows
        // taken from the service in this run.
        syncStart = System.currentTimeMillis();

        // Local changes are sent before the service is read back, so the receive step sees them
        // already applied there.
        commitLists();
        if (!commitOnly) {
            receiveLists();
            // Only full syncs move the cutoff; after a commit-only run, the next full sync still
            // reads service changes since the older lastSync.
            preferences.edit().putLong(ToDoTreeView.LAST_SYNC_DATE, syncStart).commit();
        }
    }

    // ---------------- here to the service ----------------------------------

    private void commitLists() throws IOException, JSONException {
        // A deleted list is removed on the service only when it was ever sent there, then removed
        // here with delete(true).
        Cursor cur = dbAdapter.fetchDeletedTaskLists();
        try {
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                GTaskList tl = GTaskList.fromCursor(dbAdapter, cur);
                if (tl.googleId != null)
                    call("DELETE", "users/@me/lists/" + tl.googleId, null);
                tl.delete(true);
            }
        } finally {
            cur.close();
        }

        List<GTaskList> lists = new ArrayList<GTaskList>();
        Long defaultList = null;
        cur = dbAdapter.fetchAllTaskLists();
        try {
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                GTaskList tl = GTaskList.fromCursor(dbAdapter, cur);
                lists.add(tl);
                // The row whose DEFAULT_LIST_FIELD is 1 is the local default list; if several are,
                // the last one read wins.
                if (cur.getInt(cur.getColumnIndexOrThrow(TasksDbAdapter.DEFAULT_LIST_FIELD)) == 1)
                    defaultList = tl.id;
            }
        } finally {
            cur.close();
        }

        for (GTaskList tl : lists) {
            JSONObject body = new JSONObject();
            body.put("title", tl.title);
            // A list never sent and not the default is created with POST, and the returned id is
            // stored at once.
            if (tl.googleId == null && !tl.id.equals(defaultList)) {
                tl.googleId = call("POST", "users/@me/lists", body).getString("id");
                dbAdapter.updateTaskList(tl.id, tl.title, tl.googleId, tl.updated);
            } else {
                // The local default list is the service's default list
                if (tl.googleId == null) {
                    // The default list is linked to the service's own default list instead of
                    // creating a new one.
                    tl.googleId = call("GET", "users/@me/lists/@default", null).getString("id");
                    dbAdapter.updateTaskList(tl.id, tl.title, tl.googleId, tl.updated);
                }
                // Sent only when edited after the last full sync: with lastSync 1000, updated 1500
                // sends a PUT and updated 900 does not.
                if (tl.updated.getTime() > lastSync) {
                    body.put("id", tl.googleId);
                    call("PUT", "users/@me/lists/" + tl.googleId, body);
                }
            }
            // Tasks follow their list, because their path needs the list's service id.
            commitTasks(tl);
        }
    }

    private void commitTasks(GTaskList tl) throws IOException, JSONException {
        String path = "lists/" + tl.googleId + "/tasks";
        Cursor cur = dbAdapter.fetchDeletedTasks(tl.id);
        try {
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                GTask t = GTask.fromCursor(dbAdapter, cur);
                if (t.googleId != null)
                    call("DELETE", path + "/" + t.googleId, null);
                t.delete(true);
            }
        } finally {
            cur.close();
        }

        Map<Long, GTask> tasks = new LinkedHashMap<Long, GTask>();
        // The LinkedHashMap keeps the cursor's SORT_GOOGLE order, so tasks go out in that order,
        // except that parents are sent first.
        cur = dbAdapter.fetchAllTasks(tl.id, TasksDbAdapter.SORT_GOOGLE);
        try {
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                GTask t = GTask.fromCursor(dbAdapter, cur);
                tasks.put(t.id, t);
            }
        } finally {
            cur.close();
        }
        // Ids of tasks handled so far; each task is handled at most once, even when reached again
        // as a parent.
        Set<Long> sent = new HashSet<Long>();
        for (GTask t : tasks.values())
            commitTask(t, tasks, sent, path);
    }

    /**
     * Sends the task's parent first, so that a new task can be created under its parent's id.
     */
    private void commitTask(GTask t, Map<Long, GTask> tasks, Set<Long> sent, String path)
            throws IOException, JSONException {
        // add returns false for an id already handled, which also ends recursion through a parent
        // chain that loops.
        if (!sent.add(t.id))
            return;
        // Only a parent in the same list is used; any other parentId is sent as top-level.
        GTask parent = (t.parentId == null) ? null : tasks.get(t.parentId);
        if (parent != null)
            commitTask(parent, tasks, sent, path);
        String parentQuery = (parent == null) ? "" : "?parent=" + parent.googleId;

        JSONObject remote;
        if (t.googleId == null) {
            // A new task is created straight under its parent, whose id is known since the parent
            // was handled first.
            remote = call("POST", path + parentQuery, toJson(t));
        } else if (t.updated.getTime() > lastSync) {
            remote = call("PUT", path + "/" + t.googleId, toJson(t));
            // PUT does not change a task's parent, so the parent the service reports back is
            // compared with the local one.
            String remoteParent = (remote == null) ? null : remote.optString("parent", null);
            String parentId = (parent == null) ? null : parent.googleId;
            // Example: local parent p1 and service parent p2 give a POST to move with parent=p1;
            // no local parent while the service has one gives a move with no query, to the top
            // level.
            if (remote != null && (parentId == null ? remoteParent != null : !parentId.equals(remoteParent)))
                remote = call("POST", path + "/" + t.googleId + "/move" + parentQuery, null);
        } else {
            // Unchanged since the last full sync: nothing is sent and the stored ids stay.
            return;
        }
        // Gone there: receiving removes it here
        if (remote == null)
            return;
        // The service's id and position are stored, so the next receive matches this task and
        // keeps its order.
        t.googleId = remote.getString("id");
        t.googlePos = remote.optString("position", null);
        t.StoreGoogle();
    }

    private JSONObject toJson(GTask t) throws JSONException {
        JSONObject o = new JSONObject();
        if (t.googleId != null)
            o.put("id", t.googleId);
        o.put("title", t.title);
        o.put("notes", t.notes);
        if (t.dateTo != null)
            o.put("due", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(t.dateTo) + "T00:00:00.000Z");
        // Only completion 100 counts as completed; null or any other value is sent as needsAction.
        o.put("status", (t.completion != null && t.completion == 100) ? "completed" : "needsAction");
        return o;
    }

    // ---------------- the service to here ----------------------------------

    /**
     * What changed there since the last sync is applied here, unless it was changed here during
     * this sync; what was deleted or is gone there is removed here.
     */
    private void receiveLists() throws IOException, JSONException {
        // Local lists keyed by service id; lists without one are left out, since commit has
        // already given them an id unless its POST failed.
        Map<String, GTaskList> local = new HashMap<String, GTaskList>();
        Cursor cur = dbAdapter.fetchAllTaskLists();
        try {
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                GTaskList tl = GTaskList.fromCursor(dbAdapter, cur);
                if (tl.googleId != null)
                    local.put(tl.googleId, tl);
            }
        } finally {
            cur.close();
        }

        // A reply without items skips the loop, so every local list with a service id is then
        // deleted.
        JSONArray items = call("GET", "users/@me/lists", null).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject r = items.getJSONObject(i);
            String googleId = r.getString("id");
            // Removing the match leaves in local only the lists that are gone there.
            GTaskList tl = local.remove(googleId);
            if (tl == null) {
                tl = new GTaskList(dbAdapter);
                tl.title = r.optString("title", "");
                tl.googleId = googleId;
                // Stamped with syncStart, which becomes the next lastSync, so updated is not
                // greater than it and the next commit does not send the list back.
                tl.updated = new Date(syncStart);
                tl.id = dbAdapter.createTaskList(tl.title, tl.googleId, tl.updated);
            } else if (changedThere(r, tl.updated)) {
                tl.title = r.optString("title", "");
                tl.updated = new Date(syncStart);
                dbAdapter.updateTaskList(tl.id, tl.title, tl.googleId, tl.updated);
            }
            // Tasks are read for every list the service has, changed or not.
            receiveTasks(tl);
        }
        for (GTaskList gone : local.values())
            gone.delete(true);
    }

    private void receiveTasks(GTaskList tl) throws IOException, JSONException {
        Map<String, GTask> local = new HashMap<String, GTask>();
        Cursor cur = dbAdapter.fetchAllTasks(tl.id, TasksDbAdapter.SORT_GOOGLE);
        try {
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                GTask t = GTask.fromCursor(dbAdapter, cur);
                if (t.googleId != null)
                    local.put(t.googleId, t);
            }
        } finally {
            cur.close();
        }

        // showDeleted and showHidden make deleted and hidden tasks come back flagged, so a deleted
        // task is removed here and a hidden one is kept.
        String path = "lists/" + tl.googleId + "/tasks?showDeleted=true&showHidden=true";
        JSONArray items = call("GET", path, null).optJSONArray("items");
        Map<String, GTask> byGoogleId = new HashMap<String, GTask>();
        Map<GTask, String> applied = new LinkedHashMap<GTask, String>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject r = items.getJSONObject(i);
            String googleId = r.getString("id");
            GTask t = local.remove(googleId);
            // A deleted task is removed here and not entered into byGoogleId, so children that
            // name it as parent become top-level.
            if (r.optBoolean("deleted")) {
                if (t != null)
                    t.delete(true);
                continue;
            }
            if (t == null || changedThere(r, t.updated)) {
                if (t == null) {
                    t = new GTask(dbAdapter);
                    t.listId = tl.id;
                    t.googleId = googleId;
                }
                t.title = r.optString("title", "");
                t.notes = r.optString("notes", null);
                // Only the date part of due is kept, parsed in the device's time zone to match
                // toJson.
                t.dateTo = r.has("due") ? parseDate(r.getString("due").substring(0, 10), "yyyy-MM-dd", false) : null;
                // The service's status holds only completed or not, so completion becomes 100 or
                // 0.
                t.completion = "completed".equals(r.optString("status")) ? 100L : 0L;
                t.googlePos = r.optString("position", null);
                t.updated = new Date(syncStart);
                // Stored now for its id; its parent is set once every task of the list has one
                t.StoreNoCheck();
                applied.put(t, r.optString("parent", null));
            } else {
                // Unchanged there or edited here during this run: only the position is refreshed,
                // and the task's parent is left as stored.
                t.googlePos = r.optString("position", null);
                t.StoreGoogle();
            }
            // Unchanged tasks are entered too, so a changed child can still find its parent.
            byGoogleId.put(googleId, t);
        }
        // Second pass: parents are resolved to local ids; a parent not in this list's reply, or
        // deleted, leaves the task top-level.
        for (Map.Entry<GTask, String> each : applied.entrySet()) {
            GTask parent = (each.getValue() == null) ? null : byGoogleId.get(each.getValue());
            each.getKey().parentId = (parent == null) ? null : parent.id;
            each.getKey().StoreNoCheck();
        }
        // Left over are tasks with a service id that the reply no longer has.
        for (GTask gone : local.values())
            gone.delete(true);
    }

    /**
     * Example: with lastSync 1000 and syncStart 5000, a service update at 3000 is taken if the
     * local row was updated at 4000, and not if it was updated at 6000, during this run.
     */
    private boolean changedThere(JSONObject remote, Date localUpdated) throws JSONException {
        // The service's updated stamp carries milliseconds and a Z, so it is parsed in UTC.
        long updated = parseDate(remote.getString("updated"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true).getTime();
        return updated > lastSync && localUpdated.getTime() <= syncStart;
    }

    /**
     * A ParseException is turned into a JSONException, so callers deal only with the exceptions
     * they already declare.
     */
    private static Date parseDate(String text, String pattern, boolean utc) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc)
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new JSONException("Bad date: " + text);
        }
    }

    // ---------------- HTTP ----------------------------------

    /**
     * One call to the service; a refused token is invalidated and fetched once more. Null when
     * the service has no such item (any more), except for GET.
     */
    private JSONObject call(String method, String path, JSONObject body) throws IOException, JSONException {
        // At most two requests: only the first attempt retries after a 401; a second 401 ends in
        // the IOException below.
        for (int attempt = 0; ; attempt++) {
            // The token is fetched lazily and kept across runs until a 401 clears it.
            if (authToken == null)
                authToken = fetchToken();
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            try {
                c.setRequestMethod(method);
                c.setRequestProperty("Authorization", "Bearer " + authToken);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = c.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                }
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED && attempt == 0) {
                    AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, authToken);
                    authToken = null;
                    continue;
                }
                // Callers take null as the item being gone there; a GET with 404 throws instead.
                if (code == HttpURLConnection.HTTP_NOT_FOUND && !method.equals("GET"))
                    return null;
                if (code >= 300)
                    throw new IOException(method + " " + path + ": HTTP " + code);
                String text = read(c.getInputStream());
                // An empty body, as a DELETE gives, comes back as null.
                return text.trim().length() == 0 ? null : new JSONObject(text);
            } finally {
                // Disconnects on every path, the 401 retry included.
                c.disconnect();
            }
        }
    }

    private String fetchToken() throws IOException {
        String token;
        try {
            // Blocks until the account manager answers, which is why syncs run on a worker thread.
            token = AccountManager.get(context).blockingGetAuthToken(account, TOKEN_TYPE, true);
        } catch (Exception e) {
            // Any failure or a null token becomes an IOException, which ends the run.
            throw new IOException("No token for " + account.name, e);
        }
        if (token == null)
            throw new IOException("No token for " + account.name);
        return token;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream reports its end with -1, then decodes the whole body as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
