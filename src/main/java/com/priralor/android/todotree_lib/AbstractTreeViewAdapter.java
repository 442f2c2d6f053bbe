/*
 * Shows a TreeStateManager's visible nodes in a ListView: each position is the node id at that
 * index of getVisibleList, and each row is a wrapper layout that holds the subclass's own view,
 * the indentation and the expand/collapse indicator. The constructor registers an observer on the
 * manager, so each change the manager reports, including a toggle made by handleItemClick, calls
 * notifyDataSetChanged and the list reads getCount and getView again. Subclasses build fresh rows
 * in getNewChildView and refill recycled ones in updateView. The look is set through the setters,
 * which TreeViewList calls before the adapter is attached.
 */
package com.priralor.android.todotree_lib;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * List adapter over the visible nodes of a TreeStateManager. Each row given by getNewChildView and
 * updateView is wrapped in tree_list_item_wrapper, whose indicator shows the expanded or collapsed
 * drawable (none for a leaf) after the indentation; a click on the indicator toggles the node.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    /**
     * Used as the view type count, so it must be at least 1; getItemViewType caps deeper levels at
     * numberOfLevels - 1.
     */
    private final int numberOfLevels;

    private Drawable collapsedDrawable;
    private Drawable expandedDrawable;
    private Drawable indicatorBackgroundDrawable;
    private Drawable rowBackgroundDrawable;
    private int indentWidth = 0;
    private int indicatorGravity = 0;
    private boolean collapsible = true;

    /**
     * One listener shared by every row; it finds its node through the id that getView stores as
     * the indicator's tag.
     */
    private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleItemClick(v, v.getTag());
        }
    };

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = numberOfLevels;
        // Every manager change, such as an added node or a toggle, becomes a notifyDataSetChanged
        // on this adapter.
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refresh();
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public T getTreeId(int position) {
        // Maps a list position straight to the visible list, so a position outside 0..getCount()-1
        // makes List.get throw.
        return treeStateManager.getVisibleList().get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so the same node gets a new id when rows above it are
        // expanded or collapsed.
        return position;
    }

    /**
     * One view type a level; levels deeper than numberOfLevels share the last type.
     */
    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with numberOfLevels 3, a node at level 5 gets type min(5, 2) = 2, so it shares
        // recycled rows with level 2.
        return Math.min(treeStateManager.getNodeInfo(getTreeId(position)).getLevel(), numberOfLevels - 1);
    }

    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> nodeInfo = treeStateManager.getNodeInfo(getTreeId(position));
        LinearLayout layout;
        FrameLayout frame;
        // A fresh row gets a new child view in the frame; a recycled row comes from the same view
        // type, and its frame's first child is refilled through updateView.
        if (convertView == null) {
            layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.tree_list_item_wrapper, null);
            frame = (FrameLayout) layout.findViewById(R.id.treeview_list_item_frame);
            frame.addView(getNewChildView(nodeInfo));
        } else {
            layout = (LinearLayout) convertView;
            frame = (FrameLayout) layout.findViewById(R.id.treeview_list_item_frame);
            updateView(frame.getChildAt(0), nodeInfo);
        }
        // Backgrounds, gravity, padding, image, tag and listener are set again on each call,
        // because a recycled row may last have shown another node.
        layout.setBackgroundDrawable(rowBackgroundDrawable);

        LinearLayout imageLayout = (LinearLayout) layout.findViewById(R.id.treeview_list_item_image_layout);
        imageLayout.setGravity(indicatorGravity);
        imageLayout.setBackgroundDrawable(indicatorBackgroundDrawable);
        // Indentation is left padding of the indicator area, so the indicator and the row's
        // content move right by level.
        imageLayout.setPadding(calculateIndentation(nodeInfo), 0, 0, 0);

        ImageView image = (ImageView) layout.findViewById(R.id.treeview_list_item_image);
        // Only a node with children can be toggled, and none can while collapsible is false.
        boolean toggles = collapsible && nodeInfo.isWithChildren();
        // Leaves keep the indicator's room, so a child sits one step right of its parent.
        image.setMinimumWidth(collapsedDrawable == null ? 0 : collapsedDrawable.getIntrinsicWidth());
        // Leaves and non-collapsible trees show no indicator image.
        image.setImageDrawable(toggles ? (nodeInfo.isExpanded() ? expandedDrawable : collapsedDrawable) : null);
        // The click listener reads this tag to know which node to toggle.
        image.setTag(nodeInfo.getId());
        // Listener and clickable state are cleared for rows that cannot toggle, since a recycled
        // row may still carry them.
        image.setOnClickListener(toggles ? indicatorClickListener : null);
        image.setClickable(toggles);
        layout.setTag(nodeInfo.getId());
        return layout;
    }

    protected int calculateIndentation(TreeNodeInfo<T> nodeInfo) {
        // Example: indentWidth 20 and level 2 give 40 pixels; subclasses may override this.
        return indentWidth * nodeInfo.getLevel();
    }

    /**
     * Expands a collapsed node or collapses an expanded one; leaves are left alone.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        // The id must be in the manager; getNodeInfo throws for an unknown one.
        T treeId = (T) id;
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(treeId);
        if (collapsible && info.isWithChildren()) {
            if (info.isExpanded()) {
                // The manager's change notice refreshes the list before onCollapsed runs.
                treeStateManager.collapseDirectChildren(treeId);
                // Node info is read again after the toggle, so the hook sees the new expanded
                // state.
                onCollapsed(treeStateManager.getNodeInfo(treeId));
            } else {
                treeStateManager.expandDirectChildren(treeId);
                onExpanded(treeStateManager.getNodeInfo(treeId));
            }
        }
    }

    /**
     * Hooks that do nothing here; subclasses override them to react after a toggle.
     */
    public void onExpanded(TreeNodeInfo<T> treeNodeInfo) {
    }

    public void onCollapsed(TreeNodeInfo<T> treeNodeInfo) {
    }

    /**
     * The setters only store values; rows already shown change at the next getView.
     */
    public void setCollapsedDrawable(Drawable collapsedDrawable) {
        this.collapsedDrawable = collapsedDrawable;
    }

    public void setExpandedDrawable(Drawable expandedDrawable) {
        this.expandedDrawable = expandedDrawable;
    }

    public void setIndicatorBackgroundDrawable(Drawable indicatorBackgroundDrawable) {
        this.indicatorBackgroundDrawable = indicatorBackgroundDrawable;
    }

    public void setRowBackgroundDrawable(Drawable rowBackgroundDrawable) {
        this.rowBackgroundDrawable = rowBackgroundDrawable;
    }

    public void setIndentWidth(int indentWidth) {
        this.indentWidth = indentWidth;
    }

    public void setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }
}
