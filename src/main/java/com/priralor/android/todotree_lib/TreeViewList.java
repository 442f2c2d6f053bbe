/*
 * Reads the tree's look from its XML attributes once, in the constructor, and copies it into the
 * adapter when the adapter is set, so setAdapter accepts only an AbstractTreeViewAdapter.
 * onKeyDown uses the same adapter to turn a centre press on the selected row into a toggle.
 */
package com.priralor.android.todotree_lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView of a tree. Its TreeViewList attributes, with treeViewListStyle as their defaults, are
 * handed to the adapter, which must be an AbstractTreeViewAdapter.
 */
public class TreeViewList extends ListView {

    private final Drawable expandedDrawable;
    private final Drawable collapsedDrawable;
    private final Drawable indicatorBackgroundDrawable;
    private final Drawable rowBackgroundDrawable;
    private final int indentWidth;
    private final int indicatorGravity;
    private final boolean collapsible;
    private final boolean handleTrackballPress;

    /**
     * Null until setAdapter runs; onKeyDown reaches it when handle_trackball_press is on.
     */
    private AbstractTreeViewAdapter<?> treeAdapter;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes not given in the layout come from treeViewListStyle; the defaults passed to
        // the getters apply when neither sets them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TreeViewList, 0, R.style.treeViewListStyle);
        expandedDrawable = a.getDrawable(R.styleable.TreeViewList_src_expanded);
        collapsedDrawable = a.getDrawable(R.styleable.TreeViewList_src_collapsed);
        indicatorBackgroundDrawable = a.getDrawable(R.styleable.TreeViewList_indicator_background);
        rowBackgroundDrawable = a.getDrawable(R.styleable.TreeViewList_row_background);
        indentWidth = a.getDimensionPixelSize(R.styleable.TreeViewList_indent_width, 0);
        // With no gravity given, the indicator sits at the left and is centred vertically.
        indicatorGravity = a.getInt(R.styleable.TreeViewList_indicator_gravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        collapsible = a.getBoolean(R.styleable.TreeViewList_collapsible, true);
        handleTrackballPress = a.getBoolean(R.styleable.TreeViewList_handle_trackball_press, false);
        // Recycled only after every value has been read out of it.
        a.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Also throws for null, since instanceof is false for null.
        if (!(adapter instanceof AbstractTreeViewAdapter)) {
            throw new TreeConfigurationException("The adapter is not of TreeViewAdapter type");
        }
        treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
        // Copied once, here; changing the look later needs the adapter's setters.
        treeAdapter.setExpandedDrawable(expandedDrawable);
        treeAdapter.setCollapsedDrawable(collapsedDrawable);
        treeAdapter.setIndicatorBackgroundDrawable(indicatorBackgroundDrawable);
        treeAdapter.setRowBackgroundDrawable(rowBackgroundDrawable);
        treeAdapter.setIndentWidth(indentWidth);
        treeAdapter.setIndicatorGravity(indicatorGravity);
        treeAdapter.setCollapsible(collapsible);
        // The settings are in the adapter before the list asks it for any row.
        super.setAdapter(adapter);
    }

    /**
     * With handle_trackball_press, a trackball or D-pad press toggles the selected row instead of
     * clicking it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int position = getSelectedItemPosition();
        // Only a centre press with a row selected is taken over; INVALID_POSITION means none is
        // selected.
        if (handleTrackballPress && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && position != INVALID_POSITION) {
            treeAdapter.handleItemClick(getSelectedView(), treeAdapter.getTreeId(position));
            // Returning true consumes the press, so the default row click does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
