/*
 * Fans status events out to the registered StatusListeners. Each event first points
 * AltActivityManager's app watcher at the event's user, then calls every listener in list order
 * while holding the list's lock.
 */
package com.melvabex.sandbox.service;

import java.util.ArrayList;
import java.util.List;

public class CallbackRegistry {

    public interface StatusListener {
        void onStatus(String packageName, String action, int status);
    }

    private AltActivityManager service;
    private List<StatusListener> listeners;
    
    public CallbackRegistry(AltActivityManager service) {
        this.service = service;
        this.listeners = new ArrayList<>();
    }
    
    protected void notifyListeners(int userId, String packageName, String action, int status) {
        if (service != null) {
            // The user id is set before any listener runs.
            service.getAppWatcher().setUserId(userId);
        }
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                listener.onStatus(packageName, action, status);
            }
        }
    }
    
    public void addListener(StatusListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            // Listeners equal to one already held are skipped, so each listener is called once per
            // event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
}
