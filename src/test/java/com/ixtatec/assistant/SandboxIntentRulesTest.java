package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IServiceConnection;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the activity-manager and notification hooks apply to a sandboxed game's calls:
 * notifications made fit for the box to post, launcher badge broadcasts taken by the sandbox,
 * blocked actions, and the service connections the hooks wrap.
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxIntentRulesTest {
    private static final String GAME = "com.mojang.minecraftpe";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceConnectionManager.init(app);
    }

    @Test
    public void gameNotificationIsPostableByTheBox() {
        // The game's package is known here as the sandbox's package hooks make it known to it.
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(game);
        Notification notification = new Notification.Builder(app, "game")
                .setSmallIcon(Icon.createWithResource(GAME, 0x7f020001))
                .setContentTitle("Game")
                .setCustomContentView(new RemoteViews(GAME, 0x7f030001))
                .build();
        Notification result = NotificationRewriter.finishNotification(app, GAME, notification, true);
        // The game's icon can not be loaded here, so the box's (or the system's default) stands in.
        assertNotNull(result.getSmallIcon());
        assertTrue(result.getSmallIcon().getType() != Icon.TYPE_RESOURCE
                || !GAME.equals(result.getSmallIcon().getResPackage()));
        assertNull(result.contentView);
        assertEquals("Game", result.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((result.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void boxNotificationPassesUntouched() {
        Notification notification = new Notification.Builder(app, "box")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .build();
        assertSame(notification, NotificationRewriter.finishNotification(app, app.getPackageName(), notification, false));
    }

    @Test
    public void alertsAreStripped() {
        Notification notification = new Notification();
        notification.defaults = Notification.DEFAULT_ALL;
        notification.vibrate = new long[]{0, 100};
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        NotificationRewriter.stripNotificationAlerts(notification);
        assertEquals(0, notification.defaults);
        assertNull(notification.sound);
        assertNull(notification.vibrate);
        assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void badgeComponentIsSplitIntoPackageAndClass() {
        Intent intent = new Intent("com.mediatek.action.UNREAD_CHANGED")
                .putExtra("com.mediatek.intent.extra.UNREAD_NUMBER", 3)
                .putExtra("com.mediatek.intent.extra.UNREAD_COMPONENT", GAME + "/.MainActivity");
        BadgerModel model = new IntentBlocker.MediatekBadgeHandler().parseIntent(intent);
        assertEquals(GAME, model.getPackageName());
        assertEquals(GAME + ".MainActivity", model.getClassName());
        assertEquals(3, model.getBadgeCount());
        // a badge with its package and an empty class name
        model = new IntentBlocker.AospBadgeHandler().parseIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count_package_name", GAME).putExtra("badge_count_class_name", "")
                .putExtra("badge_count", 2));
        assertEquals(GAME, model.getPackageName());
        assertEquals(2, model.getBadgeCount());
        // Broadcasts that are no badge update go on to the system.
        assertFalse(IntentBlocker.handleIntent(new Intent("com.example.OTHER")));
    }

    @Test
    public void blockedActionsAreRefused() {
        assertTrue(SandboxBlockRules.isBlockedIntentAction(new Intent("android.app.action.ADD_DEVICE_ADMIN")));
        assertFalse(SandboxBlockRules.isBlockedIntentAction(new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void serviceConnectionKeepsOneWrapper() {
        IServiceConnection connection = new IServiceConnection.Stub() {
            @Override
            public void connected(ComponentName name, IBinder service, boolean dead) {
            }
        };
        ServiceConnectionManager manager = ServiceConnectionManager.getInstance();
        IServiceConnection wrapper = manager.proxyConnection(connection);
        assertSame(wrapper, manager.proxyConnection(connection));
        assertSame(wrapper, manager.wrapConnection(connection));
        // Only Google Play's billing and sign-in binds are answered by the engine's own services.
        assertNull(manager.findProxyService(new Intent("com.example.BIND")));
    }
}
