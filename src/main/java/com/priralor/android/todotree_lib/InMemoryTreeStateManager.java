/*
 * Keeps the tree as linked Node objects under a hidden root, with a map from id to Node for
 * lookups. Each public method runs under the object's lock; every change clears the cached visible
 * list and notifies the registered observers, and getVisibleList rebuilds the cache on demand by a
 * depth-first walk that goes only into expanded nodes.
 */
package com.priralor.android.todotree_lib;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TreeStateManager that holds the whole tree in memory.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        /**
         * New nodes start expanded, so their children show as soon as they are added.
         */
        boolean expanded = true;

        Node(T id, Node<T> parent) {
            this.id = id;
            this.parent = parent;
            // The hidden root is at level -1, so top-level nodes are at 0 and each child is one
            // deeper than its parent.
            this.level = parent == null ? -1 : parent.level + 1;
        }
    }

    /**
     * The root has a null id and is not in nodes; addAfterChild uses it when the parent is null.
     */
    private final Node<T> root = new Node<T>(null, null);
    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private List<T> visibleCache = null;

    private Node<T> getNode(T id) {
        Node<T> node = nodes.get(id);
        if (node == null) {
            throw new NodeNotInTreeException(String.valueOf(id));
        }
        return node;
    }

    @Override
    public synchronized void addAfterChild(T parent, T newChild, T afterChild) {
        Node<T> parentNode = parent == null ? root : getNode(parent);
        Node<T> child = new Node<T>(newChild, parentNode);
        int index = parentNode.children.size();
        if (afterChild != null) {
            // afterChild must be in the tree, as getNode throws otherwise; the new node goes right
            // after it.
            index = parentNode.children.indexOf(getNode(afterChild)) + 1;
        }
        parentNode.children.add(index, child);
        nodes.put(newChild, child);
        changed();
    }

    @Override
    public synchronized void collapseDirectChildren(T id) {
        getNode(id).expanded = false;
        changed();
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        getNode(id).expanded = true;
        changed();
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = getNode(id);
        // A node counts as having children only while its child list is non-empty; expanded is
        // reported as stored, even for leaves.
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleCache == null) {
            visibleCache = new ArrayList<T>();
            // Cached until the next change, so callers get the same list object between changes.
            addVisible(root);
        }
        return visibleCache;
    }

    /**
     * Pre-order walk: a collapsed node is listed but its subtree is skipped; with A expanded
     * holding B collapsed holding C, then D, the list is A, B, D.
     */
    private void addVisible(Node<T> node) {
        for (Node<T> child : node.children) {
            visibleCache.add(child.id);
            if (child.expanded) {
                addVisible(child);
            }
        }
    }

    private void changed() {
        visibleCache = null;
        // A copy is iterated, so an observer that registers another during notification does not
        // disturb the loop.
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }
}
