package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ToDoTreeView> c = Robolectric.buildActivity(ToDoTreeView.class, i).setup();
        ToDoTreeView a = c.get();
        for (int k = 0; k < 50; k++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        TabHost th = a.getTabHost();
        assertEquals(1, th.getTabWidget().getTabCount());
        TextView e = (TextView) th.getCurrentView().findViewById(R.id.empty_tree);
        System.out.println("EMPTY: " + e.getText());
    }
}
