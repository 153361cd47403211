/*
 * Callbacks fired when a Host is attached or detached.
 */
package com.ixtatec.assistant;

public interface AttachListener {
    void onAttached(Host host);
    void onDetached(Host host);
}
