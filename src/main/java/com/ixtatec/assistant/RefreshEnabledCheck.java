/*
 * Single query reporting whether refreshing is currently enabled.
 */
package com.ixtatec.assistant;

public interface RefreshEnabledCheck {

    boolean isRefreshEnabled();
}
