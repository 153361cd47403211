package com.ixtatec.assistant;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView adapter whose rows are the subclass's items, after an optional header row and
 * before an optional load-more footer row.
 */
public abstract class RefreshRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected View headerView;
    protected View footerView;

    /**
     * The number of the subclass's own items, header and footer not counted.
     */
    public abstract int getAdapterItemCount();

    public boolean isEmpty() {
        return getAdapterItemCount() == 0;
    }

    public boolean isHeader(int position) {
        return headerView != null && position == 0;
    }

    public boolean isFooter(int position) {
        return footerView != null && position >= getAdapterItemCount() + (headerView != null ? 1 : 0);
    }
}
