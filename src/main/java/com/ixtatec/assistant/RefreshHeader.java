/*
 * Callbacks a refresh header implements: last refresh time, visibility, height, drag offsets, and
 * ready, refreshing, finished and normal states.
 */
package com.ixtatec.assistant;

public interface RefreshHeader {

    void setRefreshTime(long lastRefreshTime);


    void show();

    void hide();
    int getHeaderHeight();

    void onHeaderMove(double offset, int offsetY, int deltaY);
    void onStateReady();

    void onStateRefreshing();

    void onStateFinish(boolean success);

    void onStateNormal();
}
