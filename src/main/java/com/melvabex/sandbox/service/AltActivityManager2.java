package com.melvabex.sandbox.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import com.melvabex.sandbox.alt.client.AltClient;

import java.util.List;

/**
 * Binder interface of the sandbox's activity manager (AltActivityManager): the calls a client
 * process (ContextHolder) makes to the server. It shares the com.melvabex.sandbox.s.service
 * descriptor prefix with ServiceManager2 and PersistentStorage.
 */
public interface AltActivityManager2 extends IInterface {
    int onUserRemoved(int userId) throws RemoteException;

    int setTaskState(int taskId, IBinder token, int flags, boolean finishSelf) throws RemoteException;

    int cancelJob(int uid, String pkg, int jobId) throws RemoteException;

    int checkOperation(int code, String perm, int uid, int callingUid) throws RemoteException;

    int setJobSchedule(int uid, String pkg, int jobId, String path, PersistableBundle extras) throws RemoteException;

    int checkPermissionFor(int uid, String initPackage, String processName, String packageName) throws RemoteException;

    int queryPermission(int vuid, String initPackage, String mainProcessName, boolean sandboxed, String tag) throws RemoteException;

    PendingIntent getActivityIntent(int vuid, String packageName, int requestCode, String type, PendingIntent creatorIntent) throws RemoteException;

    Intent redirectActivity(int vuid, AltClient client, IBinder token, Intent originIntent, ActivityInfo activityInfo, Bundle options, int requestCode) throws RemoteException;

    IBinder getContentProvider(int vuid, ProviderInfo pInfo) throws RemoteException;

    AltNotificationRecord getActiveNotification(int uid, String pkg, int id, String tag) throws RemoteException;

    AltNotificationRecord enqueueNotification(int uid, String packageName, int notificationId, String tag, Notification notification, ComponentName component, IBinder token) throws RemoteException;

    AltParceledListSlice getRunningTasks2(int vuid, int max) throws RemoteException;

    AltParceledListSlice getRecentTasks(int vuid, int max, int flags) throws RemoteException;

    AltParceledListSlice getTasksByToken(int taskId, IBinder token) throws RemoteException;

    String getPackageForUid(int uid, int type, String processName) throws RemoteException;

    void reportComponent(int uid, int vpid, String packageName, String className) throws RemoteException;

    void setAlarmTime(int uid, long time, String pkg, String tag) throws RemoteException;

    void updateServiceState(int uid, ComponentName component, boolean state) throws RemoteException;

    void publishService(int uid, AltClient client, ComponentName component) throws RemoteException;

    void unregisterReceiver(int uid, AltClient client, IBinder token) throws RemoteException;

    void addServiceConnection(int vuid, AltClient client, IBinder token, int vpid, ComponentName component) throws RemoteException;

    void onActivityCreated(int vuid, AltClient client, IBinder token, ComponentName component, int flags, int launchMode, String taskAffinity, String affinity, int taskId, Intent intent, int clearTarget, int theme) throws RemoteException;

    void registerReceiver(int uid, AltClient client, IBinder token, IntentFilter filter) throws RemoteException;

    void finishReceiver(int vuid, AltClient client, PendingResultInfo result) throws RemoteException;

    void setPackageEnabled(int vuid, String packageName, String description, int state) throws RemoteException;

    void setComponentState(ComponentName component, int state) throws RemoteException;

    void broadcastIntent(Intent intent, String receiverPermission, boolean serialized, boolean sticky) throws RemoteException;

    void finishActivity(IBinder token) throws RemoteException;

    void registerToken(IBinder token, String initPackage) throws RemoteException;

    void addActivityToken(IBinder token, String packageName, int type) throws RemoteException;

    void dispatchTimes(long[] times) throws RemoteException;

    boolean isIntentAllowed(int vuid, Intent intent) throws RemoteException;

    boolean checkComponentEnabled(int vuid, String processName, ComponentName component, int serial) throws RemoteException;

    Intent[] redirectActivities(int vuid, AltClient client, IBinder token, Intent[] intents, ActivityInfo[] activityInfos, Bundle options) throws RemoteException;

    int getUidForPackage(String packageName) throws RemoteException;

    AltParceledListSlice getProcesses(int uid) throws RemoteException;

    AltParceledListSlice getServices(int uid, int max) throws RemoteException;

    void revokeUriPermission(int vuid, int taskId, String previousPackage, String newPackage) throws RemoteException;

    void unbindService(int vuid, AltClient client, ComponentName component) throws RemoteException;

    void removeServiceConnection(int uid, AltClient client, IBinder token) throws RemoteException;

    void setProcessState(int vuid, String packageName, String name, int value) throws RemoteException;

    void onActivityDestroyed(IBinder token) throws RemoteException;

    int getUidByPackage(int vuid, String packageName) throws RemoteException;

    String getCallingPackage(IBinder token) throws RemoteException;

    String[] getPackagesForUid(int uid) throws RemoteException;

    int getActivityPid(IBinder token) throws RemoteException;

    void killApplication(int uid) throws RemoteException;

    void cancelNotification(int uid, String pkg) throws RemoteException;

    PendingIntent getPendingIntent(int uid) throws RemoteException;

    void clearPackageData(int uid, String packageName) throws RemoteException;

    void removeActivityToken(IBinder token) throws RemoteException;

    List<JobInfo> getPendingJobs(int uid, String packageName) throws RemoteException;

    int getVersion() throws RemoteException;

    void stopKeepAlive(int id) throws RemoteException;

    ComponentName getTopActivity(int vuid) throws RemoteException;

    /**
     * Server-side base class. The server (AltActivityManager) runs in the host's own process, and
     * every client process the engine starts there reaches it as a local object, so asInterface
     * hands back that object and calls need no marshalling.
     */
    public static abstract class Stub extends Binder implements AltActivityManager2 {
        private static final String DESCRIPTOR = "com.melvabex.sandbox.s.service.IAltActivityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object registered under the descriptor, or null when the binder is
         * null or holds no such object.
         */
        public static AltActivityManager2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof AltActivityManager2)) {
                return (AltActivityManager2) iface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
