package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.ixtatec.assistant.sdk.HomeActivity;
import com.ixtatec.assistant.sdk.R;
import com.ixtatec.assistant.stubserver.BoxServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * The main tab's parts that need no sandbox, from the launcher Activity, against the box server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The config kept by a launch in an earlier test would be used instead of this server's. */
    @Before
    public void forgetKeptConfig() {
        ConfigCache.configData = null;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void headerConfigPopularBoxesStorePagesAndUnlockMod() throws Exception {
        install("com.example.box.skins");
        FragmentActivity activity = (FragmentActivity) AppStartTest.startLauncher();
        View tab = AccountTabTest.tabView(activity, MainStartFragment.class);
        String server = SERVER.server.getUrl();

        TextView gameTitle = tab.findViewById(R.id.txtId_game_title);
        ResourceTabTest.waitFor(() -> "Game 1.20".equals(gameTitle.getText().toString()));
        // the server's config, kept for the other tabs
        ResourceTabTest.waitFor(() -> ConfigCache.configData != null);
        assertEquals("Start the game", ((TextView) tab.findViewById(R.id.txtId_float_title)).getText().toString());
        assertEquals("Start the game", BoxPrefs.getFloatWindowTitle());
        assertEquals(server + "/pages/fan-page.html", BoxPrefs.getFaceBookPage());
        assertEquals("100000000000001", BoxPrefs.getFbPageId());
        assertEquals(server + "/pages/about.html", BoxPrefs.getAboutUsUrl());
        assertEquals(server + "/pages/disclaimer.html", BoxPrefs.getDisclaimer());
        assertEquals(server + "/pages/levels.html", BoxPrefs.getLevelInstructionUrl());
        assertEquals(server + "/images/share-banner.png", BoxPrefs.getShareBannerUrl());
        assertTrue(BoxPrefs.getBackupRule(), BoxPrefs.getBackupRule().contains("shared_prefs"));

        // popular boxes without the installed one; a box opens its store page
        GridView boxes = tab.findViewById(R.id.gridview_box_list);
        ResourceTabTest.waitFor(() -> boxes.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txtId_popular).getVisibility());
        View seedBox = boxes.getAdapter().getView(1, null, boxes);
        assertEquals("Seed Box", ((TextView) seedBox.findViewById(R.id.txtId_app_name)).getText().toString());
        seedBox.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.box.seeds"), shadowOf(app).getNextStartedActivity().getData());

        // the game is not installed: the download button opens its page in the Play Store
        View download = tab.findViewById(R.id.txtId_downLoad);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.mojang.minecraftpe"), store.getData());
        assertEquals("com.android.vending", store.getPackage());

        // "unlock mod" shows the resources tab
        tab.findViewById(R.id.layId_unlock_mod).performClick();
        ResourceTabTest.idle();
        assertEquals(HomeActivity.TAB_RESOURCE, ((ViewPager) activity.findViewById(R.id.pager_tabs)).getCurrentItem());
    }

    @Test
    public void installedVersionAtFirstSightAndAnExternalPluginNotNewerIsNotInstalled() throws Exception {
        File installed = pressStartWithExternalPlugin(1);
        assertEquals("1.0.0", app.getPackageManager().getPackageArchiveInfo(installed.getPath(), 0).versionName);
    }

    @Test
    public void aNewerExternalPluginIsInstalled() throws Exception {
        File installed = pressStartWithExternalPlugin(2);
        assertEquals(2, app.getPackageManager().getPackageArchiveInfo(installed.getPath(), 0).versionCode);
    }

    /**
     * Puts an external plugin of the given versionCode (the bundled one's is 1) where the main tab
     * looks, opens the tab with the game installed, which shows its version at first sight, and
     * presses start once the tab has read the plugins; returns the plugin APK installed. (Robolectric
     * parses an APK path once in a JVM run, so each case has its own test and folders.)
     */
    private File pressStartWithExternalPlugin(int versionCode) throws Exception {
        HostDevice.installGame();
        File external = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + app.getPackageName() + "/plugin/com.gameassist.plugin.mc.apk");
        external.getParentFile().mkdirs();
        assertTrue(pluginApk(versionCode, "external").renameTo(external));
        FragmentActivity activity = (FragmentActivity) AppStartTest.startLauncher();
        View tab = AccountTabTest.tabView(activity, MainStartFragment.class);
        assertEquals("1.0.0", ((TextView) tab.findViewById(R.id.txtId_version_code)).getText().toString());
        Object fragment = activity.getSupportFragmentManager().getFragments().get(0);
        ResourceTabTest.waitFor(() -> ReflectionHelpers.<Boolean>getField(fragment, "versionMatched"));
        tab.findViewById(R.id.txtId_start).performClick();
        return new File(SandboxPackageManager.getUserAppDir(BoxApplication.getInstance().getSandboxUserId(),
                HostDevice.GAME), "app_gameassist/builtin/com.gameassist.plugin.mc/1.apk");
    }

    /** The stand-in plugin (stubs/plugin) built by aapt with another version, with the bundled dex. */
    private static File pluginApk(int versionCode, String versionName) throws Exception {
        File apk = File.createTempFile("plugin", ".apk");
        File dir = Files.createTempDirectory("plugin").toFile();
        try (ZipFile bundled = new ZipFile("src/main/assets/plugin-minecraft.apk")) {
            Files.copy(bundled.getInputStream(bundled.getEntry("classes.dex")), new File(dir, "classes.dex").toPath());
        }
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", "stubs/plugin/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "" + versionCode,
                "--version-name", versionName, "--replace-version", "-F", apk.getAbsolutePath())
                .inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder("aapt", "add", apk.getAbsolutePath(), "classes.dex").directory(dir)
                .start().waitFor());
        return apk;
    }

    @Test
    public void floatToggleAndDescriptionExpand() throws Exception {
        // a description of six lines
        String desc = "1. Start the game from the box.\\n2. Tap the float icon.\\n3. Pick a mod.\\n"
                + "4. Turn it on.\\n5. Go back to the game.\\n6. Turn it off the same way.";
        File data = File.createTempFile("box-data", ".json");
        String text = new String(Files.readAllBytes(BoxServer.DATA_FILE.toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), text.replace("Install the game first, then start it from the box.", desc)
                .getBytes(StandardCharsets.UTF_8));
        BoxServer longDesc = BoxServer.start(data);
        String serverUrl = System.getProperty(ApiClient.BASE_URL_PROPERTY);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, longDesc.getUrl());
        try {
            FragmentActivity activity = (FragmentActivity) AppStartTest.startLauncher();
            View tab = AccountTabTest.tabView(activity, MainStartFragment.class);
            TextView descView = tab.findViewById(R.id.txtId_float_desc);
            ImageView expand = tab.findViewById(R.id.imgId_expand_desc);
            ResourceTabTest.waitFor(() -> expand.getVisibility() == View.VISIBLE);
            assertEquals(4, descView.getMaxLines());
            expand.performClick();
            assertEquals(Integer.MAX_VALUE, descView.getMaxLines());
            assertEquals(R.drawable.float_window_icon_collapse, shadowOf(expand.getDrawable()).getCreatedFromResId());
            expand.performClick();
            assertEquals(4, descView.getMaxLines());

            // no game: the float window can't be turned on
            View toggle = tab.findViewById(R.id.tb_window_float);
            toggle.performClick();
            ResourceTabTest.idle();
            assertEquals(app.getString(R.string.MainStartFragment_str_no_install_game), ResourceTabTest.latestToast());
            assertFalse(BoxPrefs.isSystemFloatWindow());
        } finally {
            System.setProperty(ApiClient.BASE_URL_PROPERTY, serverUrl);
            longDesc.stop();
            data.delete();
        }
    }
}
