/*
 * Single query by which an adapter reports whether load-more is enabled.
 */
package com.ixtatec.assistant;

public interface ScrollableAdapter {
    boolean isLoadMoreEnabled();
}
