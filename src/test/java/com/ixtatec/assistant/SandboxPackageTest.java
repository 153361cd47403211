package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.ixtatec.assistant.sandbox.common.LauncherActivity;
import com.melvabex.sandbox.p.PluginHelper;
import com.melvabex.sandbox.s.packageinstaller.PackageInstallInfo;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;
import com.melvabex.sandbox.utilities.PackageQuery;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The package side of the start button: the game installed on the device is registered into the
 * sandbox from its APK, listed for the sandbox user, given a data folder, and deleted again; a
 * broken APK is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDevice.ShadowMemoryMappedFileDataSource.class)
public class SandboxPackageTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();
    private static final String GAME = HostDevice.GAME;
    private static final File GAME_APK = HostDevice.GAME_APK;

    private final Application app = RuntimeEnvironment.getApplication();

    private AltPackageManager packageManager() {
        return AltActivityManager.getInstance(app).getPackageManager();
    }

    @Test
    public void gameIsRegisteredListedAndDeleted() {
        HostDevice.installGame();
        int userId = BoxApplication.getInstance().getSandboxUserId();
        AltPackageManager packageManager = packageManager();

        assertTrue(AppUtils.isPackageInstalled(GAME));
        assertEquals(0, packageManager.registerPackage(userId, GAME, GAME_APK.getAbsolutePath(), 1));
        assertTrue(Arrays.asList(packageManager.getPackageNamesForUser(userId)).contains(GAME));
        assertTrue(AppUtils.isSandboxPackage(GAME));
        assertNotNull(AppUtils.getSandboxDataPath(GAME));
        assertNotNull(packageManager.getPackageInfo3(userId, null, GAME, 0));

        packageManager.deletePackage(userId, GAME, null, null);
        assertFalse(AppUtils.isSandboxPackage(GAME));
    }

    @Test
    public void apkFileIsInstalledAndListedWithItsVersion() {
        int userId = BoxApplication.getInstance().getSandboxUserId();
        AltPackageManager packageManager = packageManager();

        packageManager.installPackage(new PackageInstallInfo(userId,
                new File("src/main/assets/plugin-minecraft.apk").getAbsolutePath(), 0));
        assertTrue(Arrays.asList(packageManager.getPackageNamesForUser(userId)).contains("com.gameassist.plugin.mc"));
        assertEquals("1.0.0", packageManager.getPackageInfo3(userId, null, "com.gameassist.plugin.mc", 0).versionName);
    }

    @Test
    public void brokenApkIsRefused() throws Exception {
        File broken = File.createTempFile("broken", ".apk");
        Files.write(broken.toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        int userId = BoxApplication.getInstance().getSandboxUserId();
        AltPackageManager packageManager = packageManager();

        assertTrue(packageManager.registerPackage(userId, GAME, broken.getAbsolutePath(), 1) < 0);
        packageManager.installPackage(new PackageInstallInfo(userId, broken.getAbsolutePath(), 0));
        assertEquals(0, packageManager.getPackageNamesForUser(userId).length);
        assertFalse(AppUtils.isSandboxPackage(GAME));
    }

    @Test
    public void startButtonRegistersTheGameInstallsThePluginAndLaunches() throws Exception {
        HostDevice.installGame();
        FragmentActivity activity = (FragmentActivity) AppStartTest.startLauncher();
        View tab = AccountTabTest.tabView(activity, MainStartFragment.class);
        int userId = BoxApplication.getInstance().getSandboxUserId();

        tab.findViewById(com.ixtatec.assistant.sdk.R.id.txtId_start).performClick();

        assertTrue(AppUtils.isSandboxPackage(GAME));
        assertTrue(PluginHelper.getInstalledPlugins(new PackageQuery(app), userId, GAME)
                .contains("com.gameassist.plugin.mc"));
        // back on the tab, it shows the installed version
        android.support.v4.view.ViewPager pager = activity.findViewById(com.ixtatec.assistant.sdk.R.id.pager_tabs);
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        assertEquals("1.0.0", ((android.widget.TextView) tab.findViewById(
                com.ixtatec.assistant.sdk.R.id.txtId_version_code)).getText().toString());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(GAME, launch.getStringExtra("package_name"));
    }
}
