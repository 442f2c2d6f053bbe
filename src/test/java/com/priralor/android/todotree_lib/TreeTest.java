package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;

import android.widget.ArrayAdapter;
import android.widget.ImageView;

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
    public void showsTheTreeInOrderIndentedByLevel() {
        ToDoTreeView a = App.launch();
        // Depth first, each child right under its parent, so Grandchild comes before Child two;
        // the indent grows by 20 per level.
        assertEquals(Arrays.asList("0:Parent", "20:Child one", "40:Grandchild", "20:Child two"), App.rows(a));
    }

    @Test
    public void collapsingHidesTheSubtreeAndComesBackAfterARestart() {
        ToDoTreeView a = App.launch();
        App.toggle(a, 0);
        // Collapsing hides the whole subtree and is stored on the task, so a new launch still
        // shows one row, with the collapsed indicator.
        assertEquals(Arrays.asList("0:Parent"), App.rows(a));
        assertFalse(App.load(parent.id).expanded);

        ToDoTreeView again = App.launch();
        assertEquals(Arrays.asList("0:Parent"), App.rows(again));
        ImageView indicator = (ImageView) App.row(again, 0).findViewById(R.id.treeview_list_item_image);
        assertEquals(R.drawable.collapsed, org.robolectric.Shadows.shadowOf(indicator.getDrawable()).getCreatedFromResId());

        App.toggle(again, 0);
        assertEquals(4, App.rows(again).size());
        assertTrue(App.load(parent.id).expanded);
        // After expanding, row 2 is Grandchild, which has no children and so no indicator image.
        assertNull(((ImageView) App.row(again, 2).findViewById(R.id.treeview_list_item_image)).getDrawable());
    }

    @Test
    public void aCollapsedChildStaysCollapsedWhenItsParentOpensAgain() {
        InMemoryTreeStateManager<String> m = new InMemoryTreeStateManager<String>();
        m.addAfterChild(null, "p", null);
        m.addAfterChild("p", "b", null);
        m.addAfterChild("p", "a", null);
        m.addAfterChild("a", "a1", null);
        // A null third argument put each child after the ones added before it (b, then a);
        // "between" goes right after a.
        m.addAfterChild("p", "between", "a");
        m.collapseDirectChildren("a");
        m.collapseDirectChildren("p");
        assertEquals(Arrays.asList("p"), m.getVisibleList());
        // Expanding p restores only its direct children: a stays collapsed, so a1 remains hidden,
        // yet it keeps its level of 2.
        m.expandDirectChildren("p");
        assertEquals(Arrays.asList("p", "b", "a", "between"), m.getVisibleList());
        assertEquals(2, m.getNodeInfo("a1").getLevel());
    }

    @Test(expected = NodeNotInTreeException.class)
    public void anIdNotInTheTreeIsRefused() {
        new InMemoryTreeStateManager<String>().addAfterChild("missing", "x", null);
    }

    @Test(expected = TreeConfigurationException.class)
    public void theTreeTakesOnlyATreeAdapter() {
        ToDoTreeView a = App.launch();
        // A plain ArrayAdapter on the tree view throws TreeConfigurationException.
        App.tree(a).setAdapter(new ArrayAdapter<String>(a, R.layout.list_item1));
    }
}
