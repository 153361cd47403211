/*
 * Watches a RefreshRecyclerAdapter and tells an XRefreshView to show or hide its empty view. Every
 * adapter change callback funnels into onChanged, which does nothing until setup has supplied both
 * objects. The dataChanged flag is only set and read here, and nothing in this class clears it.
 */
package com.ixtatec.assistant;

import android.support.v7.widget.RecyclerView;

import com.ixtatec.assistant.widgets.refreshview.XRefreshView;

public class EmptyViewObserver extends RecyclerView.AdapterDataObserver {


    private RefreshRecyclerAdapter adapter;
    private XRefreshView refreshView;
    /**
     * True at start and while the empty view is hidden; onChanged flips it, so enableEmptyView is
     * called only when emptiness actually changes.
     */
    private boolean emptyViewShown = true;
    private boolean dataChanged;

    private void setEmptyViewVisible(boolean visible) {
        if (refreshView != null) {
            refreshView.enableEmptyView(visible);
        }
    }

    public void markDataChanged() {
        dataChanged = true;
    }

    public void setup(RefreshRecyclerAdapter adapter, XRefreshView refreshView) {
        this.adapter = adapter;
        this.refreshView = refreshView;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void onChanged() {
        // toggles the empty view only when the adapter's emptiness changes
        if (adapter != null) {
            // Example: an empty adapter with the flag true shows the empty view and sets the flag
            // false. A second empty notification then does nothing.
            if (adapter.isEmpty()) {
                if (emptyViewShown) {
                    setEmptyViewVisible(true);
                    emptyViewShown = false;
                }
            } else {
                if (!emptyViewShown) {
                    setEmptyViewVisible(false);
                    emptyViewShown = true;
                }
            }
        }
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        onChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }
}
