package com.melvabex.sandbox.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtatec.assistant.FileUtils2;
import com.melvabex.sandbox.p.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device checks and the file steps of installs.
 */
public class DeviceUtils {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /** Whether Google services are on the device; null until checked. */
    private static Boolean gmsGranted;

    /**
     * A component's process name: its own, with a leading ":" made private to the package, or
     * the package name when it has none.
     */
    public static String resolveProcessName(String processName, String packageName) {
        if (processName == null || processName.length() == 0) {
            return packageName;
        }
        if (processName.startsWith(":")) {
            return packageName + processName;
        }
        return processName;
    }

    /**
     * Whether Google services can be used by sandboxed apps, as last checked by isGrantedFor;
     * with a context and no check yet, checks now.
     */
    public static boolean isGranted(Context context) {
        if (gmsGranted == null) {
            if (context == null) {
                return false;
            }
            return isGrantedFor(context, false);
        }
        return gmsGranted;
    }

    /**
     * Checks whether Google services are installed on the device; refresh checks again even if
     * checked before.
     */
    public static boolean isGrantedFor(Context context, boolean refresh) {
        if (gmsGranted == null || refresh) {
            boolean installed;
            try {
                context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            gmsGranted = installed;
        }
        return gmsGranted;
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void renameFile(String srcPath, String destPath) throws IOException {
        if (!new File(srcPath).renameTo(new File(destPath))) {
            throw new IOException("rename failed: " + srcPath + " -> " + destPath);
        }
    }

    public static void copyFile(String srcPath, String destPath) throws IOException {
        File dest = new File(destPath);
        dest.getParentFile().mkdirs();
        if (!FileUtils.copyFile(new File(srcPath), dest)) {
            throw new IOException("copy failed: " + srcPath + " -> " + destPath);
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        byte[] data = FileUtils2.readFileBytes(file);
        if (data == null) {
            throw new IOException("read failed: " + file);
        }
        return data;
    }
}
