/*
 * Runs the host-side activity manager for sandboxed apps as a single binder service. It gives each
 * virtual user's app processes one of five vpid slots, starts them, and tracks them in processMap,
 * keyed per user by process name and host package, and in processesByVpid. Broadcasts, service
 * starts, binds and provider lookups all go through queryPermission, which reuses or creates a
 * process and registers the package's static receivers as host BroadcastReceiver proxies. Those
 * proxies send deliveries back through dispatchBroadcast to the client process, with a nine-second
 * timeout. Processes leave by client binder death (ClientCallbackList to cleanupProcess), by user
 * stops or by package force-stops; each path unregisters receivers, kills the pid and marks
 * packages stopped. Process maps change under the processMap lock, receiver maps under
 * receiverRegistrations, and pending deliveries under pendingBroadcasts.
 */
package com.melvabex.sandbox.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.ixtatec.assistant.CrashReporter;
import com.ixtatec.assistant.PackageSets;
import com.ixtatec.assistant.SandboxBlockRules;
import com.ixtatec.assistant.UriRedirector;
import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.SandboxLauncher;
import com.melvabex.sandbox.alt.client.AltClient;
import com.melvabex.sandbox.alt.client.AltClientInfo;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.hook.AltActivityStarter;
import com.melvabex.sandbox.r.android.app.ContextImpl;
import com.melvabex.sandbox.r.android.app.HWLoadedApk;
import com.melvabex.sandbox.r.android.app.PendingIntentJBMR2;
import com.melvabex.sandbox.r.android.rms.resource.ReceiverResourceLP;
import com.melvabex.sandbox.r.android.rms.resource.ReceiverResourceM;
import com.melvabex.sandbox.r.android.rms.resource.ReceiverResourceN;
import com.melvabex.sandbox.r.com.android.internal.os.BinderInternal;
import com.melvabex.sandbox.sync.account.AltAccountManager;
import com.melvabex.sandbox.sync.account.SyncManager;
import com.melvabex.sandbox.download.AltDownloadManager;
import com.melvabex.sandbox.parser.AltReceiverInfoCache;
import com.melvabex.sandbox.s.proxy.KeepAliveService;
import com.melvabex.sandbox.s.proxy.ServiceNotificationRemover;
import com.melvabex.sandbox.utilities.ConfigPreferences;
import com.melvabex.sandbox.utilities.DeviceUtils;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.PackageQuery;
import com.melvabex.sandbox.utilities.SandboxConstants;
import com.melvabex.sandbox.utilities.SandboxIntents;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the AltActivityManager2 binder interface; getInstance(Context) builds the one
 * instance, and most remote entry points first look up the caller's ProcessRecord by its AltClient
 * binder before acting.
 */
public class AltActivityManager extends AltActivityManager2.Stub {
    /**
     * Written once by getInstance(Context) under the class lock; volatile so getInstance() and
     * isStarted() on other threads see it without locking.
     */
    private static volatile AltActivityManager instance = null;
    /**
     * Shared by all callers and returned by getDelegate; setDelegate only swaps the
     * ProcessControlService it forwards to, and this class never reassigns the reference itself.
     */
    private static ServiceForwarder serviceForwarder = new ServiceForwarder();
    private static ConditionVariable readyCondition = new ConditionVariable();
    /**
     * Per virtual user, maps a ProcessKey to its record; its monitor also guards processesByVpid,
     * pendingPackages and lockedProcesses wherever they change.
     */
    private final SparseArray<Map<ProcessKey, ProcessRecord>> processMap;
    /**
     * Holds the user being stopped for the duration of stopProcesses and -1 otherwise; while set,
     * queryPermission answers -4 for that user so no new process starts mid-stop.
     */
    private int activeUserId = -1;
    /**
     * The same records as processMap, indexed by slot 0 to 4; a slot present here counts as taken
     * in findFreeVpid.
     */
    private SparseArray<ProcessRecord> processesByVpid;
    private ActivityManager activityManager;
    private Context context;
    private ClientCallbackList clientCallbacks;
    private BootBroadcastSender bootSender;
    private PendingIntentRegistry telephonyHook;
    /**
     * Package being force-stopped, or null; queryPermission refuses it with -4 while
     * forceStopPackage runs.
     */
    private String removingPackage;
    private CrashReporter crashReporter;
    private ProcessController processController;
    private AltPersistentStorage persistentStorage;
    private AltPackageManager packageManager;
    /**
     * Per user, package name to receiver class name to the proxies registered for that class; read
     * and changed only while holding this map's own lock.
     */
    private SparseArray<Map<String, Map<String, List<ReceiverProxy>>>> receiverRegistrations;
    /**
     * Per user, packages whose static receivers were registered, hidden packages included even
     * though they get no proxies; isReceiverRegistered reads only this set.
     */
    private SparseArray<Set<String>> registeredPackages;
    private ServiceRegistry userHook;
    private SettingsCache settingsCache;
    private SyncManager syncManager;
    private AltAccountManager accountManager;
    private AltDownloadManager downloadManager;
    private KeepAliveService keepAliveService;
    private NotificationService notificationService;
    private AltJobManager jobManager;
    private List<AltServiceListener> serviceListeners;
    /**
     * Per user, packages that entered a new process through queryPermission or an unsolicited
     * attach and have not been stopped since; snapshotPendingPackages hands out copies.
     */
    private SparseArray<Set<String>> pendingPackages;
    /**
     * The record createProcessLocked is waiting on; attachProcess fills its client and pid from
     * the new process's binder call on another thread, hence volatile.
     */
    private volatile ProcessRecord pendingProcess;
    /**
     * Slot to the lock kept while other processes hold service connections into it; findFreeVpid
     * keeps a locked slot for its own user and process name.
     */
    private SparseArray<ProcessLock> lockedProcesses;
    private AltAppWatcher appWatcher;
    private AltActivityStarter activityStarter;
    /**
     * Broadcast token to the delivery awaiting finishReceiver; each entry has a matching timeout
     * message (what 0, obj the token) on timeoutHandler.
     */
    private Map<IBinder, PendingBroadcast> pendingBroadcasts;
    private MaintenanceHandler maintenanceHandler;
    private CallbackRegistry callbackRegistry;
    private BroadcastTimeoutHandler timeoutHandler;

    /**
     * Builds the collaborators in dependency order, since later objects take earlier ones as
     * arguments (packageManager before accountManager before syncManager); then the start() calls
     * follow, then the delayed boot and mock posts. Runs once through getInstance(Context).
     */
    private AltActivityManager(Context context) {
        // Initializes the client-side runtime for the host process itself, created with -1, before
        // any manager is built.
        AltClientProcess.create(-1).initialize(context);
        applyReceiverWhitelist(context);
        // This thread's looper runs timeoutHandler, the package manager and every
        // ReceiverProxy.onReceive, keeping broadcast work off the main thread.
        HandlerThread bgThread = new HandlerThread("BroadcastThread");
        bgThread.start();
        this.context = context;
        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        processMap = new SparseArray<>();
        clientCallbacks = new ClientCallbackList();
        processesByVpid = new SparseArray<>();
        receiverRegistrations = new SparseArray<>();
        registeredPackages = new SparseArray<>();
        DeviceUtils.isGrantedFor(this.context, true);
        userHook = ServiceRegistry.getInstance();
        bootSender = new BootBroadcastSender(this);
        packageManager = new AltPackageManager(context, this);
        notificationService = new NotificationService(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jobManager = new AltJobManager(this.context);
        }
        pendingProcess = null;
        pendingBroadcasts = new HashMap<>();
        timeoutHandler = new BroadcastTimeoutHandler(bgThread.getLooper());
        serviceListeners = new ArrayList<>();
        pendingPackages = new SparseArray<>();
        lockedProcesses = new SparseArray<>();
        settingsCache = new SettingsCache(this);
        ConfigPreferences prefs = ConfigPreferences.getInstance();
        // The mode is settled once: a stored lowMemoryMode value wins; otherwise it comes from the
        // host application's isSandboxed and is stored for later starts. A null host leaves
        // IS_64_BIT_HOST as it was, and that value is stored.
        if(prefs.contains("lowMemoryMode")) {
            SandboxConstants.IS_64_BIT_HOST = prefs.getBoolean("lowMemoryMode", false);
        } else {
            SandboxHost sandboxHost = (SandboxHost) SandboxLauncher.getApplication();
            if(sandboxHost != null) {
                SandboxConstants.IS_64_BIT_HOST = sandboxHost.isSandboxed();
            }

            prefs.putBoolean2("lowMemoryMode", SandboxConstants.IS_64_BIT_HOST);
        }

        if(SandboxConstants.IS_64_BIT_HOST) {
            MyLog.i("<AltActivityManager> low memory mode");
        } else {
            MyLog.i("<AltActivityManager> normal mode");
        }

        // Only in normal mode, starts MAX_SANDBOX_COUNT extra threads that join the binder thread
        // pool for incoming client calls.
        if(!SandboxConstants.IS_64_BIT_HOST) {
            for (int i = 0; i < SandboxConstants.MAX_SANDBOX_COUNT; i++) {
                new BinderThread(i).start();
            }
        }

        activityStarter = new AltActivityStarter(this);
        accountManager = new AltAccountManager(context, this, packageManager);
        syncManager = new SyncManager(context, this, packageManager, accountManager);
        telephonyHook = new PendingIntentRegistry();
        // Idle checks run on the main looper, unlike broadcast timeouts, which run on
        // BroadcastThread.
        maintenanceHandler = new MaintenanceHandler(Looper.getMainLooper());
        crashReporter = CrashReporter.getInstance(this.context);
        crashReporter.setSandboxService(this);
        processController = new ProcessController(this.context);
        downloadManager = AltDownloadManager.getInstance(this);
        persistentStorage = new AltPersistentStorage(userHook, this.context);
        callbackRegistry = new CallbackRegistry(this);
        appWatcher = new AltAppWatcher(this);
        // Start calls come after every field is assigned, so work they begin can call back into
        // this instance with all collaborators present.
        bootSender.init();
        packageManager.start(bgThread.getLooper());
        accountManager.start();
        downloadManager.start();
        userHook.addService("billing", new com.ixtatec.assistant.InAppBillingProxy());
        // Google sign-in's token service is the device's (Google Play services'), handed out
        // wrapped once it is bound.
        context.bindService(new Intent(com.ixtatec.assistant.ServiceConnectionManager.AUTH_ACTION)
                        .setPackage("com.google.android.gms"),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // The auth service is registered only once the device service connects;
                        // until then it is absent from userHook, and onServiceDisconnected does
                        // not remove it.
                        userHook.addService("auth", com.ixtatec.assistant.AuthManagerProxy.createBinder(
                                context, context, service));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        syncManager.start();
        appWatcher.start();
        // In normal mode, receivers of restricted packages launched before are registered again,
        // and BOOT_COMPLETED goes to every user one second later on the broadcast thread.
        if(!SandboxConstants.IS_64_BIT_HOST) {
            restoreRegisteredPackages();
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AltActivityManager.this.sendSystemBroadcast(true);
                }
            }, 1000L);
        }

        // If the hidden com.mock package is installed, its MockService is started for each user
        // after one second.
        if(packageManager.isHiddenPackage("com.mock")) {
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AltActivityManager.this.startMockServices();
                }
            }, 1000L);
        }
    }

    /**
     * Stops every process of a user except those hosting an excluded package and those whose
     * initPackage is com.mock, then kills them. Returns -3 when the user has no processes and 0
     * otherwise. All bookkeeping is removed under the processMap lock before any kill, so the
     * later binder deaths find nothing for cleanupProcess to do.
     */
    private int stopProcesses(int userId, Set<String> exclude, boolean killUid) {
        try {
            // Set inside the try so the finally block always resets it; until then queryPermission
            // refuses this user.
            activeUserId = userId;
            Set<ProcessRecord> processRecords = new HashSet<>();
            Set<String> stoppedPkgs = new HashSet<>();

            synchronized (processMap) {
                Map<ProcessKey, ProcessRecord> processes = processMap.get(userId);
                if (processes == null) {
                    return -3;
                }

                Iterator<ProcessRecord> records = processes.values().iterator();

                while (records.hasNext()) {
                    ProcessRecord record = records.next();
                    // A process is kept if any of its packages is excluded; e.g. exclude {A} keeps
                    // a process hosting {A, B}, so B is not stopped through that process.
                    if (exclude != null) {
                        boolean noneExcluded = true;
                        Iterator<String> packages = record.packages.iterator();

                        while (packages.hasNext()) {
                            String name = packages.next();
                            if (exclude.contains(name)) {
                                noneExcluded = false;
                                break;
                            }
                        }

                        if (!noneExcluded) {
                            continue;
                        }
                    }

                    // com.mock processes are skipped, so they stay in processMap and
                    // processesByVpid.
                    if(!TextUtils.equals(record.initPackage, "com.mock")) {
                        processRecords.add(record);
                        stoppedPkgs.addAll(record.packages);
                        // RemoteCallbackList.unregister drops the death callback, so this record's
                        // death later does not run cleanupProcess a second time.
                        clientCallbacks.unregister(record.client);
                        processesByVpid.remove(record.vpid);
                        record.marked = true;
                    }
                }

                // Removing by value after the loop drops every collected record at once without
                // changing the map during iteration.
                processes.values().removeAll(processRecords);
                if (processes.size() == 0) {
                    processMap.remove(userId);
                }

                Set<String> userPendingPkgs = pendingPackages.get(userId);

                if (userPendingPkgs != null) {
                    userPendingPkgs.removeAll(stoppedPkgs);
                    if (userPendingPkgs.size() == 0) {
                        pendingPackages.remove(userId);
                    }
                }

                // Notifications are cancelled per stopped package while still under the processMap
                // lock.
                Iterator<String> stopped = stoppedPkgs.iterator();

                while (stopped.hasNext()) {
                    String name = stopped.next();
                    cancelPackageNotifications(userId, name);
                }

                activityStarter.scheduleCleanup();
            }

            // Receivers are dropped after leaving the processMap lock, under their own lock;
            // restricted packages keep theirs.
            Iterator<String> iterator = stoppedPkgs.iterator();
            String pkg;

            while (iterator.hasNext()) {
                pkg = iterator.next();
                synchronized (receiverRegistrations) {
                    if (isReceiverRegistered(userId, pkg) && !PackageSets.isRestrictedPackage(pkg)) {
                        unregisterReceivers(userId, pkg);
                    }
                }
            }

            // One remote call to each client before any kill; a RemoteException, as from a process
            // already gone, is ignored.
            for (ProcessRecord record : processRecords) {
                try {
                    record.client.getPid();
                } catch (RemoteException ignored) {
                }
            }

            // Kills by the real pid recorded at attach, not by slot.
            for (ProcessRecord record : processRecords) {
                android.os.Process.killProcess(record.pid);
            }

            // Packages are marked stopped and listeners told only after the processes are killed.
            for (String name : stoppedPkgs) {
                packageManager.setPackageStopped(userId, name, true);
                notifyPackageChanged(userId, name, false);
            }
        } finally {
            activeUserId = -1;
        }

        return 0;
    }

    /**
     * Synchronized so concurrent first calls build one instance; the application context is kept,
     * not the context passed in.
     */
    public static synchronized AltActivityManager getInstance(Context context) {
        if(instance == null) {
            instance = new AltActivityManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Only INSTALL_REFERRER broadcasts reach the delegate, along with the user and the receiving
     * component.
     */
    private void notifyInstallReferrer(int userId, ComponentName from, Intent intent) {
        if(TextUtils.equals(intent.getAction(), "com.android.vending.INSTALL_REFERRER") && getDelegate() != null) {
            getDelegate().dispatchIntent(userId, from, intent);
        }

    }

    /**
     * update true reports a start and false a stop, to each listener in registration order while
     * holding the list's lock.
     */
    private void notifyPackageChanged(int userId, String packageName, boolean update) {
        synchronized(serviceListeners) {
            for (AltServiceListener listener : serviceListeners) {
                if(update) {
                    listener.onPackageStarted(userId, packageName);
                } else {
                    listener.onPackageStopped(userId, packageName);
                }
            }
        }

    }

    /**
     * Creates the slot lock on first use and adds the connection token; the lock lasts until
     * removeLockBinder or removeLockBinders empties its binder set.
     */
    private void registerProcessLock(IBinder binder, ProcessRecord p) {
        ProcessLock lock = lockedProcesses.get(p.vpid);
        if(lock == null) {
            lock = new ProcessLock(p);
            lockedProcesses.put(p.vpid, lock);
        }

        lock.binders.add(binder);
    }

    /**
     * Refreshes the activity stamp and, if no check is pending, schedules checkIdleProcesses one
     * day (86,400,000 ms) later; a check already pending is left as it is.
     */
    private void scheduleIdleCheck(ProcessRecord p) {
        p.lastActiveTime = SystemClock.uptimeMillis();
        if(!maintenanceHandler.hasMessages(1)) {
            maintenanceHandler.sendEmptyMessageDelayed(1, 86400000L);
        }

    }

    public static void setDelegate(ProcessControlService delegate) {
        serviceForwarder.setDelegate(delegate);
    }

    /**
     * Removes the tokens from every lock and drops locks left empty; the index steps back after
     * removeAt because the next entry shifts into position i.
     */
    private void removeLockBinders(Collection<IBinder> binders) {
        for(int i = 0; i < lockedProcesses.size(); ++i) {
            ProcessLock thisLock = lockedProcesses.valueAt(i);
            thisLock.binders.removeAll(binders);
            if(thisLock.binders.size() == 0) {
                lockedProcesses.removeAt(i);
                --i;
            }
        }

    }

    /**
     * The instance, or null before getInstance(Context) made it.
     */
    public static AltActivityManager getInstance() {
        return instance;
    }

    public static boolean isStarted() {
        return instance != null;
    }

    /**
     * Compares the binders behind the client proxies, not the proxy objects; callers hold the
     * processMap lock. A null client gives null.
     */
    private ProcessRecord findProcessByClient(int userId, AltClient client) {
        if(client == null) {
            return null;
        } else {
            Map<ProcessKey, ProcessRecord> pMap = this.processMap.get(userId);
            if(pMap != null) {
                Iterator<ProcessRecord> iterator = pMap.values().iterator();

                while(iterator.hasNext()) {
                    ProcessRecord record = iterator.next();
                    if(record.client.asBinder() == client.asBinder()) {
                        return record;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Looks up through makeProcessKey, so a process is found by host package and process name;
     * null when the user has no processes.
     */
    private ProcessRecord findProcess(int userId, String initPackage, String processName) {
        Map<ProcessKey, ProcessRecord> pMap = this.processMap.get(userId);
        return pMap == null?null:pMap.get(this.makeProcessKey(userId, initPackage, processName));
    }

    /**
     * Called with the processMap lock held. It takes a slot, publishes pendingProcess and calls
     * SandboxIntents.isProcessInitialized for that slot. It tries twice, and after a failed try it
     * kills orphans and any host process running under the slot's name. On success the record
     * enters processMap, clientCallbacks (so its death runs cleanupProcess) and processesByVpid;
     * on failure pendingProcess is cleared and null returned.
     */
    private ProcessRecord createProcessLocked(int userId, String initPackage, String processName, String tag) {
        MyLog.d("createProcessLocked thread id : %d", Thread.currentThread().getId());
        int vpid = this.findFreeVpid(userId, initPackage, processName);
        if(vpid < 0) {
            MyLog.wtf("Failed to peek free pid slot for process %s", processName);
            return null;
        } else {
            // pid stays 0 until attachProcess records the real one.
            this.pendingProcess = new ProcessRecord(0, userId, vpid);
            this.pendingProcess.processName = processName;
            this.pendingProcess.initPackage = initPackage;
            this.pendingProcess.packages.add(initPackage);
            long startTime = System.currentTimeMillis();
            boolean launched = false;
            MyLog.i("<createProcessLocked> before Starting container vuid=%d vpid=%d processName=%s reason=%s", new Object[]{Integer.valueOf(userId), Integer.valueOf(vpid), processName, tag});

            for(int loopCount = 0; loopCount < 2; ++loopCount) {
                // Only attachProcess sets client on the pending record, so a non-null client shows
                // the new process attached to this very record.
                if(SandboxIntents.isProcessInitialized(this.context, vpid) && this.pendingProcess.client != null) {
                    launched = true;
                    if(serviceForwarder != null) {
                        HashMap map = new HashMap();
                        map.put("pkg", initPackage);
                        map.put("time", "" + (System.currentTimeMillis() - startTime));
                        // Reports the package and the elapsed start time in milliseconds as a
                        // string, e.g. "350" for a start that took 350 ms.
                        serviceForwarder.putSettings(1, map);
                    }

                    MyLog.i("<createProcessLocked> Started container vuid=%d vpid=%d pid=%d processName=%s reason=%s", new Object[]{Integer.valueOf(userId), Integer.valueOf(vpid), Integer.valueOf(this.pendingProcess.pid), processName, tag});
                    break;
                }

                // Clears leftovers before the second try, so a stale process holding the slot's
                // name cannot block it.
                NativeUtils.nativeKillOrphans(false);
                this.killRunningProcess(vpid);
            }

            if(!launched) {
                MyLog.wtf("<createProcessLocked> Failed to start container vuid=%d vpid=%d processName=%s reason=%s", userId, vpid, processName, tag);
                this.pendingProcess = null;
                return null;
            } else {
                ProcessRecord newProcess = this.pendingProcess;
                this.pendingProcess = null;
                Map<ProcessKey, ProcessRecord> pMap = this.processMap.get(userId);
                if(pMap == null) {
                    pMap = new HashMap<>();
                    this.processMap.put(userId, pMap);
                }

                // Keyed through makeProcessKey like findProcess, so a later queryPermission for
                // the same host package and process name finds this record.
                pMap.put(this.makeProcessKey(userId, initPackage, newProcess.processName), newProcess);
                this.clientCallbacks.register(newProcess.client, newProcess);
                this.processesByVpid.put(newProcess.vpid, newProcess);
                this.scheduleIdleCheck(newProcess);
                return newProcess;
            }
        }
    }

    /**
     * Returns the shared forwarder itself, not the delegate it wraps.
     */
    public static ProcessControlService getDelegate() {
        return serviceForwarder;
    }

    /**
     * Reaches the host's loaded package through reflection and, where a receiver resource object
     * exists, puts this package into its whitelist: on N and later a List, on the M class a
     * String[]; on the LP class the resource config is set to null instead. Nothing happens when a
     * class lookup fails or a field reads null.
     */
    private void applyReceiverWhitelist(Context context) {
        if(HWLoadedApk.Class != null && context.getApplicationContext() instanceof Application) {
            Context baseContext = ((Application)context.getApplicationContext()).getBaseContext();
            Object packageInfo = ContextImpl.mPackageInfo.get(baseContext);
            if(packageInfo != null) {
                Object receiverResource = HWLoadedApk.mReceiverResource.get(packageInfo);
                if(receiverResource != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ReceiverResourceN.Class != null) {
                        if(ReceiverResourceN.Class.isAssignableFrom(receiverResource.getClass())) {
                            List whiteList = (List)ReceiverResourceN.mWhiteList.get(receiverResource);
                            ArrayList newWhiteList = new ArrayList();
                            // The host package goes first and the existing entries follow, e.g.
                            // [a, b] becomes [host, a, b].
                            newWhiteList.add(context.getPackageName());
                            if(whiteList != null) {
                                newWhiteList.addAll(whiteList);
                            }

                            ReceiverResourceN.mWhiteList.set(receiverResource, newWhiteList);
                        }
                    } else if(ReceiverResourceM.Class != null) {
                        if(ReceiverResourceM.Class.isAssignableFrom(receiverResource.getClass())) {
                            String[] whiteList = (String[])ReceiverResourceM.mWhiteList.get(receiverResource);
                            ArrayList list = new ArrayList();
                            list.add(context.getPackageName());
                            if(whiteList != null) {
                                for(String pkg : whiteList) {
                                    list.add(pkg);
                                }
                            }

                            ReceiverResourceM.mWhiteList.set(receiverResource, list.toArray(new String[list.size()]));
                        }
                    } else if(ReceiverResourceLP.Class != null) {
                        ReceiverResourceLP.mResourceConfig.set(receiverResource, null);
                    }
                }
            }
        }

    }

    /**
     * Runs when a client binder dies, through ClientCallbackList. It removes the record from every
     * map under the processMap lock and stops only those of its packages that no other process of
     * the user still hosts. It also finishes broadcasts still pending for this process so the
     * system is not left waiting on them. A null record is ignored.
     */
    private void cleanupProcess(ProcessRecord process) {
        if(process != null) {
            process.marked = true;
            activityStarter.scheduleCleanup();
            if(process.client != null) {
                notificationService.onBinderDied(process.client.asBinder());
            }

            Set<String> stoppedPkgs = new HashSet<>();
            synchronized(processMap) {
                clientCallbacks.unregister(process.client);
                processesByVpid.remove(process.vpid);
                Map<ProcessKey, ProcessRecord> processes = processMap.get(process.vuid);
                if(processes != null) {
                    processes.remove(makeProcessKey(process.vuid, process.initPackage, process.processName));
                    if(processes.size() == 0) {
                        processMap.remove(process.vuid);
                    }
                }

                Set<String> pendingPkgs = pendingPackages.get(process.vuid);

                for (String pkg : process.packages) {
                    // Checked after this record left the map, so only other processes count; e.g.
                    // a package also hosted elsewhere stays running and is not marked stopped.
                    if(!isPackageInProcess(process.vuid, pkg)) {
                        if(pendingPkgs != null) {
                            pendingPkgs.remove(pkg);
                        }

                        stoppedPkgs.add(pkg);
                    }
                }

                // Connections this process held are released, which unlocks any slot whose last
                // binder was one of them.
                if(process.binders.size() > 0) {
                    removeLockBinders(process.binders);
                }
            }

            for (String pkg : stoppedPkgs) {
                synchronized(receiverRegistrations) {
                    if(isReceiverRegistered(process.vuid, pkg) && !PackageSets.isRestrictedPackage(pkg)) {
                        unregisterReceivers(process.vuid, pkg);
                    }
                }

                packageManager.setPackageStopped(process.vuid, pkg, true);
                notifyPackageChanged(process.vuid, pkg, false);
            }

            synchronized(pendingBroadcasts) {
                Iterator<Map.Entry<IBinder, PendingBroadcast>> entries = pendingBroadcasts.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<IBinder, PendingBroadcast> entry = entries.next();
                    PendingBroadcast pending = entry.getValue();
                    // Matched by process name and user, since the token alone does not say which
                    // process received it; the timeout message goes with the entry, so the result
                    // is finished only once.
                    if(process.processName.equals(pending.processName) && process.vuid == pending.vuid) {
                        entries.remove();
                        timeoutHandler.removeMessages(0, entry.getKey());
                        pending.result.toPendingResult().finish();
                    }
                }
            }
        }

    }

    // Reuses the slot of a locked process with the same name, otherwise takes the first unused one.
    private int findFreeVpid(int userId, String initPackage, String processName) {
        // Five slots, 0 to 4. Example: a lock on slot 2 for user 0, process p, and slots 0 and 1
        // in use: a request for (0, p) returns 2, another process gets 3, and -1 comes back when
        // all five are taken or reserved.
        BitSet reservedSlots = new BitSet(5);
        reservedSlots.clear();

        int i;
        for(i = 0; i < lockedProcesses.size(); ++i) {
            ProcessLock lock = lockedProcesses.valueAt(i);
            reservedSlots.set(lock.vpid);
            if(lock.vuid == userId && TextUtils.equals(lock.processName, processName)) {
                return lock.vpid;
            }
        }

        for(i = 0; i < 5; ++i) {
            if(processesByVpid.indexOfKey(i) < 0 && !reservedSlots.get(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Packages sharing a host package map to one key, so a second package can join the first one's
     * process; without a host package the package's own name is used.
     */
    private ProcessKey makeProcessKey(int userId, String initPackage, String processName) {
        String hostPackage = packageManager.findHostPackage(initPackage);
        String key = hostPackage != null?hostPackage:initPackage;
        return new ProcessKey(processName, key);
    }

    /**
     * Same sweep as removeLockBinders for a single token; every lock left empty is dropped.
     */
    private void removeLockBinder(IBinder binder) {
        for(int i = 0; i < lockedProcesses.size(); ++i) {
            ProcessLock record = lockedProcesses.valueAt(i);
            record.binders.remove(binder);
            if(record.binders.size() == 0) {
                lockedProcesses.removeAt(i);
                --i;
            }
        }

    }

    /**
     * Kills every process of the user that hosts the package, even ones hosting other packages
     * too, then unregisters its receivers, cancels its notifications and marks it stopped. Returns
     * 0 at once for com.mock and -3 when the user has no processes. It does not tell listeners;
     * getUidByPackage does that afterwards.
     */
    private int forceStopPackage(int vuid, String packageName) {
        try {
            if(TextUtils.equals(packageName, "com.mock")) {
                return 0;
            }

            // While set, queryPermission refuses to start this package; the finally block clears
            // it on every exit.
            this.removingPackage = packageName;
            Set<ProcessRecord> processRecords = new HashSet<>();
            synchronized(this.processMap) {
                Map<ProcessKey, ProcessRecord> processes = this.processMap.get(vuid);
                if(processes == null) {
                    return -3;
                }

                Iterator<ProcessRecord> records = processes.values().iterator();

                while(records.hasNext()) {
                    ProcessRecord record = records.next();
                    if(record.packages.contains(packageName)) {
                        this.clientCallbacks.unregister(record.client);
                        this.processesByVpid.remove(record.vpid);
                        record.marked = true;
                        // Removal through the iterator is what allows dropping entries while
                        // looping over the values.
                        records.remove();
                        processRecords.add(record);
                    }
                }

                Set<String> pendingPkgs = this.pendingPackages.get(vuid);
                if(pendingPkgs != null) {
                    pendingPkgs.remove(packageName);
                }

                this.activityStarter.scheduleCleanup();
            }

            synchronized(this.receiverRegistrations) {
                if(this.isReceiverRegistered(vuid, packageName) && !PackageSets.isRestrictedPackage(packageName)) {
                    this.unregisterReceivers(vuid, packageName);
                }
            }

            for (ProcessRecord record : processRecords) {
                try {
                    record.client.getPid();
                } catch (RemoteException ignored) {
                }
            }

            for (ProcessRecord record : processRecords) {
                android.os.Process.killProcess(record.pid);
            }

            this.cancelPackageNotifications(vuid, packageName);
            this.packageManager.setPackageStopped(vuid, packageName, true);
            return 0;
        } finally {
            this.removingPackage = null;
        }
    }

    private void cancelPackageNotifications(int vuid, String packageName) {
        this.notificationService.cancelPackage(vuid, packageName, true);
    }

    /**
     * Checks each process's full package set, not only initPackage; false when the user has no
     * processes.
     */
    public boolean isPackageInProcess(int vuid, String initPackage) {
        Map<ProcessKey, ProcessRecord> processes = this.processMap.get(vuid);
        if(processes != null) {
            Iterator<ProcessRecord> iterator = processes.values().iterator();

            while(iterator.hasNext()) {
                ProcessRecord record = iterator.next();
                if(record.packages.contains(initPackage)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Negative vpids, such as queryPermission's error codes, give null without touching the map.
     */
    private ProcessRecord getProcessByVpid(int vpid) {
        return vpid < 0?null:this.processesByVpid.get(vpid);
    }

    /**
     * One MockService start for each user id getGids returns.
     */
    private void startMockServices() {
        int[] userIds = this.packageManager.getGids();

        for(int userId : userIds) {
            this.startMockService(userId, "com.mock");
        }

    }

    private boolean isReceiverRegistered(int vuid, String packageName) {
        Set<String> pRegistry = this.registeredPackages.get(vuid);
        return pRegistry != null?pRegistry.contains(packageName):false;
    }

    /**
     * Re-reports each process idle for at least a day less three seconds and resets its stamp,
     * then schedules the next check one day after the oldest stamp. Example: at 100,000,000 ms a
     * stamp of 13,000,000 is below the limit 13,603,000, so it is reported and reset to about
     * 100,000,000; with no other record the next check lands near 186,400,000.
     */
    private void checkIdleProcesses() {
        synchronized(this.processMap) {
            long nextActiveTime = -1L;
            int size = this.processesByVpid.size();
            long timeLimit = SystemClock.uptimeMillis() - 86400000L + 3000L;

            for(int i = 0; i < size; ++i) {
                ProcessRecord record = this.processesByVpid.valueAt(i);
                if(record != null) {
                    if(record.lastActiveTime <= timeLimit) {
                        if(!TextUtils.isEmpty(record.initPackage)) {
                            // With sandboxed true, reportProcessStart only updates the forwarder;
                            // the name falls back from initPackage to any hosted package, then to
                            // the process name.
                            this.reportProcessStart(record.vuid, record.vpid, record.pid, record.initPackage, true);
                        } else if(record.packages != null && record.packages.size() > 0) {
                            this.reportProcessStart(record.vuid, record.vpid, record.pid, record.packages.iterator().next(), true);
                        } else {
                            this.reportProcessStart(record.vuid, record.vpid, record.pid, record.processName, true);
                        }

                        record.lastActiveTime = SystemClock.uptimeMillis();
                    }

                    // Keeps the smallest stamp seen; the first record seeds it because
                    // nextActiveTime starts at -1.
                    nextActiveTime = nextActiveTime > 0L?(nextActiveTime < record.lastActiveTime?nextActiveTime:record.lastActiveTime):record.lastActiveTime;
                }
            }

            if(nextActiveTime > 0L) {
                this.maintenanceHandler.removeMessages(1);
                this.maintenanceHandler.sendEmptyMessageAtTime(1, 86400000L + nextActiveTime);
            }

        }
    }

    /**
     * Kills every running host-uid process whose name matches the slot's process name; nothing
     * happens when the slot has no name or the running list is null.
     */
    private void killRunningProcess(int vpid) {
        String processName = SandboxIntents.getProcessNameForVuid(this.context, vpid);
        if(processName != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = this.activityManager.getRunningAppProcesses();
            if(processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if(TextUtils.equals(processName, process.processName) && process.uid == android.os.Process.myUid()) {
                        android.os.Process.killProcess(process.pid);
                    }
                }
            }
        }
    }

    /**
     * Called with the receiverRegistrations lock held. Marks the package registered, then gives
     * each static receiver of a package that is not hidden its proxies. Example: a receiver with
     * two intent filters gets three proxies, one for its private action and one per filter. Every
     * proxy runs on timeoutHandler's thread.
     */
    private void registerReceivers(int vuid, String packageName) {
        Set<String> regList = this.registeredPackages.get(vuid);
        if(regList == null) {
            regList = new HashSet<>();
            this.registeredPackages.put(vuid, regList);
        }

        regList.add(packageName);
        if(!this.packageManager.isHiddenPackage(packageName)) {
            Map<String, Map<String, List<ReceiverProxy>>> packageReceivers = this.receiverRegistrations.get(vuid);
            if(packageReceivers == null) {
                packageReceivers = new HashMap<>();
                this.receiverRegistrations.put(vuid, packageReceivers);
            }

            Map<String, List<ReceiverProxy>> componentReceivers = packageReceivers.get(packageName);
            if(componentReceivers == null) {
                componentReceivers = new HashMap<>();
                packageReceivers.put(packageName, componentReceivers);
            }

            List<AltReceiverInfoCache> receiverInfos = this.packageManager.getReceiversForPackage(vuid, packageName);
            if(receiverInfos != null) {
                for (AltReceiverInfoCache receiverInfo : receiverInfos) {
                    List<ReceiverProxy> proxyList = new ArrayList<>();
                    ReceiverProxy proxy = new ReceiverProxy(vuid, receiverInfo);
                    // The private action joins the component's package and class, e.g.
                    // _sandbox_com.a_com.a.R_ for receiver com.a.R, so it is distinct for each
                    // receiver class.
                    this.context.registerReceiver(proxy, new IntentFilter(String.format("_sandbox_%s_%s_", new Object[]{receiverInfo.componentName.getPackageName(), receiverInfo.componentName.getClassName()})), null, this.timeoutHandler);
                    proxyList.add(proxy);
                    if(receiverInfo.intentFilters != null && receiverInfo.intentFilters.length > 0) {
                        for(int i = 0; i < receiverInfo.intentFilters.length; ++i) {
                            proxy = new ReceiverProxy(vuid, receiverInfo);
                            proxyList.add(proxy);
                            // A preferred filter from the package manager, when there is one,
                            // replaces the declared filter for this registration.
                            IntentFilter override = this.packageManager.getPreferredFilter(vuid, receiverInfo.intentFilters[i]);
                            this.context.registerReceiver(proxy, override == null?receiverInfo.intentFilters[i]:override, null, this.timeoutHandler);
                        }
                    }

                    // Stored under the receiver's class name; unregisterReceivers walks these
                    // lists to unregister each proxy.
                    componentReceivers.put(receiverInfo.componentName.getClassName(), proxyList);
                }
            }

        }
    }

    private Intent buildRemoverIntent(int vuid) {
        return new Intent(this.context, ServiceNotificationRemover.class);
    }

    /**
     * At start only restricted packages that the access store marks as launched get their
     * receivers back; other packages register when their process starts through queryPermission or
     * attachProcess.
     */
    private void restoreRegisteredPackages() {
        SparseArray<List<String>> userPackages = this.packageManager.getUserPackageNames();
        AltPackageAccessStore store = AltPackageAccessStore.getInstance(this.context);
        synchronized(this.receiverRegistrations) {
            for(int i = 0; i < userPackages.size(); ++i) {
                int userId = userPackages.keyAt(i);

                for (String pkg : userPackages.valueAt(i)) {
                    if(PackageSets.isRestrictedPackage(pkg) && store.hasLaunched(userId, pkg)) {
                        this.registerReceivers(userId, pkg);
                    }
                }
            }

        }
    }

    /**
     * Called with the receiverRegistrations lock held. Clears the package from both maps, dropping
     * a user's entry once empty, then unregisters each proxy; exceptions, as for a proxy that was
     * never registered, are ignored. A hidden package has no proxies, so only its registered mark
     * goes.
     */
    private void unregisterReceivers(int vuid, String packageName) {
        Set<String> registered = this.registeredPackages.get(vuid);
        if(registered != null) {
            registered.remove(packageName);
            if(registered.size() == 0) {
                this.registeredPackages.remove(vuid);
            }
        }

        Map<String, Map<String, List<ReceiverProxy>>> userReceivers = this.receiverRegistrations.get(vuid);
        if(userReceivers != null) {
            Map<String, List<ReceiverProxy>> componentReceivers = userReceivers.remove(packageName);
            if(userReceivers.size() == 0) {
                this.receiverRegistrations.remove(vuid);
            }

            if(componentReceivers != null) {
                for (List<ReceiverProxy> receivers : componentReceivers.values()) {
                    for (ReceiverProxy receiver : receivers) {
                        try {
                            this.context.unregisterReceiver(receiver);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

        }
    }

    // A process counts as foreground when its oom_score_adj is not positive.
    private boolean isProcessForeground(int pid) {
        // Any failure to open, read or parse the file, e.g. for a process already gone, leaves the
        // result false.
        boolean ret = false;
        try {
            String fileName = "/proc/" + pid + "/oom_score_adj";
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line;
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }

            int value = Integer.parseInt(line);
            ret = value <= 0;
        } catch(Exception e) {
        }
        return ret;
    }

    /**
     * A forced stop: no package is spared and, on success, bootSender marks the user stopped.
     */
    @Override
    public int onUserRemoved(int userId) {
        return this.stopUser(userId, true);
    }

    @Override
    public int setTaskState(int taskId, IBinder restore, int flags, boolean isStopping) {
        return this.activityStarter.getAdjacentRecordId(taskId, restore, flags, isStopping);
    }

    /**
     * jobManager is created only from Lollipop on, so job calls rely on that release.
     */
    @Override
    public int cancelJob(int uid, String pkg, int jobId) {
        return this.jobManager.removeJob(uid, pkg, jobId);
    }

    /**
     * Returns 0 for a null permission or a caller uid of 0 or 1000 (root or system) and -1 for the
     * two cross-user permissions. When the caller is the host's own uid or 99999, the permission
     * is checked against the first package of the process whose pid equals uid, using the binder
     * caller's pid when uid is this process's pid, or against the host package when no process
     * matches. Every other caller goes to the platform's checkPermission.
     */
    @Override
    public int checkOperation(int code, String perm, int uid, int callingUid) {
        if(perm != null) {
            if("android.permission.INTERACT_ACROSS_USERS".equals(perm) || "android.permission.INTERACT_ACROSS_USERS_FULL".equals(perm)) {
                return -1;
            }

            if(callingUid != 0 && callingUid != 1000) {
                if(callingUid == android.os.Process.myUid() || callingUid == 99999) {
                    String[] packages = this.getPackagesForUid(uid == android.os.Process.myPid()?Binder.getCallingPid():uid);
                    return packages != null && packages.length > 0?this.packageManager.checkPackagePermission(code, perm, packages[0]):this.packageManager.checkPackageCaller(perm, this.getContext().getPackageName());
                }

                return this.context.checkPermission(perm, uid, callingUid);
            }
        }

        return 0;
    }

    @Override
    public int setJobSchedule(int uid, String pkg, int jobId, String path, PersistableBundle extras) {
        return this.jobManager.putJob(uid, pkg, jobId, path, extras);
    }

    /**
     * Asks the matching process's client for getUidForPackage with the given name; returns 0 when
     * the process or client is missing or the call fails. bindServiceInternal passes a service
     * class name here.
     */
    @Override
    public int checkPermissionFor(int uid, String initPackage, String processName, String packageName) {
        synchronized(this.processMap) {
            Map<ProcessKey, ProcessRecord> processes = this.processMap.get(uid);
            if(processes != null) {
                ProcessRecord record = processes.get(this.makeProcessKey(uid, initPackage, processName));
                if(record != null && record.client != null) {
                    try {
                        return record.client.getUidForPackage(packageName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            return 0;
        }
    }

    @Override
    public int queryPermission(int vuid, String initPackage, String mainProcessName, boolean sandboxed, String tag) {
        String processName = DeviceUtils.resolveProcessName(mainProcessName, initPackage);
        if(initPackage.equals(this.removingPackage) || this.activeUserId == vuid) {
            return -4;
        } else if(this.packageManager.isPackageDisabled(initPackage)) {
            return -5;
        } else {
            ProcessRecord record;
            synchronized(this.processMap) {
                record = this.findProcess(vuid, initPackage, processName);
                if(record == null) {
                    if(!sandboxed) {
                        return -2;
                    }

                    // Computed before creation, because afterwards the new process itself would
                    // already contain the package.
                    boolean newPackage = !this.isPackageInProcess(vuid, initPackage);
                    record = this.createProcessLocked(vuid, initPackage, processName, tag);
                    if(record == null) {
                        return -1;
                    }

                    if(newPackage) {
                        Set<String> pendingPkgs = this.pendingPackages.get(vuid);
                        if(pendingPkgs == null) {
                            pendingPkgs = new HashSet<>();
                            this.pendingPackages.put(vuid, pendingPkgs);
                        }

                        pendingPkgs.add(initPackage);
                    }
                } else {
                    // A package that shares the process key joins the running process instead of
                    // getting its own.
                    record.packages.add(initPackage);
                }
            }

            synchronized(this.receiverRegistrations) {
                if(!this.isReceiverRegistered(vuid, initPackage)) {
                    this.registerReceivers(vuid, initPackage);
                }
            }

            return record.vpid;
        }
    }

    public int stopUserProcesses(int userId, Set<String> exclude) {
        return this.stopProcesses(userId, exclude, true);
    }

    /**
     * A non-forced stop spares every package in PackageSets.allGooglePackages plus one more listed
     * package; only a forced, successful stop marks the user stopped in bootSender.
     */
    public int stopUser(int userId, boolean force) {
        HashSet exclude = null;
        if(!force) {
            exclude = new HashSet(PackageSets.allGooglePackages);
            exclude.add("com.facebook.katana");
        }

        int result = this.stopUserProcesses(userId, exclude);
        if(result == 0 && force) {
            this.bootSender.markStopped(userId);
        }

        return result;
    }

    /**
     * null while the host application is not available.
     */
    @Override
    public PendingIntent getActivityIntent(int vuid, String packageName, int requestCode, String type, PendingIntent creatorIntent) {
        SandboxHost app = (SandboxHost) SandboxLauncher.getApplication();
        return app != null?app.createPendingIntent(vuid, packageName, requestCode, type, creatorIntent):null;
    }

    /**
     * Only a caller registered as a process of this user gets a redirected intent back; otherwise
     * null.
     */
    @Override
    public Intent redirectActivity(int vuid, AltClient client, IBinder p, Intent originIntent, ActivityInfo activityInfo, Bundle options, int requestCode) {
        ProcessRecord caller;
        synchronized(this.processMap) {
            caller = this.findProcessByClient(vuid, client);
        }
        return caller != null?this.activityStarter.startActivity2(vuid, caller, p, originIntent, activityInfo, options, requestCode):null;
    }

    @Override
    public IBinder getContentProvider(int vuid, ProviderInfo pInfo) {
        int vpid = this.queryPermission(vuid, pInfo.packageName, pInfo.processName, true, SandboxIntents.describeProvider(pInfo));
        if(vpid < 0) {
            return null;
        } else {
            ProcessRecord record;
            synchronized(this.processMap) {
                record = this.getProcessByVpid(vpid);
            }
            if(record == null) {
                return null;
            } else {
                try {
                    return record.client.acquireProvider(pInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }

    /**
     * Called from a starting client process. If it is the process createProcessLocked is waiting
     * for (same vpid in pendingProcess), only its client and pid are filled in and
     * createProcessLocked registers the record. This path reads the volatile field without the
     * processMap lock, so it can finish while createProcessLocked holds that lock. Otherwise a
     * process attaching on its own is registered here, provided vuid is non-negative and both
     * names are given.
     */
    public AltClientConfig attachProcess(int vpid, AltClientInfo clientInfo, int vuid, String initPackage, String processName) {
        ProcessRecord pending = this.pendingProcess;
        if(pending != null && pending.vpid == vpid) {
            pending.client = clientInfo.client;
            pending.pid = clientInfo.pid;
            AltClientConfig config = new AltClientConfig();
            config.vuid = pending.vuid;
            config.vpid = pending.vpid;
            config.initPackage = pending.initPackage;
            config.processName = pending.processName;
            if(vpid >= 5 && SandboxConstants.USE_FILE_PROVIDER) {
                config.hostedPackage = SandboxConstants.SANDBOX64_PACKAGE;
                config.remoteUid = android.os.Process.myUid();
            } else {
                config.hostedPackage = this.context.getPackageName();
                config.remoteUid = SandboxConstants.INVALID_USER_ID;
            }

            config.hostedPackage = this.context.getPackageName();
            config.corePackage = this.context.getPackageName();
            config.altActivityManager = this;
            config.altPackageManager = this.packageManager;
            config.altAccountManager = this.accountManager;
            config.altServiceManager = this.userHook;
            config.altContentService = this.syncManager;
            config.capabilities = this.packageManager.getCapabilities(vuid, pending.initPackage, pending.processName);
            config.isSupportGms = DeviceUtils.isGranted(null);
            // sandboxed false runs the full start report, marking the package started and telling
            // listeners if it had been stopped.
            this.reportProcessStart(vuid, vpid, clientInfo.pid, pending.initPackage, false);
            return config;
        } else if(vuid >= 0 && processName != null && initPackage != null) {
            MyLog.i("Unsolicited process attach request from vpid %d pid %d vuid %d process %s", vpid, clientInfo.pid, vuid, processName);
            ProcessRecord record;
            synchronized(this.processMap) {
                // Three rejections keep slots consistent: the vpid is taken, the same user's
                // process name already runs under another vpid, or the slot is locked for a
                // different user or process name.
                if(this.processesByVpid.indexOfKey(vpid) >= 0) {
                    MyLog.e("Rejected process attach request, vpid %d already occupied", new Object[]{Integer.valueOf(vpid)});
                    return null;
                }

                for(int i = 0; i < this.processesByVpid.size(); ++i) {
                    ProcessRecord other = this.processesByVpid.valueAt(i);
                    if(other.vuid == vuid && TextUtils.equals(other.processName, processName)) {
                        MyLog.e("Rejected process attach request, vuid %d process %s is occupied by vpid %d", new Object[]{Integer.valueOf(vuid), processName, Integer.valueOf(other.vpid)});
                        return null;
                    }
                }

                ProcessLock lock = this.lockedProcesses.get(vpid);
                if(lock != null && (lock.vuid != vuid || !TextUtils.equals(lock.processName, processName))) {
                    MyLog.e("Rejected process attach request from %d, vuid %d process %s is currently locked", new Object[]{Integer.valueOf(vpid), Integer.valueOf(lock.vuid), lock.processName});
                    return null;
                }

                // Unlike the solicited path, the real pid is known at once, and the package always
                // enters pendingPackages.
                record = new ProcessRecord(clientInfo.pid, vuid, vpid);
                record.client = clientInfo.client;
                record.processName = processName;
                record.initPackage = initPackage;
                record.packages.add(initPackage);
                Map<ProcessKey, ProcessRecord> pMap = this.processMap.get(vuid);
                if(pMap == null) {
                    pMap = new HashMap<>();
                    this.processMap.put(record.vuid, pMap);
                }

                pMap.put(this.makeProcessKey(vuid, initPackage, processName), record);
                Set<String> pendingPkgs = this.pendingPackages.get(vuid);
                if(pendingPkgs == null) {
                    pendingPkgs = new HashSet<>();
                    this.pendingPackages.put(vuid, pendingPkgs);
                }

                pendingPkgs.add(initPackage);
                this.clientCallbacks.register(record.client, record);
                this.processesByVpid.put(record.vpid, record);
                this.scheduleIdleCheck(record);
            }

            synchronized(this.receiverRegistrations) {
                if(!this.isReceiverRegistered(vuid, initPackage)) {
                    this.registerReceivers(vuid, initPackage);
                }
            }

            this.reportProcessStart(vuid, vpid, clientInfo.pid, initPackage, false);
            AltClientConfig config = new AltClientConfig();
            config.vuid = record.vuid;
            config.vpid = record.vpid;
            config.processName = record.processName;
            config.hostedPackage = this.context.getPackageName();
            config.initPackage = initPackage;
            config.altActivityManager = this;
            config.altPackageManager = this.packageManager;
            config.altAccountManager = this.accountManager;
            config.altServiceManager = this.userHook;
            config.altContentService = this.syncManager;
            config.capabilities = this.packageManager.getCapabilities(config.vuid, initPackage, processName);
            config.isSupportGms = DeviceUtils.isGranted(null);
            return config;
        } else {
            return null;
        }
    }

    @Override
    public AltNotificationRecord getActiveNotification(int uid, String pkg, int id, String tag) {
        return this.notificationService.removeRecord(uid, pkg, id, tag);
    }

    @Override
    public AltNotificationRecord enqueueNotification(int uid, String variant, int notificationId, String tag, Notification notification, ComponentName sbn, IBinder iBinder) {
        return this.notificationService.postRecord(uid, variant, notificationId, tag, notification, sbn, iBinder);
    }

    @Override
    public AltParceledListSlice getRunningTasks2(int vuid, int maxNum) {
        return new AltParceledListSlice(this.activityStarter.getRunningTasks(vuid, maxNum));
    }

    @Override
    public AltParceledListSlice getRecentTasks(int vuid, int maxNum, int flags) {
        return new AltParceledListSlice(this.activityStarter.getRecentTasks(vuid, maxNum, flags));
    }

    /**
     * The list holds at most one entry, the running task for the id, and is empty when there is
     * none.
     */
    @Override
    public AltParceledListSlice getTasksByToken(int taskId, IBinder restore) {
        ArrayList tasks = new ArrayList();
        ActivityManager.RunningTaskInfo info = this.activityStarter.getRunningTaskInfo(taskId, restore);
        if(info != null) {
            tasks.add(info);
        }

        return new AltParceledListSlice(tasks);
    }

    @Override
    public String getPackageForUid(int uid, int type, String processName) {
        return this.settingsCache.getSetting(uid, type, processName);
    }

    /**
     * null for a client not registered under this user.
     */
    public String getInitPackage(int uid, AltClient client) {
        ProcessRecord record;
        synchronized(this.processMap) {
            record = this.findProcessByClient(uid, client);
        }
        return record != null?record.initPackage:null;
    }

    /**
     * With sandboxed false, it registers the pid with processController under the host package,
     * starts the user through bootSender for Google packages, marks the package started and
     * records a launch for visible packages. In both modes the forwarder gets the package with any
     * :suffix cut off, e.g. com.a:remote becomes com.a; a name starting with a colon becomes empty
     * and is skipped.
     */
    public void reportProcessStart(int vuid, int vpid, int pid, String initPackage, boolean sandboxed) {
        if(!sandboxed) {
            String hostPackage = this.packageManager.findHostPackage(initPackage);
            String packageName = hostPackage == null?initPackage:hostPackage;
            this.processController.addProcess(vuid, pid, packageName);
            if(PackageSets.isGooglePackage(initPackage)) {
                MyLog.w("<reportAppProcessStart> is GMS:%s", new Object[]{initPackage});
                this.bootSender.startUser(vuid, initPackage);
            }

            // Listeners hear of the start only when setPackageStopped returns true.
            if(this.packageManager.setPackageStopped(vuid, initPackage, false)) {
                this.notifyAppStarted(initPackage);
                this.notifyPackageChanged(vuid, initPackage, true);
            }

            if(!this.packageManager.isHiddenPackage(initPackage)) {
                AltPackageAccessStore.getInstance(this.context).markLaunched(vuid, initPackage);
            }
        }

        if(serviceForwarder != null && !TextUtils.isEmpty(initPackage)) {
            int colonIndex = initPackage.indexOf(":");
            if(colonIndex != -1) {
                initPackage = initPackage.substring(0, colonIndex);
            }

            if(initPackage.length() > 0) {
                serviceForwarder.addPackage(initPackage);
            }
        }

    }

    @Override
    public void reportComponent(int uid, int type, String pkg, String perm) {
        if(serviceForwarder != null) {
            serviceForwarder.putSetting(uid, type, pkg, perm);
        }

    }

    @Override
    public void setAlarmTime(int uid, long time, String pkg, String tag) {
        this.downloadManager.notifyDownloadProgress(uid, time, pkg, tag);
    }

    @Override
    public void updateServiceState(int uid, ComponentName cmp, boolean cancel) {
        this.notificationService.cancelForComponent(uid, cmp, cancel);
    }

    /**
     * Starts from the host context with no caller, so a sandboxed target gets
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public void startActivity(int vuid, Intent intent, Bundle options) {
        this.startActivityAsUser(this.context, vuid, null, null, null, intent, options, -1);
    }

    /**
     * Resolves the service when info is null and returns quietly if that fails. A sandboxed
     * package's intent is wrapped with the vpid queryPermission returns, error codes included; a
     * null wrapped intent is not started, and start failures are swallowed.
     */
    public void startServiceAsUser(int userId, ServiceInfo info, Intent intent) {
        MyLog.i("<AltActivityManager> startServiceAsUser:%d,%s,%s", new Object[]{Integer.valueOf(userId), info, intent});
        if(info == null) {
            ResolveInfo resolved = this.packageManager.resolveService(userId, intent, 0);
            if(resolved != null) {
                info = resolved.serviceInfo;
            }

            if(info == null) {
                return;
            }
        }

        if(this.packageManager.isPackageSandboxed(userId, info.packageName)) {
            intent = SandboxIntents.wrapServiceStart(userId, this.queryPermission(userId, info.packageName, info.processName, true, SandboxIntents.describeService(info, intent)), intent, info);
        }

        if(intent != null) {
            try {
                MyLog.w("<AltActivityManager> startServiceAsUser:%d,%s,%s", new Object[]{Integer.valueOf(userId), info, intent});
                this.context.startService(intent);
            } catch (Exception ignored) {
            }

        }
    }

    @Override
    public void publishService(int uid, AltClient client, ComponentName cn) {
        serviceForwarder.addComponent(cn);
    }

    /**
     * Drops a dynamic receiver's filter, so isIntentAllowed stops matching it; nothing happens for
     * an unknown client.
     */
    @Override
    public void unregisterReceiver(int uid, AltClient client, IBinder p) {
        synchronized(this.processMap) {
            ProcessRecord record = this.findProcessByClient(uid, client);
            if(record != null) {
                record.receiverFilters.remove(p);
            }

        }
    }

    /**
     * Tells the target process's client about the connection, then records the token on the
     * caller's process and locks the target's slot. A RemoteException skips both records, and a
     * missing target does nothing. The lock keeps the slot reserved for that same process while
     * the connection lasts.
     */
    @Override
    public void addServiceConnection(int vuid, AltClient client, IBinder token, int vpid, ComponentName cn) {
        synchronized(this.processMap) {
            ProcessRecord targetProcess = this.processesByVpid.get(vpid);
            ProcessRecord myProcess = this.findProcessByClient(vuid, client);
            if(targetProcess != null && targetProcess.client != null) {
                try {
                    targetProcess.client.attachClientWithComponent(client, token, cn);
                    if(myProcess != null) {
                        myProcess.binders.add(token);
                    }

                    this.registerProcessLock(token, targetProcess);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Marks the process started, which isProcessStarted reports, and records the activity with
     * activityStarter outside the lock.
     */
    @Override
    public void onActivityCreated(int vuid, AltClient client, IBinder p, ComponentName cn, int startId, int flags, String initPackage, String processName, int resultCode, Intent data, int permission, int serial) {
        ProcessRecord record;
        synchronized(this.processMap) {
            record = this.findProcessByClient(vuid, client);
            if(record != null) {
                record.started = true;
            }
        }

        if(record != null) {
            this.activityStarter.addRecord(record, p, cn, startId, flags, initPackage, processName, resultCode, data, permission, serial);
        }

    }

    /**
     * Filters stored here feed isIntentAllowed, so broadcasts with no component or package reach
     * this user only when some filter matches.
     */
    @Override
    public void registerReceiver(int uid, AltClient client, IBinder p, IntentFilter filter) {
        synchronized(this.processMap) {
            ProcessRecord record = this.findProcessByClient(uid, client);
            if(record != null) {
                record.receiverFilters.put(p, filter);
            }

        }
    }

    @Override
    public void finishReceiver(int vuid, AltClient client, PendingResultInfo result) {
        synchronized(this.pendingBroadcasts) {
            // Removes the entry and its timeout message together. If the token is unknown, the
            // result was already finished and is left alone.
            PendingBroadcast pending = this.pendingBroadcasts.remove(result.mToken);
            this.timeoutHandler.removeMessages(0, result.mToken);
            if(pending == null) {
                MyLog.w("Unable to find record for broadcast token %s", new Object[]{result.mToken});
                return;
            }
        }

        // Finished outside the lock; only a caller that removed the entry gets here, so the result
        // is finished once.
        result.toPendingResult().finish();
    }

    /**
     * Nothing happens when the package has no launch intent.
     */
    public void startLaunchIntent(int vuid, String packageName, Bundle options) {
        Intent intent = (new PackageQuery(this.context)).getLaunchIntentForPackage(packageName);
        if(intent != null) {
            this.startActivity(vuid, intent, options);
        }

    }

    /**
     * The flag passed on is true when the binder caller's pid runs the top activity; crashReporter
     * and the forwarder both receive it.
     */
    @Override
    public void setPackageEnabled(int vuid, String packageName, String component, int state) {
        boolean foreground = this.isCallerSandboxed(Binder.getCallingPid());
        this.crashReporter.reportCrash(vuid, packageName, component, state, foreground);
        if(serviceForwarder != null) {
            serviceForwarder.setPackageState(packageName, foreground);
        }

    }

    /**
     * Acts only from N on and only after setKeepAliveService supplied a service.
     */
    @Override
    public void setComponentState(ComponentName cn, int flags) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.keepAliveService != null) {
            this.keepAliveService.acquireProvider(cn, flags);
        }

    }

    /**
     * Resolves the activity when info is null and follows an alias to its target. A sandboxed
     * target is then redirected through activityStarter; a host-side target is started directly
     * after UriRedirector rewrites its URIs. Returns quietly when resolution fails.
     */
    public void startActivityAsUser(Context context, int vuid, AltClient client, IBinder p, ActivityInfo activityInfo, Intent originIntent, Bundle options, int requestCode) {
        if(activityInfo == null) {
            ResolveInfo resolved = this.packageManager.resolveActivity(vuid, originIntent, 0);
            if(resolved != null) {
                activityInfo = resolved.activityInfo;
            }

            if(activityInfo == null) {
                return;
            }
        }

        // An alias's target is resolved again by explicit component; an explicit intent is
        // retargeted to it, while an implicit one keeps its form.
        if(activityInfo.targetActivity != null) {
            ComponentName target = new ComponentName(activityInfo.packageName, activityInfo.targetActivity);
            ResolveInfo info = this.packageManager.resolveActivity(vuid, (new Intent()).setComponent(target), 0);
            if(info == null) {
                return;
            }

            activityInfo = info.activityInfo;
            if(originIntent.getComponent() != null) {
                originIntent.setComponent(target);
            }
        }

        if(this.packageManager.isPackageSandboxed(vuid, activityInfo.packageName)) {
            ProcessRecord caller = null;
            if(client != null) {
                synchronized(this.processMap) {
                    caller = this.findProcessByClient(vuid, client);
                }
            }

            Intent redirected;
            if(caller == null) {
                // With no registered caller there is no task to join, so NEW_TASK is added and the
                // caller token is not passed.
                originIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                redirected = this.activityStarter.startActivity2(vuid, caller, null, originIntent, activityInfo, options, requestCode);
            } else {
                redirected = this.activityStarter.startActivity2(vuid, caller, p, originIntent, activityInfo, options, requestCode);
            }

            if(redirected != null) {
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context.
                if(!(context instanceof Activity)) {
                    redirected.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                MyLog.w("<AltAM> startActivityAsUser:%s(%s)", new Object[]{redirected.toUri(0), redirected.getExtras()});
                // A result is requested only with an Activity context and a requestCode of 0 or
                // more; startActivity passes -1 for no result. The Bundle overloads need API 16.
                if(context instanceof Activity && requestCode >= 0) {
                    Activity activity = (Activity)context;
                    if(options != null && Build.VERSION.SDK_INT >= 16) {
                        activity.startActivityForResult(redirected, requestCode, options);
                    } else {
                        activity.startActivityForResult(redirected, requestCode);
                    }
                } else if(options != null && Build.VERSION.SDK_INT >= 16) {
                    context.startActivity(redirected, options);
                } else {
                    context.startActivity(redirected);
                }
            }
        } else {
            try {
                // Any failure in the host-side start, including URI rewriting, is ignored.
                UriRedirector.redirectIntentUris(vuid, context, originIntent);
                if(options != null && Build.VERSION.SDK_INT >= 16) {
                    context.startActivity(originIntent, options);
                } else {
                    context.startActivity(originIntent);
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * sticky takes precedence over serialized, and the sticky form sends without
     * receiverPermission.
     */
    @Override
    public void broadcastIntent(Intent intent, String receiverPermission, boolean serialized, boolean sticky) {
        if(sticky) {
            this.context.sendStickyBroadcast(intent);
        } else if(serialized) {
            this.context.sendOrderedBroadcast(intent, receiverPermission);
        } else {
            this.context.sendBroadcast(intent, receiverPermission);
        }

    }

    @Override
    public void finishActivity(IBinder binder) {
        this.activityStarter.removeRecord(binder, true);
    }

    @Override
    public void registerToken(IBinder token, String initPackage) {
        if(getDelegate() != null) {
            getDelegate().killPackage(initPackage);
        }

    }

    @Override
    public void addActivityToken(IBinder pi, String packageCreator, int type) {
        this.telephonyHook.addToken(pi, packageCreator, type);
    }

    public void setKeepAliveService(KeepAliveService keepAliveService) {
        this.keepAliveService = keepAliveService;
    }

    /**
     * Null and duplicates, compared by equals, are ignored.
     */
    public void addServiceListener(AltServiceListener listener) {
        if(listener != null) {
            synchronized(this.serviceListeners) {
                if(!this.serviceListeners.contains(listener)) {
                    this.serviceListeners.add(listener);
                }

            }
        }
    }

    public void notifyAppStarted(String initPackage) {
        if(serviceForwarder != null && !TextUtils.isEmpty(initPackage)) {
            serviceForwarder.startPackage(initPackage);
        }

    }

    /**
     * boot true sends BOOT_COMPLETED; false sends CONNECTIVITY_CHANGE carrying the active
     * NetworkInfo and its type when there is one. The same intent object goes to each user id from
     * getGids through sendIntentBroadcast.
     */
    public void sendSystemBroadcast(boolean boot) {
        Intent intent = null;
        if(boot) {
            intent = new Intent("android.intent.action.BOOT_COMPLETED");
        } else {
            intent = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
            ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null) {
                intent.putExtra("networkInfo", info);
                intent.putExtra("networkType", info.getType());
            }
        }

        int[] vuids = this.packageManager.getGids();

        for(int vuid : vuids) {
            this.sendIntentBroadcast(vuid, intent);
        }
    }

    @Override
    public void dispatchTimes(long[] times) {
        this.downloadManager.notifyDownloadsDeleted(times);
    }

    /**
     * Called from ReceiverProxy with goAsync's result. Returns false, leaving the caller to finish
     * it, when the package is not sandboxed, the intent is a package event about the receiver, a
     * download-complete intent is swallowed, or no process could be had. After true, exactly one
     * of finishReceiver, the nine-second timeout or cleanupProcess finishes it.
     */
    public boolean dispatchBroadcast(int vuid, ComponentName component, String processName, PendingResultInfo callback, Intent intent) {
        if(!this.packageManager.isPackageSandboxed(vuid, component.getPackageName())) {
            return false;
        } else if(this.isPackageEvent(vuid, intent, component.getPackageName())) {
            return false;
        } else {
            if(TextUtils.equals(intent.getAction(), "android.intent.action.DOWNLOAD_COMPLETE")) {
                // The download manager may rewrite the intent or swallow it by returning null.
                intent = this.downloadManager.interceptDownloadComplete(vuid, intent, component);
                if(intent == null) {
                    return false;
                }
            }

            this.notifyInstallReferrer(vuid, component, intent);
            // May start the receiver's process; an error code makes getProcessByVpid return null
            // below.
            int vpid = this.queryPermission(vuid, component.getPackageName(), processName, true, SandboxIntents.describeReceiver(component, intent));
            ProcessRecord record;
            synchronized(this.processMap) {
                record = this.getProcessByVpid(vpid);
            }

            if(record != null) {
                try {
                    // The entry and timeout exist before the remote call, so a fast finishReceiver
                    // always finds them.
                    synchronized(this.pendingBroadcasts) {
                        PendingBroadcast pending = new PendingBroadcast(vuid, processName, intent, callback);
                        this.pendingBroadcasts.put(callback.mToken, pending);
                        this.timeoutHandler.sendMessageDelayed(this.timeoutHandler.obtainMessage(0, callback.mToken), 9000L);
                    }

                    record.client.dispatchReceiver(component, callback, intent);
                    return true;
                } catch (Exception e) {
                    synchronized(this.pendingBroadcasts) {
                        this.pendingBroadcasts.remove(callback.mToken);
                        this.timeoutHandler.removeMessages(0, callback.mToken);
                    }

                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * True when a dynamic filter of this user's processes matches, or a static filter of any
     * user's registered receivers matches. Only the first proxy of each list is checked because
     * every proxy of a class holds the same info. The two locks are taken one after the other,
     * never nested.
     */
    @Override
    public boolean isIntentAllowed(int vuid, Intent intent) {
        synchronized(this.processMap) {
            Map<ProcessKey, ProcessRecord> processes = this.processMap.get(vuid);
            if(processes != null) {
                for (ProcessRecord record : processes.values()) {
                    for (IntentFilter filter : record.receiverFilters.values()) {
                        if(filter != null && filter.match(null, intent, false, AltActivityManager.class.getSimpleName()) >= 0) {
                            return true;
                        }
                    }
                }
            }
        }

        synchronized(this.receiverRegistrations) {
            for(int userIndex = 0; userIndex < this.receiverRegistrations.size(); ++userIndex) {
                Map<String, Map<String, List<ReceiverProxy>>> packageReceivers = this.receiverRegistrations.valueAt(userIndex);

                for (Map<String, List<ReceiverProxy>> componentReceivers : packageReceivers.values()) {
                    for (List<ReceiverProxy> receivers : componentReceivers.values()) {
                        ReceiverProxy receiver = receivers.size() > 0?receivers.get(0):null;
                        if(receiver != null) {
                            IntentFilter[] intentFilters = receiver.info.intentFilters;
                            if(intentFilters != null && intentFilters.length > 0) {
                                for(int i = 0; i < intentFilters.length; ++i) {
                                    if(intentFilters[i].match(null, intent, false, AltActivityManager.class.getSimpleName()) >= 0) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    public boolean bindService(int userId, Intent service, ServiceConnection conn, int flags) {
        return this.bindServiceInternal(userId, null, service, conn, flags);
    }

    /**
     * True means the broadcast is not delivered. For PACKAGE_ADDED, REMOVED, FULLY_REMOVED,
     * REPLACED and RESTARTED it is true when the data names the receiving package itself, e.g.
     * PACKAGE_REMOVED for package:com.a sent to a receiver of com.a. For another sandboxed
     * package, an existing EXTRA_UID is set to the host uid and false returned. For
     * PACKAGE_CHANGED and PACKAGE_DATA_CLEARED it is true whenever the named package is sandboxed.
     */
    public boolean isPackageEvent(int vuid, Intent intent, String packageName) {
        boolean matched = true;
        String action = intent.getAction();
        if(!TextUtils.isEmpty(action)) {
            if(!TextUtils.equals("android.intent.action.PACKAGE_FULLY_REMOVED", action) && !TextUtils.equals("android.intent.action.PACKAGE_REMOVED", action) && !TextUtils.equals("android.intent.action.PACKAGE_ADDED", action) && !TextUtils.equals("android.intent.action.PACKAGE_REPLACED", action) && !TextUtils.equals("android.intent.action.PACKAGE_RESTARTED", action)) {
                if((TextUtils.equals("android.intent.action.PACKAGE_CHANGED", action) || TextUtils.equals("android.intent.action.PACKAGE_DATA_CLEARED", action)) && intent.getData() != null) {
                    String ssp = intent.getData().getSchemeSpecificPart();
                    if(ssp != null && this.packageManager.isPackageSandboxed(vuid, ssp)) {
                        return matched;
                    }
                }
            } else if(intent.getData() != null) {
                String ssp = intent.getData().getSchemeSpecificPart();
                if(TextUtils.equals(ssp, packageName)) {
                    return matched;
                }

                Bundle extras = intent.getExtras();
                if(this.packageManager.isPackageSandboxed(vuid, ssp) && extras != null && extras.containsKey("android.intent.extra.UID")) {
                    intent.putExtra("android.intent.extra.UID", android.os.Process.myUid());
                }
            }
        }

        return false;
    }

    /**
     * For a sandboxed package, starts or reuses the process and wraps the intent with its vpid and
     * the client's checkPermissionFor answer. Returns false when resolution fails or wrapping
     * yields null, otherwise the host's bindService result.
     */
    public boolean bindServiceInternal(int vuid, ServiceInfo info, Intent service, ServiceConnection conn, int flags) {
        if(info == null) {
            ResolveInfo rServiceIntent = this.packageManager.resolveService(vuid, service, 0);
            if(rServiceIntent != null) {
                info = rServiceIntent.serviceInfo;
            }

            if(info == null) {
                return false;
            }
        }

        if(this.packageManager.isPackageSandboxed(vuid, info.packageName)) {
            int vpid = this.queryPermission(vuid, info.packageName, info.processName, true, SandboxIntents.describeService(info, service));
            // Comes after queryPermission so the process exists when its client is asked.
            int callbackVpid = this.checkPermissionFor(vuid, info.packageName, info.processName, info.name);
            service = SandboxIntents.wrapServiceIntent(vuid, vpid, service, info, callbackVpid);
        }

        return service == null?false:this.context.bindService(service, conn, flags);
    }

    public boolean isPackageAllowed(int vuid, String packageName) {
        return !this.packageManager.isPackageBlocked(vuid, packageName);
    }

    /**
     * Asks the process hosting the component's package and process name; false when there is none
     * or the call fails.
     */
    @Override
    public boolean checkComponentEnabled(int vuid, String processName, ComponentName cn, int serial) {
        ProcessRecord record;
        synchronized(this.processMap) {
            record = this.findProcess(vuid, cn.getPackageName(), processName);
        }
        if(record != null) {
            try {
                return record.client.isComponentRunning(cn, serial);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * True only after onActivityCreated for that process; false for a null package or a user with
     * no processes.
     */
    public boolean isProcessStarted(int uid, String pkg, String processName) {
        synchronized(this.processMap) {
            ProcessRecord record;
            Map<ProcessKey, ProcessRecord> pMap = this.processMap.get(uid);
            if (pMap != null && pkg != null) {
                record = pMap.get(makeProcessKey(uid, pkg, processName));
                if (record != null) {
                    return record.started;
                } else {
                    return false;
                }
            } else
                return false;
        }
    }

    /**
     * Like redirectActivity, for several intents at once; null for an unregistered caller.
     */
    @Override
    public Intent[] redirectActivities(int vuid, AltClient client, IBinder p, Intent[] intents, ActivityInfo[] activityInfos, Bundle options) {
        ProcessRecord caller;
        synchronized(this.processMap) {
            caller = this.findProcessByClient(vuid, client);
        }
        return caller != null?this.activityStarter.startActivities2(vuid, caller, p, intents, activityInfos, options):null;
    }

    @Override
    public int getUidForPackage(String packageName) {
        return serviceForwarder != null?serviceForwarder.getPackageState(packageName):0;
    }

    /**
     * Starts from the real running list and rewrites it. This process and the core package's
     * process are dropped. Host-uid processes stay only if they are this user's visible sandboxed
     * processes, shown with their sandboxed name and package list. Processes of other uids pass
     * through unchanged.
     */
    @Override
    public AltParceledListSlice getProcesses(int uid) {
        SparseArray processes = new SparseArray();
        synchronized(this.processMap) {
            Map<ProcessKey, ProcessRecord> records = this.processMap.get(uid);
            if(records != null) {
                for (ProcessRecord record : records.values()) {
                    if(!this.packageManager.isHiddenPackage(record.initPackage)) {
                        processes.put(record.pid, record);
                    }
                }
            }
        }

        List processList = this.activityManager.getRunningAppProcesses();

        for(int i = 0; i < processList.size(); ++i) {
            ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo)processList.get(i);
            if(process.pid == android.os.Process.myPid()) {
                // i-- keeps the index on the element that shifts into the removed position.
                processList.remove(i--);
            } else if(AltClientProcess.getCorePackage().equals(process.processName)) {
                processList.remove(i--);
            } else if(process.uid == android.os.Process.myUid()) {
                ProcessRecord record = (ProcessRecord)processes.get(process.pid);
                if(record == null) {
                    processList.remove(i--);
                    continue;
                }

                process.importanceReasonCode = 0;
                process.importanceReasonComponent = null;
                process.importanceReasonPid = 0;
                process.processName = record.processName;
                process.pkgList = record.packages.toArray(new String[0]);
            }
        }

        return new AltParceledListSlice(processList);
    }

    /**
     * Removes the host's own wrapper services, recognized when their class name parses to a vuid,
     * then adds each visible process's own service list. The records are copied under the lock so
     * the remote calls run without it.
     */
    @Override
    public AltParceledListSlice getServices(int uid, int size) {
        List services = this.activityManager.getRunningServices(size);

        Map map;
        for(int i = 0; i < services.size(); ++i) {
            ActivityManager.RunningServiceInfo info = (ActivityManager.RunningServiceInfo)services.get(i);
            if(info.uid == android.os.Process.myUid() && SandboxIntents.parseServiceVuid(info.service.getClassName()) >= 0) {
                services.remove(i--);
            }
        }

        synchronized(this.processMap) {
            Map<ProcessKey, ProcessRecord> records = this.processMap.get(uid);
            map = records != null?new HashMap(records):new HashMap();
        }

        Collection records = map.values();
        Iterator iterator = records.iterator();

        while(iterator.hasNext()) {
            ProcessRecord record = (ProcessRecord)iterator.next();
            if(!this.packageManager.isHiddenPackage(record.initPackage)) {
                try {
                    services.addAll(record.client.getClientList());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return new AltParceledListSlice(services);
    }

    @Override
    public void revokeUriPermission(int vuid, int callerUid, String modeFlags, String packageName) {
        this.settingsCache.putSetting(vuid, callerUid, modeFlags, packageName);
    }

    public void startActivityWithoutOptions(int vuid, Intent intent) {
        this.startActivityAsUser(this.context, vuid, null, null, null, intent, null, -1);
    }

    @Override
    public void unbindService(int vuid, AltClient client, ComponentName cn) {
        serviceForwarder.removeComponent(cn);
    }

    /**
     * Calls attachClient with the caller and token on every client of the user, then forgets the
     * token on the caller's process and in every slot lock, freeing a slot whose last connection
     * this was.
     */
    @Override
    public void removeServiceConnection(int uid, AltClient client, IBinder token) {
        synchronized(this.processMap) {
            Map<ProcessKey, ProcessRecord> processes = this.processMap.get(uid);
            if(processes != null) {
                for (ProcessRecord thisProcess : processes.values()) {
                    if(thisProcess.client != null) {
                        try {
                            thisProcess.client.attachClient(client, token);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            ProcessRecord record = this.findProcessByClient(uid, client);
            if(record != null) {
                record.binders.remove(token);
            }

            this.removeLockBinder(token);
        }
    }

    // Restarts the user's processes when a process of the package has a dead client binder.
    public void checkDeadProcess(int vuid, String initPackage) {
        boolean dead = false;
        synchronized(this.processMap) {
            Map<ProcessKey, ProcessRecord> processes = this.processMap.get(vuid);
            if(processes != null) {
                for (Map.Entry<ProcessKey, ProcessRecord> entry : processes.entrySet()) {
                    ProcessRecord value = entry.getValue();
                    // pingBinder false means the client's process is gone; one such process is
                    // enough.
                    if(TextUtils.equals(initPackage, value.initPackage) && value.client != null && !value.client.asBinder().pingBinder()) {
                        dead = true;
                        break;
                    }
                }
            }
        }

        // A dead process leads to a forced stop of the whole user, not only the package, followed
        // by an orphan sweep.
        if(dead) {
            this.onUserRemoved(vuid);
            NativeUtils.nativeKillOrphans(true);
        }
    }

    @Override
    public void setProcessState(int vuid, String packageName, String name, int value) {
        this.callbackRegistry.notifyListeners(vuid, packageName, name, value);
    }

    @Override
    public void onActivityDestroyed(IBinder token) {
        this.activityStarter.removeRecord(token, false);
    }

    /**
     * Force-stops the package and tells listeners it stopped, even when forceStopPackage returned
     * -3.
     */
    @Override
    public int getUidByPackage(int vuid, String packageName) {
        int result = this.forceStopPackage(vuid, packageName);
        this.notifyPackageChanged(vuid, packageName, false);
        return result;
    }

    public AltPackageManager getPackageManager() {
        return this.packageManager;
    }

    /**
     * Registered tokens answer with their stored creator. Otherwise the binder is read as a
     * PendingIntent: from JB MR2 on its intent is fetched by reflection, and a creator encoded in
     * the selector wins over the target package. Returns null when fromBinder yields nothing.
     */
    @Override
    public String getCallingPackage(IBinder p) {
        PendingIntentData data = this.telephonyHook.getPendingIntentData(p);
        if(data != null) {
            return data.creator;
        } else {
            PendingIntent pi = PendingIntentData.fromBinder(p);
            if(pi != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Intent originIntent = PendingIntentJBMR2.getIntent.invoke(pi, new Object[0]);
                    if(originIntent != null) {
                        String creator = SandboxIntents.getCreatorFromSelector(originIntent);
                        if(creator != null) {
                            return creator;
                        }
                    }
                }

                return pi.getTargetPackage();
            } else {
                return null;
            }
        }
    }

    public void startServiceForUser(int id, Intent intent) {
        this.startServiceAsUser(id, null, intent);
    }

    public void notifyAppStopped(String initPackage) {
        if(!TextUtils.isEmpty(initPackage) && serviceForwarder != null) {
            serviceForwarder.stopPackage(initPackage);
        }

    }

    /**
     * Compares the argument with each record's pid and returns a copy of that process's packages;
     * null when none matches.
     */
    @Override
    public String[] getPackagesForUid(int uid) {
        synchronized(this.processMap) {
            for(int i = 0; i < this.processesByVpid.size(); ++i) {
                ProcessRecord record = this.processesByVpid.valueAt(i);
                if(record != null && record.pid == uid) {
                    return record.packages.toArray(new String[0]);
                }
            }

            return null;
        }
    }

    /**
     * Same lookup order as getCallingPackage, giving the stored type or the target type read from
     * the intent, and -1 when neither source has one.
     */
    @Override
    public int getActivityPid(IBinder token) {
        PendingIntentData data = this.telephonyHook.getPendingIntentData(token);
        if(data != null) {
            return data.type;
        } else {
            PendingIntent pi = PendingIntentData.fromBinder(token);
            if(pi != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Intent originIntent = PendingIntentJBMR2.getIntent.invoke(pi, new Object[0]);
                if(originIntent != null) {
                    return SandboxIntents.getTargetType(originIntent);
                }
            }

            return -1;
        }
    }

    public AltAccountManager getAccountManager() {
        return this.accountManager;
    }

    @Override
    public void killApplication(int uid) {
        this.context.startService(new Intent(this.context, ServiceNotificationRemover.class));
    }

    @Override
    public void cancelNotification(int uid, String pkg) {
        this.notificationService.cancelPackage(uid, pkg, false);
    }

    public void notifyAppRemoved(String initPackage) {
        if(serviceForwarder != null) {
            serviceForwarder.removePackage(initPackage);
        }

    }

    /**
     * Wraps a broadcast for one user and sends it from the host. With a component, the package
     * must be sandboxed and, when there is no selector, the intent is pinned to it before
     * wrapReceiver. With only a package, that package must be sandboxed. With neither, some
     * registered filter must match (isIntentAllowed). In the last two cases a protected action is
     * renamed through protectAction. Returns false only when these checks fail.
     */
    public boolean sendIntentBroadcast(int vUid, Intent intent) {
        ComponentName intentComponent = intent.getComponent();
        String intentPackage = intent.getPackage();
        Intent wrappedIntent;
        if(intentComponent != null) {
            if(!this.packageManager.isPackageSandboxed(vUid, intentComponent.getPackageName())) {
                return false;
            }

            if(intent.getSelector() == null) {
                // Changes the caller's intent in place.
                intent.setPackage(intentComponent.getPackageName());
            }

            wrappedIntent = SandboxIntents.wrapReceiver(vUid, intentComponent, intent);
        } else if(intentPackage != null) {
            if(!this.packageManager.isPackageSandboxed(vUid, intentPackage)) {
                return false;
            }

            wrappedIntent = SandboxIntents.wrapForCreator(vUid, intentPackage, intent);
            if(this.packageManager.isProtectedAction(wrappedIntent.getAction())) {
                wrappedIntent.setAction(SandboxIntents.protectAction(wrappedIntent.getAction()));
            }
        } else {
            if(!this.isIntentAllowed(vUid, intent)) {
                return false;
            }

            wrappedIntent = SandboxIntents.wrapForCreator(vUid, intentPackage, intent);
            if(this.packageManager.isProtectedAction(wrappedIntent.getAction())) {
                wrappedIntent.setAction(SandboxIntents.protectAction(wrappedIntent.getAction()));
            }
        }

        if(wrappedIntent != null) {
            try {
                this.context.sendBroadcast(wrappedIntent);
                return true;
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Request code 0 and no flags, so repeated calls return the same PendingIntent for the host's
     * remover service.
     */
    @Override
    public PendingIntent getPendingIntent(int uid) {
        return PendingIntent.getService(this.context, 0, this.buildRemoverIntent(uid), 0);
    }

    public CallbackRegistry getCallbackRegistry() {
        return this.callbackRegistry;
    }

    @Override
    public void clearPackageData(int uid, String packageCreator) {
        this.jobManager.cancelJobsOfPackage(uid, packageCreator);
    }

    @Override
    public void removeActivityToken(IBinder pi) {
        this.telephonyHook.removeToken(pi);
    }

    /**
     * A job whose package is no longer sandboxed for its user is cancelled along with all that
     * package's jobs and reported as not found.
     */
    public Pair<AltJobManager.JobId, AltJobManager.JobConfig> findJob(int jobId) {
        Pair p = this.jobManager.findJobByRealId(jobId);
        if(p != null && !this.packageManager.isPackageSandboxed(((AltJobManager.JobId)p.first).vuid, ((AltJobManager.JobId)p.first).packageName)) {
            this.jobManager.cancelJobsOfPackage(((AltJobManager.JobId)p.first).vuid, ((AltJobManager.JobId)p.first).packageName);
            p = null;
        }

        return p;
    }

    public NotificationService getNotificationService() {
        return this.notificationService;
    }

    @Override
    public List<JobInfo> getPendingJobs(int uid, String packageCreator) {
        return this.jobManager.getPendingJobs(uid, packageCreator);
    }

    /**
     * Locked wrapper around findProcessByPid, which expects its caller to hold the processMap
     * lock.
     */
    public ProcessRecord getProcessByPid(int pid) {
        synchronized(this.processMap) {
            return this.findProcessByPid(pid);
        }
    }

    public AltAppWatcher getAppWatcher() {
        return this.appWatcher;
    }

    public void launchPackage(int vuid, String packageName) {
        this.startLaunchIntent(vuid, packageName, null);
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Linear scan over occupied slots, matching the real pid.
     */
    ProcessRecord findProcessByPid(int pid) {
        for(int i = 0; i < this.processesByVpid.size(); ++i) {
            ProcessRecord record = this.processesByVpid.valueAt(i);
            if(record != null && record.pid == pid) {
                return record;
            }
        }

        return null;
    }

    /**
     * Start failures are printed and ignored.
     */
    public void startMockService(int vuid, String packageName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, "com.mock.MockService"));
        try {
            this.startServiceForUser(vuid, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each set under the processMap lock, the lock held wherever pendingPackages changes,
     * so callers can iterate the copy freely.
     */
    public SparseArray<Set<String>> snapshotPendingPackages() {
        SparseArray<Set<String>> copy = new SparseArray<>();
        synchronized(this.processMap) {
            for(int i = 0; i < this.pendingPackages.size(); ++i) {
                int userId = this.pendingPackages.keyAt(i);
                Set<String> set = this.pendingPackages.valueAt(i);
                if(set != null) {
                    copy.put(userId, new HashSet<>(set));
                }
            }

            return copy;
        }
    }

    // Re-registers the static receivers of a package; vuid -1 means every user that has it.
    public void refreshReceivers(int vuid, String packageName) {
        // Only packages already registered are refreshed, so a refresh never registers a package
        // for the first time; unregistering first drops old proxies before new filters go in.
        if(vuid == -1) {
            List<Integer> users = this.packageManager.getUsersForPackage(packageName);
            synchronized(this.receiverRegistrations) {
                for (Integer user : users) {
                    int userId = user;
                    if(this.isReceiverRegistered(userId, packageName)) {
                        this.unregisterReceivers(userId, packageName);
                        this.registerReceivers(userId, packageName);
                    }
                }
            }
        } else {
            synchronized(this.receiverRegistrations) {
                if(this.isReceiverRegistered(vuid, packageName)) {
                    this.unregisterReceivers(vuid, packageName);
                    this.registerReceivers(vuid, packageName);
                }
            }
        }
    }

    // Whether the given pid hosts the activity at the top of the current task.
    public boolean isCallerSandboxed(int pid) {
        // getRunningTasks(1) gives at most the top task; parseActivityVpid reads a slot from its
        // top activity's class name, negative when there is none.
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if(runningTasks.size() >= 1) {
            ActivityManager.RunningTaskInfo info = runningTasks.get(0);
            if(info != null && info.topActivity != null) {
                int vpid = SandboxIntents.parseActivityVpid(info.topActivity.getClassName());
                if(vpid >= 0) {
                    synchronized(this.processMap) {
                        ProcessRecord record = this.processesByVpid.get(vpid);
                        if(record != null && record.pid == pid) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reports the forwarder's process count, or 0 without a forwarder.
     */
    @Override
    public int getVersion() {
        return serviceForwarder != null?serviceForwarder.getProcessCount():0;
    }

    public boolean isUserBooted(int vuid) {
        return this.bootSender.isUserReady(vuid);
    }

    public String getForwarderInfo() {
        return serviceForwarder != null?serviceForwarder.getProcessName():"";
    }

    @Override
    public void stopKeepAlive(int id) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.keepAliveService != null) {
            this.keepAliveService.releaseProvider(id);
        }

    }

    /**
     * Returns the user's top component only while at least one of its processes is foreground by
     * oom_score_adj; the /proc reads happen while holding the processMap lock.
     */
    @Override
    public ComponentName getTopActivity(int vuid) {
        boolean foreground = false;
        synchronized(this.processMap) {
            Map<ProcessKey, ProcessRecord> processes = this.processMap.get(vuid);
            if(processes != null && processes.values() != null) {
                for (ProcessRecord record : processes.values()) {
                    if(this.isProcessForeground(record.pid)) {
                        foreground = true;
                        break;
                    }
                }
            }
        }

        return foreground?this.activityStarter.getTopComponent(vuid):null;
    }

    /**
     * A task's last activity is gone; the delegate hears of the component that ended it.
     */
    public void onTaskRemoved(ComponentName component) {
        if(serviceForwarder != null) {
            serviceForwarder.updateComponent(component);
        }
    }

    /**
     * The host's own ANDROID_ID, so every user sees the same value.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Registers the static receivers of every sandboxed package not registered yet, so the boot
     * broadcasts reach them.
     */
    public void prepareBoot() {
        SparseArray<List<String>> userPackages = this.packageManager.getUserPackageNames();
        synchronized(this.receiverRegistrations) {
            for(int i = 0; i < userPackages.size(); ++i) {
                int userId = userPackages.keyAt(i);
                for (String pkg : userPackages.valueAt(i)) {
                    // Hidden packages are marked registered without proxies, as in
                    // registerReceivers.
                    if(!this.isReceiverRegistered(userId, pkg)) {
                        this.registerReceivers(userId, pkg);
                    }
                }
            }
        }
    }

    /**
     * Only activityStarter's state goes into the dump.
     */
    public String dumpState() {
        StringBuffer buffer = new StringBuffer();
        this.activityStarter.dump(buffer);
        return buffer.toString();
    }

    /**
     * Key for processMap: a process name plus the host package, or the package itself, from
     * makeProcessKey. Both fields must be non-null, since equals and hashCode call methods on
     * them.
     */
    private static class ProcessKey {
        public String processName;
        public String packageName;

        public ProcessKey(String processName, String packageName) {
            this.processName = processName;
            this.packageName = packageName;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(o != null && this.getClass() == o.getClass()) {
                AltActivityManager.ProcessKey that = (AltActivityManager.ProcessKey)o;
                return !this.processName.equals(that.processName)?false:this.packageName.equals(that.packageName);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Combines both fields with the usual 31 multiplier, agreeing with equals.
            int result = this.processName.hashCode();
            result = 31 * result + this.packageName.hashCode();
            return result;
        }
    }

    /**
     * Runs on BroadcastThread. Posted Runnables such as the boot broadcast bypass handleMessage;
     * every other message is treated as a broadcast timeout keyed by its obj.
     */
    private class BroadcastTimeoutHandler extends Handler {
        public BroadcastTimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PendingBroadcast pending;
            synchronized(AltActivityManager.this.pendingBroadcasts) {
                pending = AltActivityManager.this.pendingBroadcasts.remove(msg.obj);
            }

            // The timeout removes the entry and finishes the result, so a later finishReceiver
            // finds nothing left to finish.
            if(pending != null) {
                MyLog.w("Broadcast %s for vuid %d %s is about to timeout, cancel it now", new Object[]{pending.intent, Integer.valueOf(pending.vuid), pending.processName});
                pending.result.toPendingResult().finish();
            }

        }
    }

    /**
     * Keeps what is needed to finish a delivery later and to match it to a dying process by name
     * and user.
     */
    private static class PendingBroadcast {
        public int vuid;
        public String processName;
        public Intent intent;
        public PendingResultInfo result;

        public PendingBroadcast(int vuid, String processName, Intent intent, PendingResultInfo result) {
            this.vuid = vuid;
            this.processName = processName;
            this.intent = intent;
            this.result = result;
        }
    }

    /**
     * One host receiver standing in for one static receiver of a sandboxed package; it filters
     * deliveries to its user and component and forwards them to the package's process.
     */
    private class ReceiverProxy extends BroadcastReceiver {
        private int uid;
        private AltReceiverInfoCache info;

        private ReceiverProxy(int uid, AltReceiverInfoCache info) {
            this.uid = uid;
            this.info = info;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips broadcasts meant for registered receivers only, and the first delivery of a
            // sticky broadcast at registration.
            if((intent.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) == 0 && !this.isInitialStickyBroadcast()) {
                Intent redirectedIntent = intent;
                SandboxIntents.ReceiverIntent receiverIntent = SandboxIntents.decodeReceiverIntent(intent);
                // A wrapped intent must name this proxy's user, and any creator or component it
                // carries must match this receiver; its inner intent is then delivered. Unwrapped
                // intents pass as they are.
                if(receiverIntent != null) {
                    if(receiverIntent.uid != this.uid) {
                        return;
                    }

                    if(receiverIntent.creator != null && !receiverIntent.creator.equals(this.info.componentName.getPackageName())) {
                        return;
                    }

                    if(receiverIntent.component != null && !receiverIntent.component.equals(this.info.componentName)) {
                        return;
                    }

                    redirectedIntent = receiverIntent.intent;
                }

                // Actions that SandboxBlockRules allows globally go no further here; all others,
                // and intents without an action, are forwarded unless the package is blocked and
                // not restricted.
                if(redirectedIntent.getAction() == null || !SandboxBlockRules.isGlobalAllowed(redirectedIntent.getAction())) {
                    String initPackage = this.info.componentName.getPackageName();
                    if(!AltActivityManager.this.isPackageAllowed(this.uid, initPackage) && !PackageSets.isRestrictedPackage(initPackage)) {
                        return;
                    }

                    // goAsync keeps the broadcast open after onReceive returns; dispatchBroadcast
                    // takes over finishing it, and a false return means it is finished here at
                    // once.
                    PendingResult result = this.goAsync();
                    PendingResultInfo info = new PendingResultInfo(result);
                    if(!AltActivityManager.this.dispatchBroadcast(this.uid, this.info.componentName, this.info.processName, info, redirectedIntent)) {
                        result.finish();
                    }
                }

            }
        }
    }

    /**
     * Each client's cookie is its ProcessRecord, so a binder death cleans up exactly that record.
     */
    private class ClientCallbackList extends RemoteCallbackList {
        public void cleanupProcess(AltClient client, Object cookie) {
            AltActivityManager.this.cleanupProcess((AltActivityManager.ProcessRecord)cookie);
        }

        @Override
        public void onCallbackDied(IInterface client, Object cookie) {
            this.cleanupProcess((AltClient)client, cookie);
        }
    }

    /**
     * State of one sandboxed process. pid is the real pid, 0 until attach, and vpid its slot.
     * packages holds initPackage and any package that joined through the shared key; binders holds
     * connection tokens it opened; receiverFilters its dynamic receivers by token. marked is set
     * once it is being stopped or cleaned up, started after its first activity is created.
     */
    public static class ProcessRecord {
        public int pid;
        public int vuid;
        public int vpid;
        public String initPackage;
        public String processName;
        public long lastActiveTime = 0L;
        public boolean marked = false;
        public boolean started = false;
        public AltClient client;
        public Set<String> packages;
        public Set<IBinder> binders;
        public Map<IBinder, IntentFilter> receiverFilters;

        public ProcessRecord(int pid, int vuid, int vpid) {
            this.pid = pid;
            this.vuid = vuid;
            this.vpid = vpid;
            this.client = null;
            this.packages = new HashSet();
            this.initPackage = null;
            this.processName = null;
            this.receiverFilters = new HashMap();
            this.binders = new HashSet();
        }

        @Override
        public String toString() {
            return "AltProcessRecord{vuid=" + this.vuid + ", pid=" + this.pid + ", vpid=" + this.vpid + ", initPackage=\'" + this.initPackage + '\'' + ", processName=\'" + this.processName + '\'' + ", marked=" + this.marked + '}';
        }
    }

    /**
     * Reserves a slot for one user and process name while any binder in binders stays connected to
     * it; findFreeVpid and attachProcess both honour it.
     */
    private static class ProcessLock {
        public int vpid;
        public int vuid;
        public String processName;
        public Set<IBinder> binders;

        public ProcessLock(AltActivityManager.ProcessRecord record) {
            this.vpid = record.vpid;
            this.vuid = record.vuid;
            this.processName = record.processName;
            this.binders = new HashSet();
        }
    }

    /**
     * Joins the binder thread pool through a reflective BinderInternal call; a failure is only
     * logged.
     */
    private static class BinderThread extends Thread {
        public BinderThread(int index) {
            super("AltBinder_" + index);
        }

        @Override
        public void run() {
            try {
                BinderInternal.joinThreadPool.invoke(new Object[0]);
            } catch (Throwable e) {
                MyLog.w("Unable to start binder thread: %s", new Object[]{Thread.currentThread().getName()});
            }

        }
    }

    /**
     * Runs on the main looper; what 1 triggers the idle check and other codes are ignored.
     */
    private class MaintenanceHandler extends Handler {
        public MaintenanceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case 1:
                AltActivityManager.this.checkIdleProcesses();
                break;
            default:
                break;
            }
        }
    }
}
