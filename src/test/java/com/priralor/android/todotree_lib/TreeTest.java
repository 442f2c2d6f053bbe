package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TreeTest {
    GTask parent, child1, child2, grandchild;

    @Before
    public void setUp() throws Exception {
        App.reset();
        parent = App.task("Parent", null, 0);
        child1 = App.task("Child one", parent, 0);
        child2 = App.task("Child two", parent, 0);
        grandchild = App.task("Grandchild", child1, 0);
    }

    @Test
    public void showsTreeIndentedByLevel() {
        ToDoTreeView a = App.launch();
        System.out.println(App.rows(a));
    }

    @Test
    public void collapseIsStoredAndComesBack() {
        ToDoTreeView a = App.launch();
        App.toggle(a, 0);
        System.out.println(App.rows(a));
    }
}
