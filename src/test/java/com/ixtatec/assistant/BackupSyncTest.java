package com.ixtatec.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ixtatec.assistant.sdk.syncdata.SyncDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backup and restore of the game's data by the server's rule, and game data handed between boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncTest {
    private static final String GAME = "com.mojang.minecraftpe";
    private static final String OTHER_BOX = "com.example.otherbox.OutputSyncDataProvider";

    private final Application app = RuntimeEnvironment.getApplication();
    private File gameData;

    /** What another box's provider answers: zips prepared by the test. */
    public static class OtherBoxProvider extends ContentProvider {
        static Bundle data;

        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            if ("action_check".equals(method)) {
                Bundle check = new Bundle();
                check.putBoolean("support", true);
                check.putString("auth", OTHER_BOX);
                return check;
            }
            return data;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        BoxPrefs.setBackupRule("{\"files\":{\"data\":{\"include\":[\"games/.*\"],\"exclude\":[]}}}");
        gameData = new File(AppUtils.getSandboxDataPath(GAME));
        gameData.mkdirs();
    }

    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void backupByTheRuleRestoresByteForByte() throws Exception {
        byte[] world = new byte[5000];
        new Random(7).nextBytes(world);
        File worldFile = new File(gameData, "games/com.mojang/minecraftWorlds/w1/level.dat");
        worldFile.getParentFile().mkdirs();
        Files.write(worldFile.toPath(), world);
        File cacheFile = new File(gameData, "cache/tmp.bin");
        cacheFile.getParentFile().mkdirs();
        Files.write(cacheFile.toPath(), new byte[]{1, 2, 3});

        File backupDir = new File(app.getCacheDir(), "backup");
        assertTrue(BackupUtils.backupSandbox(app, backupDir, GAME));
        File dataZip = new File(backupDir, "data.zip");
        assertTrue(dataZip.isFile());

        worldFile.delete();
        cacheFile.delete();
        BackupUtils.extractZip(gameData.getPath(), dataZip.getPath());
        assertArrayEquals(world, Files.readAllBytes(worldFile.toPath()));
        // the rule takes games/ only
        assertFalse(cacheFile.exists());
    }

    @Test
    public void thisBoxAnswersAnotherBoxWithItsGameDataOncePerGameExit() throws Exception {
        HostDevice.installGame();
        File save = new File(gameData, "games/save.txt");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "saved".getBytes());
        BoxPrefs.setExitGameTime(System.currentTimeMillis() - 1000);
        Uri provider = Uri.parse("content://com.ixtatec.assistant.OutputSyncDataProvider");
        Bundle check = new Bundle();
        check.putString("pkg_name", GAME);
        check.putInt("version_code", 1);
        assertTrue(app.getContentResolver().call(provider, "action_check", null, check).getBoolean("support"));
        Bundle request = new Bundle();
        request.putString("pkg_name", "com.example.otherbox");
        byte[] data = app.getContentResolver().call(provider, "action_get_data", null, request).getByteArray("data");
        assertTrue(data != null && data.length > 0);
        // the hand-over is recorded, so it is offered again only after the game exits
        assertFalse(app.getContentResolver().call(provider, "action_check", null, check).getBoolean("support"));
        Thread.sleep(2);
        BoxPrefs.setExitGameTime(System.currentTimeMillis());
        assertTrue(app.getContentResolver().call(provider, "action_check", null, check).getBoolean("support"));
    }

    private void installOtherBox(byte[] dataZip) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.example.otherbox";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = OTHER_BOX;
        provider.packageName = box.packageName;
        provider.name = OtherBoxProvider.class.getName();
        box.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(box);
        Robolectric.buildContentProvider(OtherBoxProvider.class).create(provider);
        OtherBoxProvider.data = new Bundle();
        OtherBoxProvider.data.putByteArray("data", dataZip);
    }

    @Test
    public void anotherBoxIsFoundAndHandsItsDataOver() throws Exception {
        installOtherBox(zip("games/from-other-box.dat", "world of the other box".getBytes()));
        List<Bundle> boxes = SyncDataHelper.querySupportingApps(app, GAME, 1);
        assertEquals(1, boxes.size());
        assertEquals(OTHER_BOX, boxes.get(0).getString("auth"));

        SyncDataHelper.restoreGameData(app, boxes.get(0).getString("auth"));
        assertEquals("world of the other box",
                new String(Files.readAllBytes(new File(gameData, "games/from-other-box.dat").toPath())));
    }

    @Test
    public void aZipThatClimbsOutOfTheGameFolderIsRefused() throws Exception {
        installOtherBox(zip("../../escaped.dat", "bad".getBytes()));
        SyncDataHelper.restoreGameData(app, OTHER_BOX);
        assertFalse(new File(gameData, "../../escaped.dat").getCanonicalFile().exists());
    }
}
