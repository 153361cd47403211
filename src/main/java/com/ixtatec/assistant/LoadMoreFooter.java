/*
 * Callbacks that a load-more footer implements: visibility and height queries, plus hooks for the
 * ready, refreshing, finished, complete and release-to-load states.
 */
package com.ixtatec.assistant;

import com.ixtatec.assistant.widgets.refreshview.XRefreshView;

public interface LoadMoreFooter {

    void show(boolean show);

    boolean isShowing();
    int getFooterHeight();

    void onStateReady();

    void onStateRefreshing();

    void onStateFinish(boolean success);

    void onStateComplete();

    void onReleaseToLoadMore();

    void callWhenNotAutoLoadMore(XRefreshView refreshView);
}
