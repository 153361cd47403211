/*
 * Replays start-up broadcasts to sandboxed users. startUser decides under the object's lock, from
 * readyUsers and the set-up state kept by AltPackageManager, whether a user needs SIM broadcasts
 * (first set-up) or boot broadcasts (first start of a user already set up). It then posts a
 * UserStartTask to the main-thread handler, so the sending happens after the lock is released.
 * Each broadcast is an explicit copy of a base intent, addressed to one resolved receiver in
 * PackageSets.allGooglePackages and delivered through AltActivityManager. init must run before
 * startUser, because startUser reads userStateManager.
 */
package com.melvabex.sandbox.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import com.ixtatec.assistant.PackageSets;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BootBroadcastSender {

    /**
     * Read only through isWhitelisted, which also requires a 64-bit host.
     */
    private static final Set<String> whitelist = new HashSet<>();
    static {
        whitelist.add("com.google.android.gms.persistent");
        whitelist.add("com.google.process.gapps");
    }

    private AltActivityManager service;
    private Handler handler;
    private AltPackageManager userStateManager;
    /**
     * Per-user start state: an absent key means startUser has not marked the user since
     * construction, true means started, and false means markStopped was called.
     */
    private SparseBooleanArray readyUsers;

    private class UserStartTask implements Runnable {

        private int userId;
        private boolean sendSim;
        private boolean sendBoot;

        public UserStartTask(int userId, boolean sendSim, boolean sendBoot) {
            this.userId = userId;
            this.sendSim = sendSim;
            this.sendBoot = sendBoot;
        }
        
        @Override
        public void run() {
            // startUser sets at most one of the two flags, so a task takes either the boot path
            // (broadcasts, then stopKeepAlive) or the SIM path.
            if (sendBoot) {
                sendBootBroadcasts(userId);
            }
            if (sendSim) {
                sendSimBroadcasts(userId);
            }
            if (sendBoot) {
                stopUserServices(userId);
            }
        }
    }

    public BootBroadcastSender(AltActivityManager service) {
        this.service = service;
        this.readyUsers = new SparseBooleanArray();
        // Tasks posted to this handler run on the main thread, after startUser has released its
        // lock.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adds an explicit copy of the intent for every matching receiver that belongs to
     * one of the listed packages.
     */
    private void collectReceivers(int userId, List<Intent> intents, Intent baseIntent) {
        // Intents are appended in resolution order, so several calls build one list that is later
        // sent in call order.
        PackageManager pm = service.getContext().getPackageManager();
        for (ResolveInfo ri : pm.queryBroadcastReceivers(baseIntent, 0)) {
            if (!PackageSets.allGooglePackages.contains(ri.activityInfo.packageName)) {
                continue;
            }
            // The copy keeps the base intent's action and extras, and the explicit component
            // limits delivery to that one receiver.
            Intent execIntent = new Intent(baseIntent);
            execIntent.setComponent(
                new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            intents.add(execIntent);
        }
    }

    public static boolean isWhitelisted(String packageName) {
        return SandboxConstants.IS_64_BIT_HOST && whitelist.contains(packageName);
    }
    
    private void sendBootBroadcasts(final int userId) {
        // prepareBoot runs before any receiver is queried or sent to.
        service.prepareBoot();
        
        List<Intent> execIntents = new ArrayList<>();
        collectReceivers(userId, execIntents, new Intent(Intent.ACTION_BOOT_COMPLETED));

        collectReceivers(userId, execIntents, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        collectReceivers(userId, execIntents, new Intent(LocationManager.MODE_CHANGED_ACTION));

        for (int i = 0; i < execIntents.size(); i++) {
            service.sendIntentBroadcast(userId, execIntents.get(i));
        }
    }

    private void stopUserServices(int userId) {
        service.stopKeepAlive(userId);
    }
    
    private void sendSimBroadcasts(int userId) {
        List<Intent> execIntents = new ArrayList<>();
        // Registering a null receiver returns the current sticky SIM-state intent with its extras,
        // or null if none has been broadcast; on null no SIM broadcast goes out.
        Intent querySt = service.getContext().registerReceiver(null,
                new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
        if (querySt != null) {
            collectReceivers(userId, execIntents, querySt);
        }
        for (int i = 0; i < execIntents.size(); i++) {
            service.sendIntentBroadcast(userId, execIntents.get(i));
        }
    }
    
    //-------------------------------------------------------------------------
    
    public void init() {
        this.userStateManager = service.getPackageManager();
    }
    
    public void markStopped(int userId) {
        synchronized (this) {
            readyUsers.put(userId, false);
        }
    }
    
    public void startUser(int userId, String oldTz) {

        // Mark this user as started and decide which broadcasts to send.
        
        boolean justStarted = false;
        boolean sendBootBroc = false;
        boolean sendSimBroc = false;
        
        synchronized (this) {
            // readyUsers.get returns false for an absent key, so both a new user and a stopped one
            // enter this branch.
            justStarted = readyUsers.get(userId);
            if (!justStarted) {
                if (!userStateManager.isUserSetUp(userId)) {
                    sendSimBroc = true;
                    // The key is stored below, so a user set up here gets no boot broadcasts from
                    // this instance on a later start.
                    userStateManager.setUpUser(userId);
                } else {
                    
                    // Boot broadcasts only go out the first time this user is marked.
                    sendBootBroc = readyUsers.indexOfKey(userId) < 0;
                    
                }

                readyUsers.put(userId, true);
            }
        }

        // A user already marked true posts nothing.
        if (sendSimBroc || sendBootBroc) {
            handler.post(new UserStartTask(userId, sendSimBroc, sendBootBroc));
        }
    }
    
    public boolean isUserReady(int userId) {
        synchronized (this) {
            // An absent key reads as false.
            return readyUsers.get(userId);
        }
    }
}
