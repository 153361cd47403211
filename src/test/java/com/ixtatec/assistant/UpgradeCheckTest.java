package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The upgrade check the launcher runs: /box/app/get_upgrade_info -> dialog -> store address.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private static final String STORE = "market://details?id=com.ixtatec.assistant";
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** Serves the upgrade info with the given enforce level, as the box server would. */
    private void serveUpgrade(int enforce) throws Exception {
        final byte[] body = ("{\"rc\":0,\"data\":{\"latestVerCode\":2,\"latestVerName\":\"2.0\",\"latestDes\":"
                + "\"New boxes\",\"enforce\":" + enforce + ",\"gpMarketUrl\":\"" + STORE + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/box/app/get_upgrade_info", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            requests.incrementAndGet();
        });
        server.start();
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        server.stop(0);
    }

    /**
     * Starts the launcher and runs its main looper until the upgrade check has shown a dialog, or
     * for half a second after the server has answered the given number of checks.
     */
    private Activity startAndAwaitCheck(int checks) throws Exception {
        Activity home = AppStartTest.startLauncher();
        long answered = 0;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                break;
            }
            if (answered == 0 && requests.get() >= checks) {
                answered = System.currentTimeMillis();
            } else if (answered != 0 && System.currentTimeMillis() - answered > 500) {
                break;
            }
        }
        return home;
    }

    @Test
    public void forcedUpgradeStaysUntilTheStoreOpens() throws Exception {
        serveUpgrade(1);
        Activity home = startAndAwaitCheck(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New boxes", shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(dialog.isShowing());

        // The main tab's download button: the store page of a package, in the given store app.
        SdkBootstrap.init(home, "com.mojang.minecraftpe", "com.android.vending", "", "", "");
        store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.mojang.minecraftpe", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void optionalUpgradeIsOfferedOnceADay() throws Exception {
        serveUpgrade(0);
        Activity home = startAndAwaitCheck(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.upgrade_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        ShadowAlertDialog.reset();
        startAndAwaitCheck(2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
