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
    private AltActivityManager serviceHub;

    /**
     * 所有APP角标的数量,每个APP只允许有一个角标的数量
     */
    private Map<String, Integer> badgeCounts;

    /**
     * 每个用户的各APP角标数量
     */
    private SparseArray<Map<String, Integer>> userBadgeCounts;

    private PackageManager packageManager;

    /**
     * 桌面角标默认控制器
     */
    private CallbackRegistry.StatusListener badgeListener = new CallbackRegistry.StatusListener() {
        @Override
        public void onStatus(String msg, String statusKey, int val) {
            if (msg != null && msg.length() != 0) {
                badgeCounts.put(msg, val);
                int totalBadgeCounts = 0;

                for (Integer badgeCount : badgeCounts.values()) {
                    totalBadgeCounts += badgeCount;
                }
                updateBadge(serviceHub.getContext(), totalBadgeCounts);
            }
        }
    };

    public AltAppWatcher(AltActivityManager serviceHub) {
        this.serviceHub = serviceHub;
        badgeCounts = new HashMap<>();
        userBadgeCounts = new SparseArray<>();

        // The field is static but reassigned with the same list by every constructor.
        launcherPackages = new String[]{
                "com.tencent.qlauncher.lite",
                "com.tencent.qlauncher",
                "com.tencent.qqlauncher",
                "com.tencent.launcher"
        };
        packageManager = serviceHub.getContext().getPackageManager();
    }

    /**
     * Resolves this app's own launcher activity, retrying without MATCH_DEFAULT_ONLY when no
     * default match exists. Returns null when there is none, and every sender then skips its
     * update.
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

    private void updateBadge(Context context, int badgeCounts) {
        if (badgeCounts > 0) {
            // Clamps the badge to 0..99, for example 150 becomes 99 and -3 becomes 0.
            badgeCounts = Math.max(0, Math.min(badgeCounts, 99));
        } else {
            badgeCounts = 0;
        }
        // The counts are written to disk before any launcher is notified.
        saveBadgeCounts();
        // Tencent and Lenovo launchers are notified whenever they are installed, regardless of the
        // manufacturer branch below. A device can therefore receive more than one badge update.
        if (hasTencentLauncher()) {
            sendTencentBadge(context, badgeCounts);
        }
        if (hasLenovoLauncher()) {
            // Lenovo provider errors are caught so the manufacturer-specific send below still
            // runs.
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
            sendSamsungBadge(context, badgeCounts);
        } else if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            sendHuaweiBadge(context, badgeCounts);
        } else {
            sendDefaultBadge(context, badgeCounts);
        }

    }

    private static String[] launcherPackages;

    public boolean hasTencentLauncher() {
        for (int i = 0; i < launcherPackages.length; i++) {
            try {
                // A missing package throws NameNotFoundException rather than returning null, and
                // the loop then tries the next name.
                if (packageManager.getPackageInfo(launcherPackages[i], 0) != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
        return false;
    }

    public void start() {
        serviceHub.getCallbackRegistry().addListener(badgeListener);
        serviceHub.getPackageManager().addPackageListener(this);
        // Loading replaces the current map with user 0's map when the file has one.
        loadBadgeCounts();
    }


    private static void sendLenovoBadge(Context context, int badgeCounts) {
        ContentValues localContentValues = new ContentValues();
        String className = getLauncherActivityName(context);
        if (className != null) {
            localContentValues.put("package", context.getPackageName());
            localContentValues.put("class", className);
            localContentValues.put("badgecount", badgeCounts);
            localContentValues.put("extraData", "");

            String[] projection = new String[]{"package", "class", "badgecount", "extraData"};
            Cursor query = context.getContentResolver().query(
                    Uri.parse("content://com.lenovo.launcher.badge/lenovo_badges"),
                    projection, "package=?", new String[]{context.getPackageName()}, null);
            // Only an existing row for this package is updated; no row is inserted when none is
            // found.
            if ((query != null) && (query.getCount() > 0)) {
                if (query.moveToFirst()) {
                    context.getContentResolver()
                            .update(Uri.parse("content://com.lenovo.launcher.badge/lenovo_badges"),
                                    localContentValues, "package=?",
                                    new String[]{context.getPackageName()});
                }
            }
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

    private void sendTencentBadge(Context paramContext, int paramInt) {
        String str = getLauncherActivityName(paramContext);
        if (str != null) {
            Intent localIntent = new Intent("com.tencent.qlauncher.action.ACTION_UPDATE_SHORTCUT");
            localIntent.putExtra("info_tips", String.valueOf(paramInt));
            localIntent.putExtra("webappId", paramContext.getPackageName());
            paramContext.sendBroadcast(localIntent);
        }
    }

    private void sendZukBadge(Context paramContext, int paramInt) {
    }

    private void loadBadgeCounts() {
        userBadgeCounts.clear();
        // File layout: user count, then for each user an entry count followed by (package name,
        // count) pairs. It must match saveBadgeCounts.
        File localFile = SandboxPackageManager.getSandboxFile("badgemanager_user.ini");
        if (!localFile.exists()) {
            return;
        }

        Parcel localParcel = Parcel.obtain();
        try {
            FileInputStream localObjectInputStream = new FileInputStream(
                    localFile);

            byte[] arrayOfByte = new byte[(int) localFile.length()];
            int i;
            try {
                i = localObjectInputStream.read(arrayOfByte);
            } finally {
                localObjectInputStream.close();
            }
            // On a short read the load stops and userBadgeCounts stays empty.
            if (i != arrayOfByte.length) {
                return;
            }
            localParcel.unmarshall(arrayOfByte, 0, arrayOfByte.length);
            localParcel.setDataPosition(0);

            int userCount = localParcel.readInt();
            for (int i1 = 0; i1 < userCount; i1++) {
                int j1 = localParcel.readInt();
                Map<String, Integer> usermap = new HashMap<String, Integer>();
                if (j1 > 0) {
                    for (int i2 = 0; i2 < j1; i2++) {
                        String packageName = localParcel.readString();
                        int badgeCount = localParcel.readInt();
                        usermap.put(packageName, badgeCount);
                    }
                }
                // Users are keyed by their position in the file, because the writer stores no user
                // id.
                userBadgeCounts.put(i1, usermap);
            }
            if (userBadgeCounts.get(0) != null) {
                badgeCounts = userBadgeCounts.get(0);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            localParcel.recycle();
        }
    }

    private void sendSonyBadge(Context context, int badgeCounts) {
        boolean showBadge = true;
        // Sony hides the badge for a count of 0 and shows the number otherwise.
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

    private void saveBadgeCounts() {
        // The current map is stored under userId before writing. While userId is still -1 it is
        // stored under -1.
        userBadgeCounts.put(userId, badgeCounts);
        File file = SandboxPackageManager
                .getSandboxFile("badgemanager_user.ini");
        Parcel localParcel = Parcel.obtain();
        try {
            if (userBadgeCounts != null) {
                if (userBadgeCounts.size() > 0) {
                    localParcel.writeInt(userBadgeCounts.size());
                    for (int i = 0; i < userBadgeCounts.size(); i++) {
                        Map<String, Integer> usermap = userBadgeCounts
                                .valueAt(i);
                        if (usermap != null) {
                            localParcel.writeInt(usermap.size());
                            Set<Map.Entry<String, Integer>> entrysetSet = usermap
                                    .entrySet();
                            for (Map.Entry<String, Integer> item : entrysetSet) {
                                String pkgName = item.getKey();
                                int badgeCount = item.getValue();
                                localParcel.writeString(pkgName);
                                localParcel.writeInt(badgeCount);
                            }
                        }
                    }
                    FileOutputStream localFileOutputStream = new FileOutputStream(
                            file);
                    try {
                        // Each save overwrites the whole file.
                        localFileOutputStream.write(localParcel.marshall());
                    } finally {
                        localFileOutputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            localParcel.recycle();
        }
    }

    private void sendSamsungBadge(Context paramContext, int paramInt) {
        String packageCls = getLauncherActivityName(paramContext);
        if (packageCls != null) {
            Intent localIntent = new Intent(
                    "android.intent.action.BADGE_COUNT_UPDATE");
            localIntent.putExtra("badge_count", paramInt);
            localIntent.putExtra("badge_count_package_name",
                    paramContext.getPackageName());
            localIntent.putExtra("badge_count_class_name",
                    packageCls);
            paramContext.sendBroadcast(localIntent);
        }
    }

    private static void sendHuaweiBadge(Context paramContext, int paramInt) {
        Bundle localBundle = new Bundle();
        String cname = getLauncherActivityName(paramContext);
        if (cname != null) {
            localBundle.putString("package", paramContext.getPackageName());
            localBundle.putString("class", cname);
            localBundle.putInt("badgenumber", paramInt);
            try {
                // Errors from the Huawei provider call, for example when it is absent, are caught
                // and logged.
                paramContext
                        .getContentResolver()
                        .call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                                "change_badge", null, localBundle);
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    private void sendDefaultBadge(Context paramContext, int paramInt) {
        String packageCls = getLauncherActivityName(paramContext);
        if (packageCls != null) {
            Intent localIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            localIntent.putExtra("badge_count", paramInt);
            localIntent.putExtra("badge_count_package_name", paramContext.getPackageName());
            localIntent.putExtra("badge_count_class_name", packageCls);
            paramContext.sendBroadcast(localIntent);
        }
    }


    /**
     * Sums the current user's map and returns 0 when there is no map.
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

    @Override
    public void onPackageRemoved(String s, boolean clearData) {
        if (badgeCounts != null) {
            badgeCounts.remove(s);
        }
        updateBadge(serviceHub.getContext(), getTotalBadgeCount());
    }

    @Override
    public void onPackageInstalled(String s) {

    }

    @Override
    public void onPackageUninstalled(String s) {
        if (badgeCounts != null) {
            badgeCounts.remove(s);
        }
        updateBadge(serviceHub.getContext(), getTotalBadgeCount());
    }

    @Override
    public void onPackageUpdated(String s) {
    }

    @Override
    public void onPackageUninstalledAsUser(int userId, String pkgName) {
        // Removes the package from the current map regardless of the userId argument, then
        // re-sends the new total.
        if (badgeCounts != null) {
            badgeCounts.remove(pkgName);
        }
        updateBadge(serviceHub.getContext(), getTotalBadgeCount());
    }

    @Override
    public void onPackageChanged(String s) {

    }

    @Override
    public void onPackageAddedAsUser(int userId, String pkgName, boolean clearData) {
    }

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
