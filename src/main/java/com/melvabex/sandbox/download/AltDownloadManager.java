/*
 * Keeps, per int id, the download requests that sandboxed apps have queued, and serves them over
 * binder as the "download" service. start() loads the saved list from the sandbox file
 * .downloadconfig, drops requests that the system download provider no longer lists, and then
 * registers the binder. enqueue() adds a request, raises a revision number that queryRequests()
 * compares against the caller's copy, and schedules a delayed save on the main looper.
 * interceptDownloadComplete() matches a DOWNLOAD_COMPLETE broadcast to a stored request and then
 * passes it on, rewrites it or drops it. The request map is locked on itself for the binder calls
 * and for the save, and listeners are called under a separate lock on their list.
 */
package com.melvabex.sandbox.download;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixtatec.assistant.SandboxPackageManager;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.ServiceRegistry;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton binder service; the stub base class routes incoming transactions to the overridden
 * methods below.
 */
public class AltDownloadManager extends IAltDownloadManager.AltDownloadManagerStub {

    /**
     * Volatile, so the double-checked creation in getInstance hands a fully built object to other
     * threads.
     */
    private static volatile AltDownloadManager instance = null;
    /**
     * Host service that supplies the context, the package manager's current ids, and app-removal
     * handling.
     */
    private AltActivityManager serviceHost;
    /**
     * Bound to the main looper, so every config save queued by scheduleUpdate runs on the main
     * thread.
     */
    private Handler handler;
    /**
     * Starts at 1 and rises by one on each enqueue. A client keeps the last value it saw and gets
     * the request list again only when this value is greater.
     */
    private volatile int revision = 1;
    /**
     * Message 1 is the only one acted on: it writes the request map to disk. Any other code is
     * ignored.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    saveConfig();
                    break;
            }
            return false;
        }
    };

    /**
     * Receivers of progress, finish and delete events; the list is iterated while locked on
     * itself.
     */
    private List<DownloadListener> listeners = new ArrayList<DownloadListener>();
    /**
     * Requests keyed by the int id given to enqueue, kept per id in the order they were added. The
     * map is also the lock for reads, writes and saves.
     */
    private final SparseArray<List<AltDownloadRequest>> pendingRequests = new SparseArray<List<AltDownloadRequest>>();


    /**
     * Private, so the only instance comes from getInstance. The handler is created here, so a save
     * can be scheduled as soon as construction ends.
     */
    private AltDownloadManager(AltActivityManager instance) {
        serviceHost = instance;
        handler = new Handler(Looper.getMainLooper(), messageCallback);
    }

    /**
     * Only the call that creates the instance uses the argument; later calls ignore it and return
     * the existing object. The second null check inside the class lock stops two racing first
     * callers from both constructing one.
     */
    public static AltDownloadManager getInstance(AltActivityManager instance) {
        if (null == AltDownloadManager.instance) {
            synchronized (AltDownloadManager.class) {
                if (null == AltDownloadManager.instance) {
                    AltDownloadManager.instance = new AltDownloadManager(instance);
                }
            }
        }
        return AltDownloadManager.instance;
    }

    /**
     * Debounces saves. Any queued message 1 is dropped before a new one is posted, so a burst of
     * changes within five seconds produces a single write five seconds after the last change.
     * Passing force posts the message with no delay.
     */
    private void scheduleUpdate(boolean force) {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, force ? 0 : 5 * 1000);
    }

    /**
     * Order matters: the map is loaded before it is pruned against the download provider, and both
     * happen before the binder is published, so no client sees the unpruned list.
     */
    public void start() {
        loadConfig();
        removeFinishedRequests();
        ServiceRegistry.getInstance().addService("download", asBinder());
    }

    /**
     * Prunes stored requests whose ids are not in the app's list from the download provider, then
     * schedules a save if any were removed. A null cursor leaves the map untouched; an empty
     * cursor clears every stored request.
     */
    private void removeFinishedRequests() {
        Cursor cursor = serviceHost.getContext().getContentResolver().query(
                Uri.parse("content://downloads/my_downloads"),
                new String[]{"_id"}, null, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                // Ids the provider still lists. Checking membership in a set keeps the pass over
                // all stored requests linear.
                Set<Long> notFinishedIds = new HashSet<Long>();
                while (cursor.moveToNext()) {
                    notFinishedIds.add(cursor.getLong(0));
                }
                boolean needSave = false;
                synchronized (pendingRequests) {
                    int N = pendingRequests.size();
                    for (int i = 0; i < N; i++) {
                        List<AltDownloadRequest> pendings = pendingRequests.valueAt(i);
                        if (null != pendings) {
                            // Removal goes through the iterator so the list can shrink while it is
                            // walked. Example: stored ids 5 and 7, with the provider listing only
                            // 7, leave just 7 and set needSave.
                            Iterator<AltDownloadRequest> iterator = pendings.iterator();
                            while (iterator.hasNext()) {
                                if (!notFinishedIds.contains(iterator.next().id)) {
                                    iterator.remove();
                                    needSave = true;
                                }
                            }
                        }
                    }
                }

                if (needSave) {
                    scheduleUpdate(false);
                }

            } else {
                // No rows means none of the stored ids is listed, so the whole map is dropped. A
                // save is scheduled only if there was something to drop.
                int N = pendingRequests.size();
                synchronized (pendingRequests) {
                    pendingRequests.clear();
                }
                if (N > 0) {
                    scheduleUpdate(false);
                }
            }
            cursor.close();
        }
    }

    /**
     * Rebuilds the map from .downloadconfig in the layout saveConfig writes: int version, int
     * entry count, then for each entry the int id, an int request count and each request's parcel
     * form. Entries for ids missing from getGids() are skipped. A version below 1, or any skipped
     * entry, makes the file be rewritten at once. A read or parse failure is logged and leaves the
     * map empty or partly filled.
     */
    private void loadConfig() {
        pendingRequests.clear();
        File configFile = SandboxPackageManager.getSandboxFile(".downloadconfig");
        if (configFile.exists()) {
            MyLog.i("<AltDownloadManager> loadConfig");
            boolean needSave = false;
            Parcel p = Parcel.obtain();
            try {
                FileInputStream is = new FileInputStream(configFile);
                // The whole file is read in one call into a buffer sized to its length. A short
                // read stops the load and leaves the map empty.
                byte[] buffer = new byte[(int) configFile.length()];

                int bytesRead;
                try {
                    bytesRead = is.read(buffer);
                } finally {
                    is.close();
                }
                if (bytesRead != buffer.length) {
                    MyLog.e("<AltDownloadManager> failed to read DOWNLOAD_CONFIG config");
                    return;
                }

                // unmarshall leaves the position at the end of the data, so it is reset to 0
                // before reading.
                p.unmarshall(buffer, 0, buffer.length);
                p.setDataPosition(0);

                int version = p.readInt();
                // A version above 1 has an unknown layout, so loading stops with an empty map
                // instead of misreading it.
                if (version > 1) {
                    MyLog.w("<AltDownloadManager> unsupported DOWNLOAD_CONFIG version : %d", version);
                    return;
                }

                if (version < 1) {
                    needSave = true;
                }

                int N = p.readInt();
                // Ids currently present in the host's package manager; saved entries for any other
                // id are discarded.
                int runningAssistantIds[] = serviceHost.getPackageManager().getGids();

                synchronized (pendingRequests) {
                    for (int i = 0; i < N; i++) {
                        int ast_id = p.readInt();
                        boolean found = false;
                        for (int runingAssistantIdInt : runningAssistantIds) {
                            if (runingAssistantIdInt == ast_id) {
                                found = true;
                                break;
                            }
                        }

                        // Requests are parsed even when the id was not found, because reading them
                        // is the only way to move the parcel past them to the next entry.
                        int numKeys = p.readInt();
                        List<AltDownloadRequest> requests = new ArrayList<AltDownloadRequest>();
                        for (int j = 0; j < numKeys; j++) {
                            AltDownloadRequest request = new AltDownloadRequest(p);
                            requests.add(request);
                        }

                        if (found) {
                            pendingRequests.put(ast_id, requests);
                        } else {
                            needSave = true;
                        }
                    }

                    // Writes at once instead of through scheduleUpdate, so dropped entries and an
                    // old version are rewritten before start() continues. The nested lock on the
                    // same map is reentrant.
                    if (needSave) {
                        saveConfig();
                    }
                }
            } catch (Exception e) {
                MyLog.e("<AltDownloadManager> failed to load user package config");
                e.printStackTrace();
            } finally {
                p.recycle();
            }
        }
    }

    /**
     * Serialises the map in the layout loadConfig reads and overwrites .downloadconfig. Holding
     * the map lock stops an enqueue from changing a list while it is written. A write failure is
     * only logged, and the in-memory map is kept.
     */
    private void saveConfig() {
        synchronized (pendingRequests) {
            byte[] buffer;
            Parcel p = Parcel.obtain();
            try {
                // Format version; loadConfig refuses anything above it and rewrites anything below
                // it.
                p.writeInt(1);

                int N = pendingRequests.size();
                p.writeInt(N);

                for (int i = 0; i < N; i++) {
                    p.writeInt(pendingRequests.keyAt(i));
                    List<AltDownloadRequest> requests = pendingRequests.valueAt(i);
                    p.writeInt(requests.size());
                    for (int j = 0; j < requests.size(); j++) {
                        requests.get(j).writeToParcel(p, 0);
                    }
                }
                // The bytes are taken before the parcel is recycled; the file write follows, still
                // under the lock.
                buffer = p.marshall();
            } finally {
                p.recycle();
            }


            File configFile = SandboxPackageManager.getSandboxFile(".downloadconfig");
            try {
                FileOutputStream os = new FileOutputStream(configFile);
                try {
                    os.write(buffer);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                MyLog.e("failed to save user package config");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current revision. Only when it is greater than localRevision does it append
     * every stored request for that id to the caller's list. Example: with revision 3, a caller
     * passing 2 gets its full list back plus 3, and passing 3 again returns 3 and adds nothing. A
     * null list just skips the copy.
     */
    @Override
    public int queryRequests(int ast_id, int localRevision, List<AltDownloadRequest> requests) {
        synchronized (pendingRequests) {
            if (revision > localRevision) {
                if (null != requests) {
                    List<AltDownloadRequest> pendings = pendingRequests.get(ast_id);
                    if (null != pendings) {
                        requests.addAll(pendings);
                    }
                }
            }
            return revision;
        }
    }

    /**
     * Only DOWNLOAD_COMPLETE with a non-negative download id is examined; other intents come back
     * unchanged. An id not stored for asId gives null. For a stored request, listeners get
     * onDownloadFinished, and then: no notificationPkg returns the intent as it is; a package
     * other than cName's gives null; the same package with no notificationClass returns it as it
     * is; a matching class builds a new intent; a different class gives null.
     */
    @Override
    public Intent interceptDownloadComplete(int asId, Intent sourceIntent, ComponentName cName) {
        AltDownloadRequest request = null;
        Intent intent = sourceIntent;
        if (TextUtils.equals("android.intent.action.DOWNLOAD_COMPLETE", intent.getAction())) {
            long id = intent.getLongExtra("extra_download_id", -1);
            // -1 is the default when the extra is absent, so such broadcasts pass through
            // untouched.
            if (id > -1) {
                // The lock covers only the lookup; the listener calls and the intent building
                // below run outside it.
                synchronized (pendingRequests) {
                    List<AltDownloadRequest> requests = pendingRequests.get(asId);
                    if (null != requests) {
                        for (AltDownloadRequest request_ : requests) {
                            if (request_.id == id) {
                                request = request_;
                                break;
                            }
                        }
                    }
                }

                if (null != request) {
                    this.notifyDownloadFinished(id);
                    if (!TextUtils.isEmpty(request.notificationPkg)) {
                        if (TextUtils.equals(request.notificationPkg, cName.getPackageName())) {
                            if (!TextUtils.isEmpty(request.notificationClass)) {
                                if (TextUtils.equals(request.notificationClass, cName.getClassName())) {
                                    intent = new Intent("android.intent.action.DOWNLOAD_COMPLETED");
                                    intent.setClassName(request.notificationPkg, request.notificationClass);
                                    if (request.notificationextras != null) {
                                        intent.putExtra("notificationextras", request.notificationextras);
                                    }
                                    Uri contentUri = Uri.parse("content://downloads/my_downloads");
                                    final Uri contentUriWithId = ContentUris.withAppendedId(contentUri, request.id);
                                    intent.setData(contentUriWithId);
                                    MyLog.d("download complete build new intent %s", cName.getClassName());
                                } else {
                                    intent = null;
                                    MyLog.d("download complete interceptDownloadComplete null notifyclass not equal %s", cName.getClassName());
                                }
                            }
                        } else {
                            intent = null;
                            MyLog.d("download complete interceptDownloadComplete null pkg not equal %s", cName.getClassName());
                        }
                    }
                } else {
                    intent = null;
                    MyLog.d("download complete interceptDownloadComplete null not find %s", cName.getClassName());
                }
            }
        }
        return intent;
    }

    /**
     * The revision is raised inside the map lock together with the add, so a queryRequests call
     * sees both changes or neither. A list is created the first time an id is used, and the save
     * is deferred through scheduleUpdate.
     */
    @Override
    public void enqueue(int ast_id, AltDownloadRequest request) {
        synchronized (pendingRequests) {
            revision++;
            List<AltDownloadRequest> requests = pendingRequests.get(ast_id);
            if (null == requests) {
                requests = new ArrayList<AltDownloadRequest>();
                pendingRequests.put(ast_id, requests);
            }
            requests.add(request);
        }

        MyLog.i("DownloadManager enqueue id=%d " + " pkg=%s npkg=%s, ncls=%s nextr=%s", request.id, request.packageName, request.notificationPkg, request.notificationClass, request.notificationextras);
        this.scheduleUpdate(false);
    }

    /**
     * Each notify method calls every listener on the caller's thread while holding the
     * listener-list lock, so one slow listener delays the rest.
     */
    public void notifyDownloadsDeleted(long... ids) {
        synchronized (listeners) {
            for (DownloadListener listener : listeners) {
                listener.onDownloadsDeleted(ids);
            }
        }

    }

    /**
     * Called from interceptDownloadComplete once a completion broadcast matches a stored request.
     */
    public void notifyDownloadFinished(long id) {
        synchronized (listeners) {
            for (DownloadListener listener : listeners) {
                listener.onDownloadFinished(id);
            }
        }
    }

    public void notifyDownloadProgress(int progress, long id, String localUri, String fileName) {
        synchronized (listeners) {
            for (DownloadListener listener : listeners) {
                listener.onDownloadProgress(progress, id, localUri, fileName);
            }
        }
    }


    /**
     * Forwards to the host's app-removal handling; the stored requests are not changed here.
     */
    @Override
    public void removePackage(String packageName) {
        serviceHost.notifyAppRemoved(packageName);
    }

    /**
     * Callbacks used by the notify methods; onDownloadsDeleted accepts any number of ids,
     * including none.
     */
    public interface DownloadListener {
        void onDownloadProgress(int progress, long id, String localUri, String fileName);

        void onDownloadFinished(long id);

        void onDownloadsDeleted(long... ids);
    }
}
