package com.ixtatec.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityTaskManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.auth.AuthManagerStandIn;
import com.google.android.auth.IAuthManagerService;
import com.melvabex.sandbox.download.AltDownloadManager;
import com.melvabex.sandbox.download.AltDownloadRequest;
import com.melvabex.sandbox.s.proxy.ChooserActivity;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.SandboxConstants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
        HostDevice.ShadowHookedJobScheduler.class, HostDevice.ShadowReportingJobService.class,
        HostDevice.ShadowHookedAccountManager.class,
        HostDevice.ShadowHookedActivityManager.class, HostDevice.ShadowHookedActivityManagerNative.class,
        HostDevice.ShadowHookedContextImpl.class,
        HostDevice.ShadowHookedContentResolver.class, HostDevice.ShadowHookedAlarmManager.class,
        HostDevice.ShadowHookedLocationManager.class, HostDevice.ShadowHookedDownloadManager.class,
        HostDevice.ShadowHookedActivityTaskManager.class, HostDevice.ShadowHookedInstrumentation.class,
        HostDevice.ShadowHookedPackageManager.class})
public class SandboxGameCallsTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callsOfTheGameToHookedServicesReachTheSandbox() throws Exception {
        HostDevice.DeviceActivityManager.install();
        HostDevice.DeviceActivityTaskManager.install();
        HostDevice.DeviceJobService.install();
        HostDevice.installContentService();
        HostDevice.DeviceAlarmService alarms = HostDevice.DeviceAlarmService.install();
        HostDevice.DeviceLocationService places = HostDevice.DeviceLocationService.install();
        List<String> tokensAsked = new ArrayList<>();
        HostDevice.installSignInService(new AuthManagerStandIn() {
            @Override
            public Bundle getToken(String accountName, String scope, Bundle options) {
                tokensAsked.add(accountName);
                return super.getToken(accountName, scope, options);
            }
        });
        HostDevice.installGame();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity game = HostDevice.pressStart(AppStartTest.startLauncher());
        // the time the game was in front is logged once the user leaves it
        HostDevice.leave(game);
        JSONObject time = TrackerEventsTest.awaitPosted(SERVER, "ACTION_MOD_GAME_TIME").getJSONObject("params");
        assertEquals(HostDevice.GAME, time.getString("packageName"));
        assertEquals(game.getComponentName().flattenToString(), time.getString("activityComponentName"));
        assertTrue(time.getLong("endTime") >= time.getLong("startTime"));

        // an Activity the game starts goes to the device as the sandbox's stub, which brings it up
        game.startActivity(new Intent(game, game.getClass()).putExtra("world", "flat"));
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(SandboxConstants.ACTIVITY_PROXY_CLASS, stub.getComponent().getClassName());
        assertEquals("flat", HostDevice.launch(stub).getIntent().getStringExtra("world"));
        // the game's recent tasks are the sandbox's, handed back in the device's list form
        // (asked as ActivityManager.getRecentTasks asks, which Robolectric answers itself)
        assertEquals(0, ActivityTaskManager.getService().getRecentTasks(5, 0, 0).getList().size());
        // a chooser it starts goes to the sandbox's own chooser
        game.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain"), "Share"));
        assertEquals(ChooserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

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
        // the device runs it, and the game's job saves the world
        HostDevice.DeviceJobService.run(deviceJobs.get(0));
        assertTrue(new File(game.getFilesDir(), "world.sav").exists());
        // a job that finished can run again while the box's job service is up
        assertTrue(new File(game.getFilesDir(), "world.sav").delete());
        HostDevice.DeviceJobService.run(deviceJobs.get(0));
        assertTrue(new File(game.getFilesDir(), "world.sav").exists());
        List<JobInfo> sandboxJobs = AltActivityManager.getInstance(app).getPendingJobs(0, HostDevice.GAME);
        assertEquals(1, sandboxJobs.size());
        assertEquals("com.mojang.minecraftpe.SaveJob", sandboxJobs.get(0).getService().getClassName());
        assertEquals(3, sandboxJobs.get(0).getId());
        // the world, shown to an app outside the sandbox, is handed on through the box's proxy, which reads
        // it from the game's provider
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, views);
        game.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.mojang.minecraftpe.worlds/world.sav")));
        Uri handed = shadowOf(app).getNextStartedActivity().getData();
        assertEquals(SandboxConstants.DEFAULT_SANDBOX_NAME + "_proxy", handed.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(handed)) {
            assertEquals(3, in.read());
        }

        // a download the game asks for is fetched from its server into its folder, in the box's name
        HostDevice.DeviceDownloadProvider downloads = HostDevice.DeviceProvider.install(
                HostDevice.DeviceDownloadProvider.class, "downloads");
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/skins/steve.png", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("skin".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        files.start();
        long download = ((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse("http://127.0.0.1:" + files.getAddress().getPort() + "/skins/steve.png"))
                        .setDestinationInExternalFilesDir(game, Environment.DIRECTORY_DOWNLOADS, "steve.png"));
        files.stop(0);
        assertEquals("skin", new String(Files.readAllBytes(new File(game.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "steve.png").toPath()), StandardCharsets.UTF_8));
        assertEquals(app.getPackageName(), downloads.rows.get(0).getAsString("notificationpackage"));
        List<AltDownloadRequest> requests = new ArrayList<>();
        AltDownloadManager.getInstance(null).queryRequests(0, 0, requests);
        assertEquals(download, requests.get(0).id);
        assertEquals(HostDevice.GAME, requests.get(0).packageName);

        // a launcher badge the game sets is the box's, not given to the launcher
        HostDevice.DeviceProvider launcher = HostDevice.DeviceProvider.install(HostDevice.DeviceProvider.class, "com.sec.badge");
        ContentValues badge = new ContentValues();
        badge.put("package", HostDevice.GAME);
        badge.put("class", "com.mojang.minecraftpe.MainActivity");
        badge.put("badgecount", 3);
        game.getContentResolver().insert(Uri.parse("content://com.sec.badge/apps"), badge);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent update = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", update.getAction());
        assertEquals(3, update.getIntExtra("badge_count", 0));
        assertEquals(app.getPackageName(), update.getStringExtra("badge_count_package_name"));
        assertTrue(launcher.rows.isEmpty());
        // and so is one that it broadcasts, which goes no further
        game.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 5)
                .putExtra("badge_count_package_name", HostDevice.GAME)
                .putExtra("badge_count_class_name", "com.mojang.minecraftpe.MainActivity"));
        broadcasts = shadowOf(app).getBroadcastIntents();
        update = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getPackageName(), update.getStringExtra("badge_count_package_name"));
        assertEquals(5, update.getIntExtra("badge_count", 0));
        // a broadcast that the game guards with a permission and that no one in the box takes goes out
        // with its guard
        game.sendBroadcast(new Intent("com.mojang.minecraftpe.SCORE"), "com.mojang.minecraftpe.permission.SCORE");
        assertEquals("com.mojang.minecraftpe.SCORE", HostDevice.DeviceActivityManager.lastBroadcast.getAction());
        assertArrayEquals(new String[]{"com.mojang.minecraftpe.permission.SCORE"},
                HostDevice.DeviceActivityManager.lastBroadcastPermissions);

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

        // an account the game adds, of its own type, is the sandbox's; it reads it beside the device's
        assertTrue(AccountManager.get(game).addAccountExplicitly(new Account("steve", "com.mojang"), "secret", null));
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner", "com.mojang"));
        assertEquals(Arrays.asList(new Account("steve", "com.mojang"), new Account("owner", "com.mojang")),
                Arrays.asList(AccountManager.get(game).getAccountsByType("com.mojang")));

        // the game's sync settings are kept by the sandbox's sync manager
        ContentResolver.setSyncAutomatically(new Account("steve", "com.mojang"), "com.mojang.worlds", true);
        assertTrue(SyncManager.getInstance().getSyncAutomatically(new Account("steve", "com.mojang"), "com.mojang.worlds"));

        // a service of the game, bound by the game, runs in the sandbox
        assertNotNull(bind(game, new Intent("android.accounts.AccountAuthenticator").setPackage(HostDevice.GAME)));

        // Play billing, bound by the game, is the sandbox's: nothing owned, no purchase starts
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(
                bind(game, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")));
        assertEquals(0, billing.getPurchases(3, HostDevice.GAME, "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        assertNull(billing.getBuyIntent(3, HostDevice.GAME, "mod_pack", "inapp", "").getParcelable("BUY_INTENT"));

        // Google sign-in, bound by the game, asks the device's token service in the box's name
        IAuthManagerService auth = IAuthManagerService.Stub.asInterface(
                bind(game, new Intent("com.google.android.auth.GetToken").setPackage("com.google.android.gms")));
        Bundle options = new Bundle();
        options.putString("androidPackageName", HostDevice.GAME);
        assertEquals("stand-in:steve@example.com:oauth2:profile:" + app.getPackageName(),
                auth.getToken("steve@example.com", "oauth2:profile", options).getString("authtoken"));
        assertEquals(Arrays.asList("steve@example.com"), tokensAsked);

        // a crash of the game is logged for the box; the device would end the crashed process,
        // here the JVM must stay, so that one exit is refused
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
        assertTrue(TrackerEventsTest.awaitPosted(SERVER, "ACTION_MOD_GAME_ERROR").getJSONObject("params")
                .getString("errorMsg").contains("IllegalStateException: creeper blew up"));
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
