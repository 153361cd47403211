/*
 * Keeps one badge count per key for the host app's launcher icon and pushes their total to
 * whichever launcher channels the device offers. Once start() has registered the status listener,
 * each report replaces the stored count for its key. updateBadge then clamps the total, saves the
 * maps of all users to a sandbox file and sends the total through launcher-package checks and a
 * manufacturer branch. badgeCounts is the current user's map and is the same object stored in
 * userBadgeCounts, so setUserId changes which map later reports edit. Package removal callbacks
 * drop a package's entry and resend the new total.
 */
package com.melvabex.sandbox.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.SparseArray;

import com.ixtatec.assistant.SandboxPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 桌面角标管理：汇总各APP的角标数量并按厂商桌面发送
 */
public class AltAppWatcher implements AppChangeListener {
    /**
     * Supplies the context, the callback registry and the sandbox package manager, and is used
     * both at construction and in start().
     */
    private AltActivityManager serviceHub;

    /**
     * 所有APP角标的数量,每个APP只允许有一个角标的数量
     */
    private Map<String, Integer> badgeCounts;

    /**
     * 每个用户的各APP角标数量
     */
    private SparseArray<Map<String, Integer>> userBadgeCounts;

    /**
     * Host package manager, used only to check whether launcher packages are installed; a name
     * that is not found counts as not installed.
     */
    private PackageManager packageManager;

    /**
     * 桌面角标默认控制器
     */
    private CallbackRegistry.StatusListener badgeListener = new CallbackRegistry.StatusListener() {
        // Only a non-empty msg is used as the key, and statusKey is ignored.
        @Override
        public void onStatus(String msg, String statusKey, int val) {
            if (msg != null && msg.length() != 0) {
                // A report replaces the earlier value for the same key rather than adding to it:
                // with {a=3, b=2} stored, a new report a=1 makes the total 3, not 6.
                badgeCounts.put(msg, val);
                int totalBadgeCounts = 0;

                for (Integer badgeCount : badgeCounts.values()) {
                    totalBadgeCounts += badgeCount;
                }
                // The total is summed again from the whole map on every report, and updateBadge
                // also saves the map before sending.
                updateBadge(serviceHub.getContext(), totalBadgeCounts);
            }
        }
    };

    /**
     * Only builds empty maps and the launcher list. Saved counts are read later, in start().
     */
    public AltAppWatcher(AltActivityManager serviceHub) {
        this.serviceHub = serviceHub;
        badgeCounts = new HashMap<>();
        userBadgeCounts = new SparseArray<>();

        launcherPackages = new String[]{
                "com.tencent.qlauncher.lite",
                "com.tencent.qlauncher",
                "com.tencent.qqlauncher",
                "com.tencent.launcher"
        };
        packageManager = serviceHub.getContext().getPackageManager();
    }

    /**
     * Resolves the host app's own launcher activity, first with MATCH_DEFAULT_ONLY and then with
     * no flags if that finds nothing. Every sender below that needs the class name sends nothing
     * when this returns null.
     */
    private static String getLauncherActivityName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            resolveInfo = pm.resolveActivity(intent, 0);
        }
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo.name;
        }
        return null;
    }

    /**
     * Clamps the total into 0..99, so 150 becomes 99 and -3 or 0 becomes 0. The two
     * launcher-package checks do not depend on the manufacturer branch, so one update can go out
     * on up to three channels, and one matched manufacturer sends nothing at all.
     */
    private void updateBadge(Context context, int badgeCounts) {
        if (badgeCounts > 0) {
            badgeCounts = Math.max(0, Math.min(badgeCounts, 99));
        } else {
            badgeCounts = 0;
        }
        // Saving comes before any send, so the file reflects the new map even when no launcher
        // channel applies.
        saveBadgeCounts();
        if (hasTencentLauncher()) {
            sendTencentBadge(context, badgeCounts);
        }
        if (hasLenovoLauncher()) {
            // Only this channel's exceptions are caught and logged, so a failure here still lets
            // the manufacturer branch run.
            try {
                sendLenovoBadge(context, badgeCounts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Zuk
        if (Build.MANUFACTURER.equalsIgnoreCase("ZUK")) {
            sendZukBadge(context, badgeCounts);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // 小米不发送角标
        } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            sendSonyBadge(context, badgeCounts);
        } else if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            // From here the test is a lowercase substring match, so any manufacturer name
            // containing the word matches, unlike the exact, case-insensitive tests above.
            sendSamsungBadge(context, badgeCounts);
        } else if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            sendHuaweiBadge(context, badgeCounts);
        } else {
            // Any manufacturer not matched above gets the generic count-update broadcast.
            sendDefaultBadge(context, badgeCounts);
        }

    }

    /**
     * Static, yet assigned in the constructor, so every new instance sets it again to the same
     * four names.
     */
    private static String[] launcherPackages;

    /**
     * Returns true at the first listed package that is installed and moves on to the next name
     * when one is not found. It queries the package manager again on every update.
     */
    public boolean hasTencentLauncher() {
        for (int i = 0; i < launcherPackages.length; i++) {
            try {
                if (packageManager.getPackageInfo(launcherPackages[i], 0) != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
        return false;
    }

    /**
     * Registers the status listener and this object as a package listener, then restores saved
     * counts. If a user-0 map was saved, that map replaces badgeCounts.
     */
    public void start() {
        serviceHub.getCallbackRegistry().addListener(badgeListener);
        serviceHub.getPackageManager().addPackageListener(this);
        loadBadgeCounts();
    }


    /**
     * Only updates a row that already exists for the host package in the launcher's badge
     * provider. If the query finds no row, nothing is written.
     */
    private static void sendLenovoBadge(Context context, int badgeCounts) {
        ContentValues values = new ContentValues();
        String className = getLauncherActivityName(context);
        if (className != null) {
            values.put("package", context.getPackageName());
            values.put("class", className);
            values.put("badgecount", badgeCounts);
            values.put("extraData", "");

            String[] projection = new String[]{"package", "class", "badgecount", "extraData"};
            Cursor query = context.getContentResolver().query(
                    Uri.parse("content://com.lenovo.launcher.badge/lenovo_badges"),
                    projection, "package=?", new String[]{context.getPackageName()}, null);
            if ((query != null) && (query.getCount() > 0)) {
                if (query.moveToFirst()) {
                    context.getContentResolver()
                            .update(Uri.parse("content://com.lenovo.launcher.badge/lenovo_badges"),
                                    values, "package=?",
                                    new String[]{context.getPackageName()});
                }
            }
            // The cursor is closed whether or not an update ran.
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * -1 means no user has been set yet, so the first setUserId call always applies. Negative ids
     * are stored as 0. When the new user has no saved map, a copy of the current map is used and
     * is saved under the new id on the next update.
     */
    int userId = -1;

    /**
     * Only changes which map badgeCounts points at. Nothing is saved or sent until the next
     * updateBadge, which then stores the map under the new id. Example: from user 0 with {a=2},
     * setUserId(10) with no saved map gives a separate {a=2}, so later edits leave user 0's map
     * alone.
     */
    public void setUserId(int userId) {
        if (this.userId != userId) {
            if (userId < 0) {
                this.userId = 0;
            } else {
                this.userId = userId;
            }
            if (userBadgeCounts.get(this.userId) != null) {
                badgeCounts = userBadgeCounts.get(this.userId);
            } else {
                badgeCounts = new HashMap<>(badgeCounts);
            }
        }
    }

    /**
     * The count is sent as text with the host package name as the id. The resolved class name only
     * decides whether to send and is not put in the intent.
     */
    private void sendTencentBadge(Context context, int badgeCount) {
        String className = getLauncherActivityName(context);
        if (className != null) {
            Intent intent = new Intent("com.tencent.qlauncher.action.ACTION_UPDATE_SHORTCUT");
            intent.putExtra("info_tips", String.valueOf(badgeCount));
            intent.putExtra("webappId", context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void sendZukBadge(Context context, int badgeCount) {
    }

    /**
     * Replaces all in-memory per-user maps with the file's contents. A missing file leaves them
     * empty and badgeCounts unchanged. On a read error the exception is logged, and maps parsed
     * before the error stay in place.
     */
    private void loadBadgeCounts() {
        userBadgeCounts.clear();
        // File layout: user count, then for each user its id and an entry count followed by
        // (package name, count) pairs. It must match saveBadgeCounts.
        File file = SandboxPackageManager.getSandboxFile("badgemanager_user.ini");
        if (!file.exists()) {
            return;
        }

        Parcel parcel = Parcel.obtain();
        try {
            FileInputStream inputStream = new FileInputStream(
                    file);

            // The whole file is read with one call. A short read returns without parsing, which
            // leaves the user maps empty.
            byte[] bytes = new byte[(int) file.length()];
            int bytesRead;
            try {
                bytesRead = inputStream.read(bytes);
            } finally {
                inputStream.close();
            }
            if (bytesRead != bytes.length) {
                return;
            }
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);

            int userCount = parcel.readInt();
            for (int userIndex = 0; userIndex < userCount; userIndex++) {
                int savedUserId = parcel.readInt();
                int entryCount = parcel.readInt();
                Map<String, Integer> usermap = new HashMap<String, Integer>();
                // A zero or negative entry count gives that user an empty map.
                if (entryCount > 0) {
                    for (int j = 0; j < entryCount; j++) {
                        String packageName = parcel.readString();
                        int badgeCount = parcel.readInt();
                        usermap.put(packageName, badgeCount);
                    }
                }
                userBadgeCounts.put(savedUserId, usermap);
            }
            // Only user 0's map becomes current here. Other users' maps wait until setUserId
            // selects them, and without a user 0 entry badgeCounts keeps its present map.
            if (userBadgeCounts.get(0) != null) {
                badgeCounts = userBadgeCounts.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * A zero count hides the badge instead of showing "0". Any other count is sent as text
     * together with the host's launcher activity and package.
     */
    private void sendSonyBadge(Context context, int badgeCounts) {
        boolean showBadge = true;
        if (badgeCounts == 0) {
            showBadge = false;
        }

        String launchClassName = getLauncherActivityName(context);
        if (launchClassName != null) {
            Intent intent = new Intent();
            intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", showBadge);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launchClassName);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(badgeCounts));
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());

            context.sendBroadcast(intent);
        }
    }

    /**
     * Stores the current map object under the current userId, then rewrites the file with every
     * user's map. Later edits through badgeCounts therefore change the stored map too, but the
     * file changes only on the next save.
     */
    private void saveBadgeCounts() {
        userBadgeCounts.put(userId, badgeCounts);
        File file = SandboxPackageManager
                .getSandboxFile("badgemanager_user.ini");
        Parcel parcel = Parcel.obtain();
        try {
            if (userBadgeCounts != null) {
                if (userBadgeCounts.size() > 0) {
                    parcel.writeInt(userBadgeCounts.size());
                    for (int i = 0; i < userBadgeCounts.size(); i++) {
                        Map<String, Integer> usermap = userBadgeCounts
                                .valueAt(i);
                        if (usermap != null) {
                            parcel.writeInt(userBadgeCounts.keyAt(i));
                            parcel.writeInt(usermap.size());
                            Set<Map.Entry<String, Integer>> entrysetSet = usermap
                                    .entrySet();
                            for (Map.Entry<String, Integer> item : entrysetSet) {
                                String pkgName = item.getKey();
                                int badgeCount = item.getValue();
                                parcel.writeString(pkgName);
                                parcel.writeInt(badgeCount);
                            }
                        }
                    }
                    // The file is opened, and so truncated, only after the parcel is fully built.
                    // An exception while writing entries therefore leaves the previous file as it
                    // was.
                    FileOutputStream outputStream = new FileOutputStream(
                            file);
                    try {
                        outputStream.write(parcel.marshall());
                    } finally {
                        outputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Sends the same broadcast action and extras as the generic fallback below.
     */
    private void sendSamsungBadge(Context context, int badgeCount) {
        String packageCls = getLauncherActivityName(context);
        if (packageCls != null) {
            Intent intent = new Intent(
                    "android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name",
                    context.getPackageName());
            intent.putExtra("badge_count_class_name",
                    packageCls);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Hands the count to the launcher's settings provider through ContentResolver.call with the
     * "change_badge" method. Exceptions, such as when no such provider exists, are caught and
     * logged.
     */
    private static void sendHuaweiBadge(Context context, int badgeCount) {
        Bundle extras = new Bundle();
        String cname = getLauncherActivityName(context);
        if (cname != null) {
            extras.putString("package", context.getPackageName());
            extras.putString("class", cname);
            extras.putInt("badgenumber", badgeCount);
            try {
                context
                        .getContentResolver()
                        .call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                                "change_badge", null, extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the count, the host package and the launcher activity, but only when the host has a
     * launcher activity.
     */
    private void sendDefaultBadge(Context context, int badgeCount) {
        String packageCls = getLauncherActivityName(context);
        if (packageCls != null) {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", packageCls);
            context.sendBroadcast(intent);
        }
    }


    /**
     * Sums only the current user's map, so an empty map gives 0. It does not clamp: counts 80 and
     * 40 return 120, and updateBadge later caps that at 99.
     */
    public int getTotalBadgeCount() {
        int total = 0;
        if (badgeCounts != null) {
            for (Integer badgeCount : badgeCounts.values()) {
                total += badgeCount;
            }
        }

        return total;
    }

    /**
     * clearData is ignored. The entry is dropped from the current user's map, and the total is
     * saved and sent even if the package had no entry.
     */
    @Override
    public void onPackageRemoved(String pkgName, boolean clearData) {
        if (badgeCounts != null) {
            badgeCounts.remove(pkgName);
        }
        updateBadge(serviceHub.getContext(), getTotalBadgeCount());
    }

    /**
     * Install, update, change and add events leave the counts alone.
     */
    @Override
    public void onPackageInstalled(String pkgName) {

    }

    @Override
    public void onPackageUninstalled(String pkgName) {
        if (badgeCounts != null) {
            badgeCounts.remove(pkgName);
        }
        updateBadge(serviceHub.getContext(), getTotalBadgeCount());
    }

    @Override
    public void onPackageUpdated(String pkgName) {
    }

    /**
     * The userId argument is not used; the package is removed from whichever user's map is
     * current.
     */
    @Override
    public void onPackageUninstalledAsUser(int userId, String pkgName) {
        if (badgeCounts != null) {
            badgeCounts.remove(pkgName);
        }
        updateBadge(serviceHub.getContext(), getTotalBadgeCount());
    }

    @Override
    public void onPackageChanged(String pkgName) {

    }

    @Override
    public void onPackageAddedAsUser(int userId, String pkgName, boolean clearData) {
    }

    /**
     * Like the other removal callbacks, this ignores userId and clearData and resends the
     * recomputed total.
     */
    @Override
    public void onPackageRemovedAsUser(int userId, String pkgName, boolean clearData) {
        if (badgeCounts != null) {
            badgeCounts.remove(pkgName);
        }
        updateBadge(serviceHub.getContext(), getTotalBadgeCount());
    }

    @Override
    public void onPackageInstalledAsUser(int userId, String pkgName) {

    }

    /**
     * Checks one fixed launcher package and returns false when it is not found.
     */
    public boolean hasLenovoLauncher() {
        try {
            if (packageManager.getPackageInfo("com.lenovo.launcher", 0) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
}
