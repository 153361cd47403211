package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.ixtatec.assistant.sandbox.common.LauncherActivity;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.SandboxConstants;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The game inside the sandbox: the main tab's start button opens LauncherActivity, whose launch
 * the sandbox's activity manager turns into its stub Activity; the device launches the stub and
 * the game's own Activity comes up in its place, and what it asks the hooked package manager about
 * itself the sandbox answers. Stopping the package ends its process record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDevice.ShadowDdmHandleAppName.class,
        HostDevice.ShadowSdkSandboxActivityAuthority.class, HostDevice.ShadowHookedActivityThread.class,
        HostDevice.ShadowHookedPackageManager.class})
public class SandboxLaunchTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startButtonShowsTheGameThroughTheStubHookedAndStopEndsIt() throws Exception {
        HostDevice.installGame();
        FragmentActivity home = (FragmentActivity) AppStartTest.startLauncher();
        AccountTabTest.tabView(home, MainStartFragment.class)
                .findViewById(com.ixtatec.assistant.sdk.R.id.txtId_start).performClick();
        HostDevice.launch(shadowOf(home).getNextStartedActivity());

        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(SandboxConstants.ACTIVITY_PROXY_CLASS, stub.getComponent().getClassName());
        Activity game = HostDevice.launch(stub);
        assertEquals("com.mojang.minecraftpe.MainActivity", game.getClass().getName());
        TextView shown = (TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Minecraft stand-in", shown.getText().toString());

        int userId = BoxApplication.getInstance().getSandboxUserId();
        assertEquals(PackageInfoResolver.getUserAppDir(userId, HostDevice.GAME), game.getPackageManager()
                .getPackageInfo(HostDevice.GAME, 0).applicationInfo.dataDir);
        AltActivityManager manager = AltActivityManager.getInstance(app);
        assertTrue(manager.isPackageInProcess(userId, HostDevice.GAME));
        assertEquals(0, manager.getUidByPackage(userId, HostDevice.GAME));
        assertFalse(manager.isPackageInProcess(userId, HostDevice.GAME));
    }

    @Test
    public void launchOfAPackageNotInstalledStartsNothing() throws Exception {
        LauncherActivity.launchPackage(app, BoxApplication.getInstance().getSandboxUserId(),
                "com.example.absent", "home");
        HostDevice.launch(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
