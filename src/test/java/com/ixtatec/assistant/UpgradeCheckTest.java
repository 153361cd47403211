package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixtatec.assistant.stubserver.BoxServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The upgrade check the launcher runs: the stand-in's /box/app/get_upgrade_info (an upgrade to
 * version 210) -> dialog -> store address.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private static final String STORE = "market://details?id=com.ixtatec.assistant";
    private BoxServer server;

    /** Starts the stand-in with its data, the upgrade made forced where asked. */
    private void startServer(boolean forced) throws Exception {
        File data = BoxServer.DATA_FILE;
        if (forced) {
            data = File.createTempFile("data", ".json");
            data.deleteOnExit();
            String json = new String(Files.readAllBytes(BoxServer.DATA_FILE.toPath()), StandardCharsets.UTF_8);
            Files.write(data.toPath(), json.replace("\"enforce\": 0", "\"enforce\": 1").getBytes(StandardCharsets.UTF_8));
        }
        server = BoxServer.start(data);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        server.stop();
    }

    /** Waits for the launcher's upgrade check and returns the upgrade dialog shown, if any. */
    private static AlertDialog awaitUpgradeDialog() throws Exception {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(UpgradeManager.class.getName())) {
                    thread.getKey().join(10000);
                    break;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            AlertDialog alert = (AlertDialog) dialog;
            if (alert.isShowing() && alert.getContext().getString(R.string.upgrade_confirm)
                    .equals(alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())) {
                return alert;
            }
        }
        return null;
    }

    @Test
    public void forcedUpgradeStaysUntilTheStoreOpens() throws Exception {
        startServer(true);
        Activity home = AppStartTest.startLauncher();
        AlertDialog dialog = awaitUpgradeDialog();
        assertEquals("Faster start and new maps.", shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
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
        startServer(false);
        Activity home = AppStartTest.startLauncher();
        AlertDialog dialog = awaitUpgradeDialog();
        assertEquals(home.getString(R.string.upgrade_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        AppStartTest.startLauncher();
        assertNull(awaitUpgradeDialog());
    }
}
