/*
 * Checks the server for a newer version of a package and prompts the user to upgrade. checkUpgrade
 * fetches the upgrade info on a new thread and posts it to a handler on the main looper. The
 * handler compares the latest version code with the installed one, then shows a dialog for an
 * Activity or opens the market link directly. Forced upgrades get a dialog whose confirm button
 * does not close it; optional ones are limited by a timestamp in the cache directory, written by
 * recordCheckTime and read by hasRecentCheck.
 */
package com.ixtatec.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.melvabex.sandbox.p.FileUtils;
import com.melvabex.sdk.business.upgrade.bean.UpgradeInfo;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpgradeManager {

    public static void checkUpgrade(final Context context, final String packageName) {
        // The handler uses the main looper so handleMessage, and any dialog it shows, runs on the
        // UI thread while the request runs on the background thread.
        final UpgradeHandler handler = new UpgradeHandler(context, packageName, Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = ApiClient.request("/box/app/get_upgrade_info", null);
                UpgradeInfo upgradeInfo = null;
                if (!TextUtils.isEmpty(resp)) {
                    upgradeInfo = JsonParser.fromJson(resp, UpgradeInfo.class);
                }
                // When no UpgradeInfo is obtained, no message is sent and the check ends silently.
                if (upgradeInfo != null) {
                    handler.obtainMessage(UpgradeHandler.UPGRADE_INFO, upgradeInfo).sendToTarget();
                }
            }
        }).start();
    }

    private static class UpgradeHandler extends Handler {
        public static final int UPGRADE_INFO = 0x01;
        /**
         * Holding the context weakly keeps a pending message from keeping it alive; if it has been
         * collected, the message is dropped.
         */
        WeakReference<Context> contextRef;
        String packageName;

        public UpgradeHandler(Context context, String packageName, Looper looper) {
            super(looper);
            this.packageName = packageName;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Context context = contextRef.get();
            if (context != null) {
                switch (msg.what) {
                    case UPGRADE_INFO:
                        UpgradeInfo upgradeInfo = (UpgradeInfo) msg.obj;
                        // Optional upgrades are prompted at most once a day
                        if (upgradeInfo != null && upgradeInfo.getData() != null
                                && (upgradeInfo.getData().getEnforce() != UpgradeInfo.UNFORCE || !hasRecentCheck(context))) {
                            // Forced upgrades skip the daily limit and are prompted on every
                            // check. getVersionCode returns 0 when the package cannot be read, so
                            // any positive latest version code then counts as newer.
                            if (upgradeInfo.getData().getLatestVerCode() > getVersionCode(context, packageName)) {
                                final String uri = upgradeInfo.getData().getGpMarketUrl();
                                if (context instanceof Activity) {
                                    showUpgradeDialog(context, upgradeInfo.getData().getLatestDes()
                                            , uri, upgradeInfo.getData().getEnforce());
                                } else {
                                    // A context that is not an Activity cannot host the dialog, so
                                    // the market link is opened directly and no check time is
                                    // recorded.
                                    UpgradeLauncher.open(context, uri, "");
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    public static void showUpgradeDialog(final Context context, String info, final String gpMarketUrl, final int forceLevel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(info);
        builder.setPositiveButton(R.string.upgrade_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UpgradeLauncher.open(context, gpMarketUrl, "");
                        // For an optional upgrade the confirm button also closes the dialog; for a
                        // forced one the listener set below replaces this one.
                        if (forceLevel == UpgradeInfo.UNFORCE) {
                            dialog.dismiss();
                        }
                    }
                });
        if (UpgradeInfo.UNFORCE == forceLevel) {
            builder.setNegativeButton(R.string.upgrade_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().setCanceledOnTouchOutside(true);
            builder.setCancelable(false);
        } else {
            builder.setCancelable(false);
            builder.create().setCanceledOnTouchOutside(false);
        }

        // The dialog is shown only on an Activity that is not finishing; otherwise nothing is
        // shown and no time is recorded.
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertDialog dialog = builder.create();
            dialog.show();
            if (UpgradeInfo.UNFORCE == forceLevel) {
                // Only an optional prompt that was actually shown starts the one-day wait checked
                // by hasRecentCheck.
                recordCheckTime(context);
            } else {
                // An AlertDialog button dismisses its dialog after its listener has run: the
                // forced dialog's button takes the click itself, so the dialog stays.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UpgradeLauncher.open(context, gpMarketUrl, "");
                    }
                });
            }
        }

    }

    // The last prompt time is stored as the name of a directory in the cache
    private static boolean hasRecentCheck(Context context) {
        boolean result = false;
        File upgradeDir = new File(context.getCacheDir(), UpgradeManager.class.getSimpleName());
        if (upgradeDir.exists()) {
            File[] checkDirs = upgradeDir.listFiles();
            File checkFile;
            if (checkDirs != null && checkDirs.length > 0) {
                // Only the first entry is read; recordCheckTime deletes the folder before writing,
                // so it normally holds a single entry.
                checkFile = checkDirs[0];
                if (checkFile != null) {
                    String checkTimeStr = checkFile.getName();
                    if (!TextUtils.isEmpty(checkTimeStr)) {
                        try {
                            Long checkTime = Long.valueOf(checkTimeStr);
                            // Example: a folder named 1000 checked at time 1000 + 3,600,000 gives
                            // a difference of 3,600,000, within 86,400,000, so the check counts as
                            // recent; a name that is not a number leaves the result false.
                            result = System.currentTimeMillis() - checkTime <= 1000 * 60 * 60 * 24;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        return result;
    }

    private static int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    packageName, 0);
            versionCode = info.versionCode;
        } catch (Exception ignored) {
        }
        return versionCode;
    }

    private static void recordCheckTime(Context context) {
        File upgradeDir = new File(context.getCacheDir(), UpgradeManager.class.getSimpleName());
        // Removing the folder first drops the previous timestamp, so the new one is the only
        // entry.
        FileUtils.rm(upgradeDir);
        File recordDir = new File(upgradeDir, String.valueOf(System.currentTimeMillis()));
        recordDir.mkdirs();
    }
}
