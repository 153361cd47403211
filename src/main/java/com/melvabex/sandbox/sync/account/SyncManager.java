package com.melvabex.sandbox.sync.account;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.ISyncStatusObserver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.ServiceConnection;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;
import com.melvabex.sandbox.utilities.MyLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sandbox's content service for sync: keeps each sandbox user's sync settings, and runs a
 * requested sync on the sync adapter a sandboxed package declares ("android.content.SyncAdapter"),
 * bound through the activity manager.
 */
public class SyncManager extends IContentService2.IContentServiceStub {

    private static final String SYNC_ADAPTER_ACTION = "android.content.SyncAdapter";
    private static final String SYNC_ADAPTER_META_DATA = "android.content.SyncAdapter";
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final AltActivityManager activityManager;
    private final AltPackageManager packageManager;
    private final AltAccountManager accountManager;

    private final Map<String, Integer> syncable = new HashMap<>();
    private final Map<String, Boolean> syncAutomatically = new HashMap<>();
    private final SparseBooleanArray masterSyncOff = new SparseBooleanArray();
    private final Map<String, List<PeriodicSync>> periodicSyncs = new HashMap<>();
    private final Set<String> pendingSyncs = new HashSet<>();
    private final Map<String, ActiveSync> activeSyncs = new HashMap<>();
    private final List<StatusObserver> observers = new ArrayList<>();

    private static class StatusObserver {
        final int userId;
        final int mask;
        final ISyncStatusObserver callback;

        StatusObserver(int userId, int mask, ISyncStatusObserver callback) {
            this.userId = userId;
            this.mask = mask;
            this.callback = callback;
        }
    }

    /**
     * A sync adapter of a sandboxed package: the authority and account type it syncs.
     */
    private static class SyncAdapterInfo {
        final String authority;
        final String accountType;
        final ServiceInfo serviceInfo;

        SyncAdapterInfo(String authority, String accountType, ServiceInfo serviceInfo) {
            this.authority = authority;
            this.accountType = accountType;
            this.serviceInfo = serviceInfo;
        }
    }

    public SyncManager(Context context, AltActivityManager activityManager, AltPackageManager packageManager,
                       AltAccountManager accountManager) {
        this.context = context;
        this.activityManager = activityManager;
        this.packageManager = packageManager;
        this.accountManager = accountManager;
    }

    public void start() {
        MyLog.i("<SyncManager> started");
    }

    private static String keyOf(int userId, Account account, String authority) {
        return userId + "/" + (account != null ? account.type + "/" + account.name : "") + "/" + authority;
    }

    // region sync adapters

    private List<SyncAdapterInfo> getSyncAdapters(int userId) {
        List<SyncAdapterInfo> result = new ArrayList<>();
        List<ResolveInfo> services = packageManager.queryIntentServices(userId, null,
                new Intent(SYNC_ADAPTER_ACTION), null, PackageManager.GET_META_DATA);
        if (services == null) {
            return result;
        }
        for (ResolveInfo info : services) {
            if (info.serviceInfo != null) {
                SyncAdapterInfo adapter = parseSyncAdapter(info.serviceInfo);
                if (adapter != null) {
                    result.add(adapter);
                }
            }
        }
        return result;
    }

    private SyncAdapterInfo parseSyncAdapter(ServiceInfo serviceInfo) {
        ResourceResolver resolver = ResourceResolver.forService(context, serviceInfo);
        XmlResourceParser parser = null;
        try {
            parser = resolver.getXmlMetaData(context, serviceInfo, SYNC_ADAPTER_META_DATA);
            if (parser == null) {
                return null;
            }
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "sync-adapter".equals(parser.getName())) {
                    String authority = parser.getAttributeValue(ANDROID_NAMESPACE, "contentAuthority");
                    String accountType = parser.getAttributeValue(ANDROID_NAMESPACE, "accountType");
                    if (authority == null || accountType == null) {
                        return null;
                    }
                    return new SyncAdapterInfo(authority, accountType, serviceInfo);
                }
            }
        } catch (Exception e) {
            MyLog.w("<SyncManager> bad sync adapter in %s: %s", serviceInfo.packageName, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }

    private SyncAdapterInfo findSyncAdapter(int userId, Account account, String authority) {
        for (SyncAdapterInfo adapter : getSyncAdapters(userId)) {
            if (TextUtils.equals(adapter.authority, authority)
                    && (account == null || TextUtils.equals(adapter.accountType, account.type))) {
                return adapter;
            }
        }
        return null;
    }

    // endregion

    // region observers

    @Override
    public void addStatusObserver(int userId, int mask, ISyncStatusObserver callback) {
        if (callback == null) {
            return;
        }
        synchronized (observers) {
            observers.add(new StatusObserver(userId, mask, callback));
        }
    }

    @Override
    public void removeStatusObserver(int userId, ISyncStatusObserver callback) {
        if (callback == null) {
            return;
        }
        synchronized (observers) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                StatusObserver observer = observers.get(i);
                if (observer.userId == userId && observer.callback.asBinder() == callback.asBinder()) {
                    observers.remove(i);
                }
            }
        }
    }

    private void notifyObservers(int userId, int which) {
        List<StatusObserver> targets = new ArrayList<>();
        synchronized (observers) {
            for (StatusObserver observer : observers) {
                if (observer.userId == userId && (observer.mask & which) != 0) {
                    targets.add(observer);
                }
            }
        }
        for (StatusObserver observer : targets) {
            try {
                observer.callback.onStatusChanged(which);
            } catch (RemoteException e) {
                removeStatusObserver(userId, observer.callback);
            }
        }
    }

    // endregion

    // region running syncs

    /**
     * A sync running on a sandboxed sync adapter until it reports onFinished.
     */
    private class ActiveSync extends ISyncContext.Stub implements ServiceConnection {
        final int userId;
        final Account account;
        final String authority;
        final Bundle extras;
        final String key;
        final long startTime = System.currentTimeMillis();
        ISyncAdapter adapter;
        boolean bound;
        boolean finished;

        ActiveSync(int userId, Account account, String authority, Bundle extras) {
            this.userId = userId;
            this.account = account;
            this.authority = authority;
            this.extras = extras != null ? extras : new Bundle();
            this.key = keyOf(userId, account, authority);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ISyncAdapter connected;
            synchronized (this) {
                if (finished) {
                    return;
                }
                connected = adapter = ISyncAdapter.Stub.asInterface(service);
            }
            try {
                connected.startSync(this, authority, account, extras);
            } catch (RemoteException e) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finish();
        }

        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
            MyLog.i("<SyncManager> sync of %s finished: %s", authority, result);
            finish();
        }

        void cancel() {
            ISyncAdapter running = adapter;
            if (running != null) {
                try {
                    running.cancelSync(this);
                } catch (RemoteException e) {
                    MyLog.w("<SyncManager> cancelSync failed %s", e);
                }
            }
            finish();
        }

        void finish() {
            boolean wasActive;
            synchronized (activeSyncs) {
                wasActive = activeSyncs.remove(key) == this;
            }
            boolean unbind;
            synchronized (this) {
                finished = true;
                unbind = bound;
                bound = false;
                adapter = null;
            }
            if (unbind) {
                context.unbindService(this);
            }
            if (wasActive) {
                notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
            }
        }
    }

    @Override
    public void requestSync(int userId, Account account, String authority, Bundle extras) {
        boolean off;
        synchronized (masterSyncOff) {
            off = masterSyncOff.get(userId);
        }
        if (off && (extras == null || !extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL))) {
            return;
        }
        SyncAdapterInfo info = findSyncAdapter(userId, account, authority);
        if (account == null && info != null) {
            // No account named: every sandbox account the adapter syncs is synced.
            for (Account each : accountManager.getAccountsByType(userId, info.accountType)) {
                requestSync(userId, each, authority, extras);
            }
            return;
        }
        String key = keyOf(userId, account, authority);
        if (info == null) {
            // Kept pending until an adapter for it is sandboxed.
            synchronized (pendingSyncs) {
                pendingSyncs.add(key);
            }
            notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
            return;
        }
        ActiveSync sync = new ActiveSync(userId, account, authority, extras);
        synchronized (activeSyncs) {
            if (activeSyncs.containsKey(key)) {
                return;
            }
            activeSyncs.put(key, sync);
        }
        synchronized (pendingSyncs) {
            pendingSyncs.remove(key);
        }
        Intent intent = new Intent(SYNC_ADAPTER_ACTION);
        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        if (!activityManager.bindServiceInternal(userId, info.serviceInfo, intent, sync, Context.BIND_AUTO_CREATE)) {
            sync.finish();
            return;
        }
        synchronized (sync) {
            if (sync.finished) {
                context.unbindService(sync);
                return;
            }
            sync.bound = true;
        }
        notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
    }

    @Override
    public void scheduleSync(int userId, SyncRequest request) {
        if (request == null) {
            return;
        }
        if (request.isPeriodic()) {
            addPeriodicSync(userId, request.getAccount(), request.getProvider(), request.getBundle(),
                    request.getSyncRunTime());
        } else {
            requestSync(userId, request.getAccount(), request.getProvider(), request.getBundle());
        }
    }

    @Override
    public void cancelSync(int userId, Account account, String authority) {
        cancelSyncWithExtras(userId, account, authority, null);
    }

    @Override
    public void cancelSyncWithExtras(int userId, Account account, String authority, Bundle extras) {
        String key = keyOf(userId, account, authority);
        synchronized (pendingSyncs) {
            pendingSyncs.remove(key);
        }
        List<ActiveSync> syncs = new ArrayList<>();
        synchronized (activeSyncs) {
            for (ActiveSync each : activeSyncs.values()) {
                if (each.key.equals(key) || (account == null && each.userId == userId
                        && TextUtils.equals(each.authority, authority))) {
                    syncs.add(each);
                }
            }
        }
        for (ActiveSync sync : syncs) {
            sync.cancel();
        }
        notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }

    @Override
    public void cancelRequest(int userId, SyncRequest request) {
        if (request == null) {
            return;
        }
        if (request.isPeriodic()) {
            synchronized (periodicSyncs) {
                List<PeriodicSync> list = periodicSyncs.get(keyOf(userId, request.getAccount(), request.getProvider()));
                Bundle syncExtras = request.getBundle() != null ? request.getBundle() : new Bundle();
                for (int i = list != null ? list.size() - 1 : -1; i >= 0; i--) {
                    if (PeriodicSync.syncExtrasEquals(list.get(i).extras, syncExtras)) {
                        list.remove(i);
                    }
                }
            }
        }
        cancelSyncWithExtras(userId, request.getAccount(), request.getProvider(), request.getBundle());
    }

    @Override
    public List<SyncInfo> getCurrentSyncs(int userId) {
        List<SyncInfo> result = new ArrayList<>();
        synchronized (activeSyncs) {
            int id = 0;
            for (ActiveSync sync : activeSyncs.values()) {
                if (sync.userId == userId) {
                    result.add(new SyncInfo(id++, sync.account, sync.authority, sync.startTime));
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSyncActive(int userId, Account account, String authority) {
        synchronized (activeSyncs) {
            return activeSyncs.containsKey(keyOf(userId, account, authority));
        }
    }

    @Override
    public boolean isSyncPending(int userId, Account account, String authority) {
        synchronized (pendingSyncs) {
            return pendingSyncs.contains(keyOf(userId, account, authority));
        }
    }

    // endregion

    // region settings

    @Override
    public void setIsSyncable(int userId, Account account, String authority, int value) {
        synchronized (syncable) {
            syncable.put(keyOf(userId, account, authority), value);
        }
        notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    /**
     * -1 (unknown) until set, unless a sandboxed adapter syncs the authority for the account's
     * type, which makes it syncable.
     */
    @Override
    public int getIsSyncable(int userId, Account account, String authority) {
        synchronized (syncable) {
            Integer value = syncable.get(keyOf(userId, account, authority));
            if (value != null) {
                return value;
            }
        }
        return findSyncAdapter(userId, account, authority) != null ? 1 : -1;
    }

    @Override
    public void setSyncAutomatically(int userId, Account account, String authority, boolean sync) {
        synchronized (syncAutomatically) {
            syncAutomatically.put(keyOf(userId, account, authority), sync);
        }
        notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public boolean getSyncAutomatically(int userId, Account account, String authority) {
        synchronized (syncAutomatically) {
            Boolean value = syncAutomatically.get(keyOf(userId, account, authority));
            return value != null && value;
        }
    }

    @Override
    public void setMasterSyncAutomatically(int userId, boolean flag) {
        synchronized (masterSyncOff) {
            masterSyncOff.put(userId, !flag);
        }
        notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public boolean isMasterSyncAutomatically(int userId) {
        synchronized (masterSyncOff) {
            return !masterSyncOff.get(userId);
        }
    }

    @Override
    public void addPeriodicSync(int userId, Account account, String authority, Bundle extras, long pollFrequency) {
        String key = keyOf(userId, account, authority);
        Bundle syncExtras = extras != null ? extras : new Bundle();
        synchronized (periodicSyncs) {
            List<PeriodicSync> list = periodicSyncs.get(key);
            if (list == null) {
                list = new ArrayList<>();
                periodicSyncs.put(key, list);
            }
            for (int i = list.size() - 1; i >= 0; i--) {
                if (PeriodicSync.syncExtrasEquals(list.get(i).extras, syncExtras)) {
                    list.remove(i);
                }
            }
            list.add(new PeriodicSync(account, authority, syncExtras, pollFrequency));
        }
        notifyObservers(userId, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public List<PeriodicSync> getPeriodicSyncs(int userId, Account account, String authority) {
        synchronized (periodicSyncs) {
            List<PeriodicSync> list = periodicSyncs.get(keyOf(userId, account, authority));
            return list != null ? new ArrayList<>(list) : new ArrayList<PeriodicSync>();
        }
    }

    @Override
    public String[] getSyncAdapterPackagesForAuthority(int userId, String authority) {
        Set<String> packages = new HashSet<>();
        for (SyncAdapterInfo adapter : getSyncAdapters(userId)) {
            if (TextUtils.equals(adapter.authority, authority)) {
                packages.add(adapter.serviceInfo.packageName);
            }
        }
        return packages.toArray(new String[0]);
    }

    // endregion
}
