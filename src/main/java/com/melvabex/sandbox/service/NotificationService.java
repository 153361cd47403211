/*
 * Tracks the notifications that sandboxed apps post and maps them onto host notifications.
 * recordMap links each app-side key to an AltNotificationRecord holding the id and tag used on the
 * host, and listenersByRecordId links a record id to the listener bindings that keep that
 * notification ongoing. postRecord creates the record and the binding, then posts through the
 * NotificationRegistry bridge when SandboxConstants.ENABLE_PROCESS_HOOK is set, or straight to
 * NotificationManager otherwise. removeRecord, cancelForComponent, cancelPackage and onBinderDied
 * undo this. Every method takes the two maps' locks one after the other, never one inside the
 * other.
 */
package com.melvabex.sandbox.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.statusbar.AltStatusBarNotification;
import com.melvabex.sandbox.statusbar.HostNotificationPoster;
import com.melvabex.sandbox.statusbar.NotificationRegistry;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NotificationService {
    private AltActivityManager service;
    private Context context;
    
    private NotificationManager notificationManager;
    private NotificationRegistry statusBarBridge;

    /**
     * A bound listener; equality and hash use only the user and the component, not the binder.
     */
    private static class ListenerBinding {
        public int userId;
        public ComponentName component;
        public IBinder binder;
        
        public ListenerBinding(int userId, ComponentName component, IBinder binder) {
            this.userId = userId;
            this.component = component;
            this.binder = binder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            
            ListenerBinding that = (ListenerBinding) o;
            
            if (this.userId != that.userId) {
                return false;
            }
            
            return component.equals(that.component);
        }

        @Override
        public int hashCode() {
            int result = userId;
            result = 31 * result + component.hashCode();
            return result;
        }
    };

    // Listener bindings, keyed by the id of the notification record they belong to.
    private SparseArray<ArrayList<ListenerBinding>> listenersByRecordId;
    private Map<NotificationKey, AltNotificationRecord> recordMap;    
    /**
     * Last id handed to an untagged record. It starts at 0, so the first untagged record gets 1,
     * and it changes only under the recordMap lock.
     */
    private int lastRecordId;
    
    public NotificationService(AltActivityManager service) {
        this.service = service;
        this.context = service.getContext();
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.statusBarBridge = NotificationRegistry.getInstance(context);
        this.statusBarBridge.addListener(new HostNotificationPoster(notificationManager));
        this.recordMap = new HashMap<>();
        this.listenersByRecordId = new SparseArray<>();
        this.lastRecordId = 0;
    }

    private static String formatTag(String packageName, String tag, int id) {
        // Example: vuid 10001, package com.example.app, tag dl and id 7 give
        // "10001_com.example.app_dl_7", so the same app tag from different packages or vuids
        // yields different host tags.
        return String.format("%d_%s_%s_%d", AltClientProcess.getVuid(), packageName, tag, id);
    }
    
    private void cancelPackageRecords(int userId, String packageName) {
        
        // Drop the listener bindings of this package, then cancel all of its records.
        
        synchronized (listenersByRecordId) {
            // Any one matching binding removes its whole list.
            for (int i = 0; i < listenersByRecordId.size(); i++) {
                ArrayList<ListenerBinding> listeners = listenersByRecordId.valueAt(i);
                if (listeners == null || listeners.size() <= 0)
                    continue;
                
                for (ListenerBinding binding : listeners) {
                    if (binding.userId != userId)
                        continue;
                    if (binding.component == null
                            || !TextUtils.equals(packageName, binding.component.getPackageName()))
                        continue;
                    
                    // Ok, this listener is for this package.
                    listenersByRecordId.removeAt(i--);
                    break;
                }
                
            }
        }
        
        synchronized (recordMap) {
            Iterator<Map.Entry<NotificationKey, AltNotificationRecord>> iter;
            for (iter = recordMap.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<NotificationKey, AltNotificationRecord> pair = iter.next();
                NotificationKey key = pair.getKey();
                AltNotificationRecord record = pair.getValue();
                
                if (userId != key.userId)
                    continue;
                if (!TextUtils.equals(packageName, key.packageName))
                    continue;
                
                // On the direct path each record is cancelled one by one; on the hook path a
                // single cancelById call after the loop covers the whole package.
                if (!SandboxConstants.ENABLE_PROCESS_HOOK) {
                    notificationManager.cancel(record.tag, record.id);
                }
                iter.remove();
            }
        }
        
        if (SandboxConstants.ENABLE_PROCESS_HOOK) {
            statusBarBridge.cancelById(userId, packageName);
        }
    }
    
    private void cancelUnlistedRecords(int userId, String packageName) {
        
        // Cancel the records of this package that have no listener bound.
        
        Set<Integer> listenerIds = new HashSet<>();
        // Snapshot of the record ids that still have a binding list, taken before recordMap is
        // locked.
        synchronized (listenersByRecordId) {
            for (int i = 0; i < listenersByRecordId.size(); i++) {
                listenerIds.add(listenersByRecordId.keyAt(i));
            }
        }
        
        synchronized (recordMap) {
            Iterator<Map.Entry<NotificationKey, AltNotificationRecord>> iter;
            for (iter = recordMap.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<NotificationKey, AltNotificationRecord> pair = iter.next();
                NotificationKey key = pair.getKey();
                AltNotificationRecord record = pair.getValue();
                
                if (userId != key.userId)
                    continue;
                if (!TextUtils.equals(packageName, key.packageName))
                    continue;
                // Example: records 3 and 5 of the package with a list only under 3 keep record 3
                // and cancel record 5.
                if (listenerIds.contains(record.id))
                    continue;
                
                if (SandboxConstants.ENABLE_PROCESS_HOOK) {
                    // The bridge is addressed by the app's own id and tag, while the system
                    // manager gets the host id and tag from the record.
                    statusBarBridge.cancelByDetails(userId, packageName, key.id, key.tag);
                } else {
                    notificationManager.cancel(record.tag, record.id);
                }
                iter.remove();
            }
        }
    }
    
    public AltNotificationRecord removeRecord(int userId, String packageName, int id, String tag) {
        AltNotificationRecord record = null;
        
        NotificationKey key = new NotificationKey(userId, packageName, id, tag);
        
        synchronized (recordMap) {
            record = recordMap.get(key);
        }
        
        if (record != null) {
            
            // An untagged record stays while a listener is bound to it.
            
            boolean exists = false;
            // Tagged records skip this check and are removed even while bindings exist; the early
            // null return leaves both the record and the host notification in place.
            if (tag == null) {
                synchronized (listenersByRecordId) {
                    exists = listenersByRecordId.indexOfKey(record.id) >= 0;
                }
            }
            if (exists) {
                return null;
            }
            
            synchronized (recordMap) {
                recordMap.remove(key);
            }
        }

        // On the hook path the bridge is asked to cancel even when no record was found; on the
        // direct path nothing is cancelled here, and the caller gets the record, or null.
        if (SandboxConstants.ENABLE_PROCESS_HOOK) {
            statusBarBridge.cancelByDetails(userId, packageName, id, tag);
        }
        
        return record;
    }
    
    public AltNotificationRecord postRecord(int userId, String packageName, int id, String tag,
                                            Notification notification,
                                            ComponentName listener, IBinder binder) {
        
        // Find the record for this notification. If none exists, create one.
        
        // Untagged notifications get a fresh id; tagged ones keep their id and get a
        // unique tag instead.
        
        AltNotificationRecord record;
        
        NotificationKey key = new NotificationKey(userId, packageName, id, tag);
        synchronized (recordMap) {
            record = recordMap.get(key);
            // Example: if lastRecordId was 0, the first untagged post with id 42 gets record (1,
            // null), while a tagged post ("dl", 7) gets record 7 with the formatted tag; a later
            // post with the same key reuses its record.
            if (record == null) {
                
                String newTag;
                int newId;
                if (tag == null) {
                    newId = ++lastRecordId;
                    newTag = tag;
                } else {
                    newId = id;
                    newTag = formatTag(packageName, tag, id);
                }
                
                record = new AltNotificationRecord(newId, newTag);
                recordMap.put(key, record);
            }
        }
        
        // The record is created even when there is no notification to post.
        
        if (notification != null) {
            
            // With a null listener, a binding holding a null component is appended to an existing
            // list, so code reading a binding's component must check it for null first.
            if (listener == null) {

                // Without a listener, only join a binding list that already exists.
                synchronized (listenersByRecordId) {
                    
                    int idx = listenersByRecordId.indexOfKey(record.id);
                    if (idx >= 0) {
                        listenersByRecordId.valueAt(idx).add(
                            new ListenerBinding(userId, listener, binder));
                    }
                    
                }
            } else {

                synchronized (listenersByRecordId) {
                    
                    int idx = listenersByRecordId.indexOfKey(record.id);
                    if (idx >= 0) {
                        listenersByRecordId.valueAt(idx).add(
                            new ListenerBinding(userId, listener, binder));
                    } else {
                        ArrayList<ListenerBinding> binding = new ArrayList<>();
                        binding.add(new ListenerBinding(userId, listener, binder));
                        synchronized (listenersByRecordId) {
                            // Binding lists are created only by posts that name a listener.
                            listenersByRecordId.put(record.id, binding);
                        }
                    }
                    
                }
            }
            
            // Notifications with a listener are made ongoing and can not be auto-cancelled.
            
            if (listener != null) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            }

            try {
                if (SandboxConstants.ENABLE_PROCESS_HOOK) {
                    // The bridge receives the app's own id and tag, not the record's.
                    AltStatusBarNotification status = new AltStatusBarNotification(
                            this, context, userId, packageName, id, tag, notification);
                    statusBarBridge.postNotification(status);
                } else {
                    if (listener != null) {
                        // On the direct path the foreground-service flag set above is cleared
                        // again before notify. Only notifications with a listener are posted,
                        // under the record id and tag.
                        notification.flags &= ~Notification.FLAG_FOREGROUND_SERVICE;
                        notification.flags |= Notification.FLAG_ONGOING_EVENT;
                        notificationManager.notify(record.tag, record.id, notification);
                    }
                }
            } catch (Exception ex) {
                // Posting failures are printed and swallowed, so the record stays in the map and
                // is returned either way.
                ex.printStackTrace();
            }
        }
        
        return record;
    }
    
    public void cancelForComponent(int userId, ComponentName listener, boolean cancel) {
        
        int listenerKey = -1;
        int cand = -1;
        
        // Find the binding list that holds this listener.
        
        synchronized (listenersByRecordId) {
            // The first list in ascending key order with a binding for this user and component
            // wins; later matches are not looked at.
            for (int i = 0; i < listenersByRecordId.size(); i++) {
                ArrayList<ListenerBinding> listeners = listenersByRecordId.valueAt(i);
                for (ListenerBinding binding : listeners) {
                    if (binding.userId != userId)
                        continue;
                    if (binding.component != null && binding.component.equals(listener)) {
                        cand = i;
                        break;
                    }
                }
                if (cand >= 0) {
                    break;
                }
            }
            
            if (cand < 0) {
                return;
            }
            
            // The key is read while the lock is still held, because the index is only valid under
            // it.
            listenerKey = listenersByRecordId.keyAt(cand);
        }
        
        NotificationKey remKey = null;
        String remTag = null;
        
        synchronized (recordMap) {
            for (Iterator<Map.Entry<NotificationKey, AltNotificationRecord>> iter =
                    recordMap.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<NotificationKey, AltNotificationRecord> pair = iter.next();
                // Matched on record id, user and the listener's package.
                if (pair.getValue().id == listenerKey && pair.getKey().userId == userId
                        && TextUtils.equals(pair.getKey().packageName, listener.getPackageName())) {
                    remKey = pair.getKey();
                    remTag = pair.getValue().tag;
                    break;
                }
            }
        }
        
        if (remKey == null) {
            return;
        }
        
        // With cancel false the method looks the record up but changes nothing.
        if (!cancel) {
            return;
        }
        
        if (!SandboxConstants.ENABLE_PROCESS_HOOK) {
            // The direct path cancels by the record's tag and the binding list's key, which is the
            // record id.
            notificationManager.cancel(remTag, listenerKey);
        } else {
            statusBarBridge.cancelByDetails(userId, listener.getPackageName(),
                    remKey.id, null);
        }
        
        // These removals run under their own locks, and the binding list is removed by its key
        // rather than by the earlier index.
        synchronized (recordMap) {
            // Only the one record and the whole binding list, with every binding in it, are
            // dropped.
            recordMap.remove(remKey);
        }
        synchronized (listenersByRecordId) {
            listenersByRecordId.remove(listenerKey);
        }
    }
    
    public void cancelPackage(int userId, String packageName, boolean includeListeners) {
        if (includeListeners) {
            cancelPackageRecords(userId, packageName);
        } else {
            cancelUnlistedRecords(userId, packageName);
        }
    }
    
    public void onBinderDied(IBinder binder) {
        
        // Not very efficient, we have to walk through the collection, at least twice.
        
        Set<Integer> recordIds = new HashSet<>();
        
        synchronized (listenersByRecordId) {
            
            for (int i = 0; i < listenersByRecordId.size(); i++) {
                ArrayList<ListenerBinding> listeners = listenersByRecordId.valueAt(i);
                if (listeners == null || listeners.size() <= 0)
                    continue;
                
                for (ListenerBinding binding : listeners) {
                    // Binders are compared by identity, and a list is removed whole if any binding
                    // in it holds the dead binder; the removeAt(i--) step keeps the index in line,
                    // as in cancelPackageRecords.
                    if (binding.binder != binder)
                        continue;
                    recordIds.add(listenersByRecordId.keyAt(i));
                    listenersByRecordId.removeAt(i--);
                    break;
                }
                
            }
        }
        
        synchronized (recordMap) {
            Iterator<Map.Entry<NotificationKey, AltNotificationRecord>> iter;
            // The loop stops once every collected id has matched, and each id leaves the set on
            // its first match, so at most one record is cancelled per id.
            for (iter = recordMap.entrySet().iterator(); iter.hasNext() && recordIds.size() != 0;) {
                Map.Entry<NotificationKey, AltNotificationRecord> pair = iter.next();
                NotificationKey key = pair.getKey();
                AltNotificationRecord record = pair.getValue();
                
                if (!recordIds.remove(record.id))
                    continue;
                
                if (SandboxConstants.ENABLE_PROCESS_HOOK) {
                    statusBarBridge.cancelByDetails(key.userId, key.packageName, key.id, key.tag);
                } else {
                    notificationManager.cancel(record.tag, record.id);
                }
                
                iter.remove();
            }
        }
    }
}
