package com.priralor.android.todotree_lib;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Keeps a tree of node ids and which of them are expanded. Operations on an id that is not in the
 * tree throw NodeNotInTreeException.
 */
public interface TreeStateManager<T> {

    /**
     * Adds newChild under parent (null for a root), right after afterChild, or last when afterChild
     * is null.
     */
    void addAfterChild(T parent, T newChild, T afterChild);

    /**
     * Hides the subtree below id; its own children keep their expanded state.
     */
    void collapseDirectChildren(T id);

    /**
     * Shows the children of id again.
     */
    void expandDirectChildren(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * The nodes whose ancestors are all expanded, in display order.
     */
    List<T> getVisibleList();

    void registerDataSetObserver(DataSetObserver observer);
}
