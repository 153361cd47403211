package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.auth.IAuthManagerService;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.SandboxConstants;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Calls that the stand-in game, running in the sandbox, makes to hooked system services: each is
 * answered by the sandbox's own service, which hands on to the box what the device must see. The
 * sandbox's client stays up in the JVM once launched, so the calls share one launch and one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDevice.ShadowDdmHandleAppName.class,
        HostDevice.ShadowSdkSandboxActivityAuthority.class, HostDevice.ShadowHookedActivityThread.class,
        HostDevice.ShadowHookedServiceManager.class, HostDevice.ShadowHookedNotificationManager.class,
        HostDevice.ShadowHookedJobScheduler.class, HostDevice.ShadowHookedAccountManager.class,
        HostDevice.ShadowHookedActivityManager.class, HostDevice.ShadowHookedContextImpl.class,
        HostDevice.ShadowHookedContentResolver.class, HostDevice.ShadowHookedAlarmManager.class,
        HostDevice.ShadowHookedLocationManager.class})
public class SandboxGameCallsTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callsOfTheGameToHookedServicesReachTheSandbox() throws Exception {
        HostDevice.DeviceJobService.install();
        HostDevice.installContentService();
        HostDevice.DeviceAlarmService alarms = HostDevice.DeviceAlarmService.install();
        HostDevice.DeviceLocationService places = HostDevice.DeviceLocationService.install();
        HostDevice.installGame();
        Activity game = HostDevice.pressStart(AppStartTest.startLauncher());

        // a notification the game posts shows under the box, keyed by the sandbox
        ((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7,
                new Notification.Builder(game, "game").setContentTitle("Night falls")
                        .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        StatusBarNotification[] shown = ((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals(app.getPackageName(), shown[0].getPackageName());
        assertEquals("0|" + HostDevice.GAME + "|7|null", shown[0].getTag());

        // a job the game schedules is the sandbox's, run by the box through the job proxy
        ((JobScheduler) game.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(3,
                new ComponentName(game, "com.mojang.minecraftpe.SaveJob")).setOverrideDeadline(0).build());
        // (the device's list first: in one process the sandbox's answer is made from the same objects)
        List<JobInfo> deviceJobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs();
        assertEquals(1, deviceJobs.size());
        assertEquals(SandboxConstants.JOB_PROXY_CLASS, deviceJobs.get(0).getService().getClassName());
        List<JobInfo> sandboxJobs = AltActivityManager.getInstance(app).getPendingJobs(0, HostDevice.GAME);
        assertEquals(1, sandboxJobs.size());
        assertEquals("com.mojang.minecraftpe.SaveJob", sandboxJobs.get(0).getService().getClassName());
        assertEquals(3, sandboxJobs.get(0).getId());

        // an alarm the game sets reaches the device in the box's name
        ((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, 60000L,
                PendingIntent.getBroadcast(game, 0, new Intent("com.mojang.minecraftpe.DAWN"), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(Arrays.asList(app.getPackageName()), alarms.packages);

        // the game asks the device where it is in the box's name
        places.location = new Location("gps");
        places.location.setLatitude(48.85);
        assertEquals(48.85, ((LocationManager) game.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation("gps").getLatitude(), 0);
        assertEquals(Arrays.asList(app.getPackageName()), places.packages);

        // the game's accounts are the sandbox's for its user, beside the device's
        AltActivityManager.getInstance(app).getAccountManager().addAccountExplicitly(0,
                new Account("steve", "com.mojang"), "secret", null);
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner", "com.mojang"));
        assertEquals(Arrays.asList(new Account("steve", "com.mojang"), new Account("owner", "com.mojang")),
                Arrays.asList(AccountManager.get(game).getAccountsByType("com.mojang")));

        // the game's sync settings are kept by the sandbox's sync manager
        ContentResolver.setSyncAutomatically(new Account("steve", "com.mojang"), "com.mojang.worlds", true);
        assertTrue(SyncManager.getInstance().getSyncAutomatically(new Account("steve", "com.mojang"), "com.mojang.worlds"));

        // Play billing, bound by the game, is the sandbox's: nothing owned, no purchase starts
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(
                bind(game, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")));
        assertEquals(0, billing.getPurchases(3, HostDevice.GAME, "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        assertNull(billing.getBuyIntent(3, HostDevice.GAME, "mod_pack", "inapp", "").getParcelable("BUY_INTENT"));

        // Google sign-in, bound by the game, asks for the token in the box's name
        IAuthManagerService auth = IAuthManagerService.Stub.asInterface(
                bind(game, new Intent("com.google.android.auth.GetToken").setPackage("com.google.android.gms")));
        Bundle options = new Bundle();
        options.putString("androidPackageName", HostDevice.GAME);
        assertEquals("stand-in:steve@example.com:oauth2:profile:" + app.getPackageName(),
                auth.getToken("steve@example.com", "oauth2:profile", options).getString("authtoken"));

        // a crash of the game is logged for the box; the device would end the crashed process,
        // here the JVM must stay, so that one exit is refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the crashed game's process ends on a device only");
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("creeper blew up");
            });
            crashing.start();
            crashing.join();
        } finally {
            System.setSecurityManager(before);
        }
        File logs = CrashReporter.getLogFile(app, HostDevice.GAME);
        for (int i = 0; i < 50 && (logs.list() == null || logs.list().length == 0); i++) {
            Thread.sleep(100);
        }
        String log = new String(Files.readAllBytes(logs.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("IllegalStateException: creeper blew up"));
    }

    private static IBinder bind(Context context, Intent intent) {
        final IBinder[] bound = new IBinder[1];
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        return bound[0];
    }
}
