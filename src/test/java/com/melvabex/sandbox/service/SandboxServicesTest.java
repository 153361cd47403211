package com.melvabex.sandbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;

import com.android.vending.billing.IInAppBillingService;
import com.ixtatec.assistant.CrashReporter;
import com.melvabex.sandbox.download.AltDownloadManager;
import com.melvabex.sandbox.download.AltDownloadRequest;
import com.melvabex.sandbox.sync.account.IAltAccountManager;
import com.melvabex.sandbox.utilities.SandboxConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The services a sandboxed game uses, each reached on the engine AltActivityManager sets up:
 * accounts, notifications, jobs, downloads, crash logs and billing (sign-in: SandboxGameCallsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxServicesTest {
    private static final String GAME = "com.mojang.minecraftpe";

    private Application app;
    private AltActivityManager engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = AltActivityManager.getInstance(app);
    }

    @Test
    public void accountAddedAndReadBack() throws Exception {
        IAltAccountManager accounts = IAltAccountManager.Stub.asInterface(engine.getAccountManager().asBinder());
        Account account = new Account("player", "com.mojang");
        Bundle extras = new Bundle();
        extras.putString("level", "7");
        assertTrue(accounts.addAccountExplicitly(0, account, "secret", extras));
        assertEquals(account, accounts.getAccountsByType(0, "com.mojang")[0]);
        assertEquals("secret", accounts.getPassword(0, account));
        assertEquals("7", accounts.getUserData(0, account, "level"));
        assertTrue(accounts.hasAccountType(0, "com.mojang"));
    }

    @Test
    public void notificationShownUnderTheBox() {
        Notification notification = new Notification.Builder(app, "game").setContentTitle("Game").build();
        engine.getNotificationService().postRecord(0, GAME, 5, null, notification, null, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void jobScheduledThroughTheProxyIsTheGames() {
        int realId = engine.setJobSchedule(0, GAME, 42, "com.mojang.SyncJob", new PersistableBundle());
        // the engine is made once per process: its scheduler is that of the Application it was made with
        JobScheduler scheduler = (JobScheduler) engine.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(realId, new ComponentName(app, SandboxConstants.JOB_PROXY_CLASS))
                .setMinimumLatency(60000).build());
        List<JobInfo> pending = engine.getPendingJobs(0, GAME);
        assertEquals(1, pending.size());
        assertEquals(42, pending.get(0).getId());
        assertEquals("com.mojang.SyncJob", pending.get(0).getService().getClassName());
    }

    @Test
    public void downloadCompletionGoesToTheGamesReceiver() {
        AltDownloadManager downloads = AltDownloadManager.getInstance(engine);
        AltDownloadRequest request = new AltDownloadRequest();
        request.id = 9;
        request.packageName = GAME;
        request.notificationPkg = GAME;
        request.notificationClass = "com.mojang.DownloadReceiver";
        downloads.enqueue(0, request);
        List<AltDownloadRequest> queued = new ArrayList<>();
        downloads.queryRequests(0, 0, queued);
        assertEquals(9, queued.get(0).id);
        Intent done = new Intent("android.intent.action.DOWNLOAD_COMPLETE").putExtra("extra_download_id", 9L);
        Intent rewritten = downloads.interceptDownloadComplete(0, done, new ComponentName(GAME, "com.mojang.DownloadReceiver"));
        assertEquals("android.intent.action.DOWNLOAD_COMPLETED", rewritten.getAction());
    }

    @Test
    public void badgeCountsReadBackForTheirOwnUsers() {
        engine.getCallbackRegistry().notifyListeners(0, GAME, "badge", 3);
        engine.getCallbackRegistry().notifyListeners(10, "com.mojang.realms", "badge", 4);
        // the engine starts again and reads the counts that it saved
        AltAppWatcher restarted = new AltAppWatcher(engine);
        restarted.start();
        restarted.setUserId(10);
        assertEquals(7, restarted.getTotalBadgeCount());
    }

    @Test
    public void crashLogWritten() throws Exception {
        // The log goes to external storage, which Robolectric reports unmounted until told.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashReporter.getInstance(app).reportCrash(0, GAME, "java.lang.RuntimeException: boom\n", 0, true);
        File dir = CrashReporter.getLogFile(app, GAME);
        for (int i = 0; i < 50 && (dir.listFiles() == null || dir.listFiles().length == 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void billingAnsweredUnpaid() throws Exception {
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(ServiceRegistry.getInstance().getService("billing"));
        assertNotNull(billing);
        assertEquals(0, billing.isBillingSupported(3, GAME, "inapp"));
        assertEquals(0, billing.getPurchases(3, GAME, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        assertEquals(1, billing.getBuyIntent(3, GAME, "coins", "inapp", "").getInt("RESPONSE_CODE"));
    }
}
