package com.melvabex.sandbox;

import android.content.Context;
import android.os.Process;

import com.melvabex.sandbox.service.AltDexOverride;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Java face of the sandbox engine's native library, which can't be had. What Java
 * can do is done here: path redirects (I/O redirects and dex overrides) are kept in a map and
 * applied by resolvePath and, reversed, by redirectMediaPath; folders are removed and scanned with
 * java.io.File; signals go through android.os.Process. What only native code could do (crash
 * handler, crash reports, uid forging, killing orphan processes, setting up the native sandbox)
 * does nothing.
 */
public class NativeUtils {
    private static final Map<String, String> redirects = new LinkedHashMap<String, String>();

    public static void nativeIORedirect(String fromPath, String toPath) {
        synchronized (redirects) {
            redirects.put(fromPath, toPath);
        }
    }

    public static void startDexOverride(AltDexOverride[] dexOverrides) {
        if (dexOverrides == null) {
            return;
        }
        for (AltDexOverride dexOverride : dexOverrides) {
            if (dexOverride != null && dexOverride.originalPath != null && dexOverride.overridePath != null) {
                nativeIORedirect(dexOverride.originalPath, dexOverride.overridePath);
            }
        }
    }

    /**
     * Returns the path a sandboxed path is redirected to, or the same String when no redirect
     * covers it.
     */
    public static String resolvePath(String path) {
        synchronized (redirects) {
            return replacePrefix(path, redirects, false);
        }
    }

    /**
     * Returns the path as the sandboxed app sees it: a redirect target is turned back into its
     * source. Null stays null.
     */
    public static String redirectMediaPath(String path) {
        synchronized (redirects) {
            return replacePrefix(path, redirects, true);
        }
    }

    private static String replacePrefix(String path, Map<String, String> map, boolean reverse) {
        if (path == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String from = reverse ? entry.getValue() : entry.getKey();
            String to = reverse ? entry.getKey() : entry.getValue();
            if (path.equals(from)) {
                return to;
            }
            if (path.startsWith(from + "/")) {
                return to + path.substring(from.length());
            }
        }
        return path;
    }

    public static void nativeRmDir(String path) {
        if (path != null) {
            removeRecursively(new File(path));
        }
    }

    /**
     * A symbolic link is removed itself; what it points to is left alone.
     */
    private static void removeRecursively(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Adds up the sizes of the files under folder and reports ret 1 with the total, or ret 0 when
     * the observer cancelled the scan.
     */
    public static void nativeScanFolder(NativeObserver observer, String folder) {
        long[] total = {0};
        boolean completed = scanFolder(observer, new File(folder), total);
        observer.onResult(completed ? 1 : 0, total[0]);
    }

    private static boolean scanFolder(NativeObserver observer, File file, long[] total) {
        if (observer.isCancled()) {
            return false;
        }
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children == null) {
            total[0] += file.length();
            return true;
        }
        for (File child : children) {
            if (!scanFolder(observer, child, total)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Signal 0 only asks whether the process exists: 0 when it does, -1 when not.
     */
    public static int nativeSendSignal(int pid, int signal) {
        if (signal == 0) {
            return pid == Process.myPid() || new File("/proc/" + pid).exists() ? 0 : -1;
        }
        Process.sendSignal(pid, signal);
        return 0;
    }

    public static void nativeKillOrphans(boolean killAll) {
    }

    public static void nativeRunCrashHandler() {
    }

    public static boolean nativePrepareCrashReport(int pid, int tid) {
        return false;
    }

    public static void nativeCrashReport(int pid, int tid, int signal, int code) {
    }

    public static void startForgeUid(int pid, Method getCallingUid) {
    }

    public static void startNormalizeUid(int pid, Method getCallingUid) {
    }

    public static void setupSandbox(Context context, boolean customLibraries) {
    }
}
