/*
 * Makes header and footer positions of a RefreshRecyclerAdapter span the full grid width, while
 * every other position takes one span.
 */
package com.ixtatec.assistant;

import android.support.v7.widget.GridLayoutManager;

public class SpanSizeByAdapter extends GridLayoutManager.SpanSizeLookup {

    private RefreshRecyclerAdapter adapter;
    private int spanSize = 1;

    public SpanSizeByAdapter(RefreshRecyclerAdapter adapter, int maxSpanSize) {
        this.adapter = adapter;
        this.spanSize = maxSpanSize;
    }

    @Override
    public int getSpanSize(int position) {
        // footer and header rows take the whole line
        boolean fullSpan = adapter.isFooter(position) || adapter.isHeader(position);
        // Example: with maxSpanSize 3, a footer or header position returns 3 and an ordinary item
        // returns 1.
        return fullSpan ? spanSize : 1;
    }
}
