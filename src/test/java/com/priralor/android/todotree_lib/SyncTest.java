package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import googletasks.GoogleTasksStub;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    GoogleTasksStub service;

    @Before
    public void setUp() throws Exception {
        App.reset();
        // Port 0 has the system choose a free port; getPort reads it back for the URL.
        service = new GoogleTasksStub(0, "token-1");
        App.prefs().edit().putString(Syncronizer.TASKS_URL, "http://localhost:" + service.getPort() + "/tasks/v1/").commit();
        AccountManager accounts = AccountManager.get(App.context());
        Account account = new Account("user@example.com", Syncronizer.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        // The account's token matches the one the server accepts, so the first requests are
        // authorised.
        accounts.setAuthToken(account, Syncronizer.TOKEN_TYPE, "token-1");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** What the service holds: list/task/subtask paths, "(done)" for a completed task, deleted ones left out. */
    private List<String> held() {
        List<String> result = new ArrayList<String>();
        for (JsonElement l : service.snapshot()) {
            JsonObject list = l.getAsJsonObject();
            Map<String, String> paths = new HashMap<String, String>();
            int before = result.size();
            for (JsonElement t : list.getAsJsonArray("tasks")) {
                JsonObject task = t.getAsJsonObject();
                // A task's path is its parent's path plus its title, so parents must come before
                // their children in the array; a top-level task hangs under its list's title, as
                // in Default list/Parent/Child. Deleted tasks still record their path.
                String parent = task.has("parent") ? paths.get(task.get("parent").getAsString()) : list.get("title").getAsString();
                String path = parent + "/" + task.get("title").getAsString();
                paths.put(task.get("id").getAsString(), path);
                if (!task.has("deleted"))
                    result.add(path + ("completed".equals(task.get("status").getAsString()) ? " (done)" : ""));
            }
            // A list with no live task is listed by its title alone, as Work is.
            if (result.size() == before)
                result.add(list.get("title").getAsString());
        }
        // Sorted so that the comparison ignores the order of lists and tasks.
        java.util.Collections.sort(result);
        return result;
    }

    private void awaitHeld(String... expected) {
        App.await(() -> held().equals(Arrays.asList(expected)));
    }

    private ToDoTreeView pickAccount() {
        // Opens sync settings, picks the first account in the dialog, and waits until
        // LAST_SYNC_DATE is stored, which is taken as the end of the first sync.
        ToDoTreeView a = App.launch();
        App.shadow(a).clickMenuItem(R.id.menu_sync_settings);
        shadowOf(App.dialog()).clickOnItem(0);
        App.await(() -> App.prefs().contains(ToDoTreeView.LAST_SYNC_DATE));
        return a;
    }

    @Test
    public void pickingTheAccountSendsTheAppsListsAndTasks() {
        GTask p = App.task("Parent", null, 0);
        App.task("Child", p, 0);
        App.db().createTaskList("Work", null, new java.util.Date());
        ToDoTreeView a = pickAccount();
        assertEquals("user@example.com", App.prefs().getString(ToDoTreeView.ACCOUNT_NAME, null));
        // Read with default 1 here and default 0 below, so each assertion fails unless the value
        // was really written. Picking the account stores 0; the negative button, which also drops
        // the account name, stores 1.
        assertEquals(0, App.prefs().getInt(ToDoTreeView.ORDER_BY, 1));
        assertEquals(Arrays.asList("Default list/Parent", "Default list/Parent/Child", "Work"), held());
        // The local task now holds the id the server gave it.
        assertNotNull(App.load(p.id).googleId);

        App.shadow(a).clickMenuItem(R.id.menu_sync_settings);
        App.press(App.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(App.prefs().getString(ToDoTreeView.ACCOUNT_NAME, null));
        assertEquals(1, App.prefs().getInt(ToDoTreeView.ORDER_BY, 0));
    }

    @Test
    public void aTaskAddedCompletedAndDeletedHereReachesTheServiceEachTime() {
        ToDoTreeView a = pickAccount();
        ((EditText) a.findViewById(R.id.add_bar_title)).setText("Buy milk");
        a.findViewById(R.id.add_bar_button).performClick();
        awaitHeld("Default list/Buy milk");

        ((CheckBox) App.row(a, 0).findViewById(R.id.tree_checkbox)).performClick();
        awaitHeld("Default list/Buy milk (done)");

        // Deleting removes the task on the server, leaving its list with no live task, and here,
        // leaving 0 records.
        App.contextItem(a, R.id.menu_delete_task, App.tree(a).getAdapter().getItemId(0));
        App.press(App.dialog(), AlertDialog.BUTTON_POSITIVE);
        awaitHeld("Default list");
        assertEquals(0, App.db().getRecordsCount(0, false));
    }

    @Test
    public void aListAndATaskAddedThereShowHereAfterSyncNow() {
        ToDoTreeView a = pickAccount();
        // Added on the server only, as a user of the service would add them.
        String list = service.addList("Holidays");
        service.addTask(list, "Book flights");
        RoboMenu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_sync_now).isVisible());
        App.shadow(a).clickMenuItem(R.id.menu_sync_now);
        // The new list shows as a second tab, and its task is that tab's single top-level row.
        App.await(() -> a.getTabHost().getTabWidget().getTabCount() == 2);
        a.getTabHost().setCurrentTab(1);
        assertEquals(Arrays.asList("0:Book flights"), App.rows(a));
    }

    @Test
    public void aRefusedTokenIsInvalidatedAndFetchedOnceMore() {
        ToDoTreeView a = pickAccount();
        App.task("Late task", null, 0);
        // The server refuses this token with 401. The sync must then fetch token-1 again from the
        // AccountManager and still upload the new task.
        a.sync.authToken = "expired";
        App.shadow(a).clickMenuItem(R.id.menu_sync_now);
        awaitHeld("Default list/Late task");
        assertEquals("token-1", a.sync.authToken);
    }

    @Test
    public void aListDeletedThereWhileRenamedHereIsRemovedHere() throws Exception {
        long work = App.db().createTaskList("Work", null, new java.util.Date());
        ToDoTreeView a = pickAccount();
        String googleId = null;
        for (JsonElement l : service.snapshot())
            if (l.getAsJsonObject().get("title").getAsString().equals("Work"))
                googleId = l.getAsJsonObject().get("id").getAsString();
        // Deletes the list on the server with a plain HTTP DELETE on users/@me/lists/{id}; 204 is
        // the server's reply without a body.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://localhost:" + service.getPort() + "/tasks/v1/users/@me/lists/" + googleId).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", "Bearer token-1");
        assertEquals(204, c.getResponseCode());
        // The list is renamed here under the same Google id after it was deleted there. The sync
        // must remove it locally rather than resend it, leaving one list and one tab.
        App.db().updateTaskList(work, "Job", googleId, new java.util.Date());

        App.shadow(a).clickMenuItem(R.id.menu_sync_now);
        App.await(() -> a.getTabHost().getTabWidget().getTabCount() == 1);
        assertEquals(1, App.db().getTaskListsCount());
    }

    @Test
    public void withoutAnAccountThereIsNoSyncNow() {
        ToDoTreeView a = App.launch();
        RoboMenu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        // Without an account, sync now is hidden, and calling sync(false) anyway sends nothing:
        // the server holds only its own My Tasks list, with no tasks.
        assertFalse(menu.findItem(R.id.menu_sync_now).isVisible());
        a.sync.sync(false);
        App.settle();
        assertEquals(Arrays.asList("My Tasks"), held());
    }
}
