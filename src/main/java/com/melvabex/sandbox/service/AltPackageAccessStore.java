/*
 * Remembers, for each user id, which packages have been launched at least once, and keeps that
 * record in the default shared preferences. The singleton loads the stored sets when it is built.
 * markLaunched adds a package and, the first time it does so, may send a first-launch broadcast to
 * the installer before scheduling a save. Saves are debounced on the main looper, so a burst of
 * changes leads to one write of the full state. Every read and write of the in-memory map
 * synchronizes on that map.
 */
package com.melvabex.sandbox.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melvabex.sandbox.utilities.MyLog;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 * 存储 启动 状态
 */

public class AltPackageAccessStore {
    private SharedPreferences preferences;
    /**
     * Maps a user id to the set of launched package names; the map also serves as the lock for all
     * access.
     */
    private SparseArray<Set<String>> launchApps;
    private static AltPackageAccessStore instance;
    private Context context;
    /**
     * Bound to the main looper, so debounced saves run on the main thread.
     */
    private Handler handler;

    private AltPackageAccessStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        launchApps = new SparseArray<>();
        this.context = context;
        handler = new Handler(Looper.getMainLooper(), new SaveCallback());
        loadLaunchApps();
    }

    /**
     * Lazily builds one instance from the application context. Once it exists, the context
     * argument of later calls is not used.
     */
    public static synchronized AltPackageAccessStore getInstance(Context context) {
        if (instance == null) {
            instance = new AltPackageAccessStore(context.getApplicationContext());
        }

        return instance;
    }


    private void loadLaunchApps() {
        // The stored value is a marshalled Parcel kept as an ISO-8859-1 string. It holds the user count,
        // then for each user the id, the package count and the package names. A missing or empty
        // value means nothing has been launched yet.
        String string = preferences.getString("SP_LAUNCHAPPS", "");
        if (!TextUtils.isEmpty(string)) {
            Parcel parcel = null;
            try {
                // ISO-8859-1 maps each byte to one char and back, so the raw parcel bytes survive
                // being stored as a string.
                byte[] bytes = string.getBytes("ISO-8859-1");
                parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);

                int userCount = parcel.readInt();
                for (int i = 0; i < userCount; i++) {
                    int userId = parcel.readInt();
                    int pkgCount = parcel.readInt();
                    Set<String> pkgSet = new HashSet<>();
                    launchApps.put(userId, pkgSet);
                    for (int j = 0; j < pkgCount; j++) {
                        pkgSet.add(parcel.readString());
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } finally {
                if (parcel != null) {
                    parcel.recycle();
                }
            }
        }
    }

    private class SaveCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Only message 1 triggers a save.
            if (message.what == 1) {
                saveLaunchApps();
            }
            return false;
        }
    }

    /**
     * Cancels any pending save before scheduling a new one: changes at 0 s and 2 s give a single
     * save at about 5 s.
     */
    private void scheduleSave() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Copies the map into a parcel under the lock, then stores it outside the lock with apply(),
     * which writes asynchronously. A null set is written as a count of 0, which loading turns into
     * an empty set.
     */
    private void saveLaunchApps() {
        Parcel parcel = Parcel.obtain();
        synchronized (launchApps) {
            int N = launchApps.size();
            parcel.writeInt(N);
            for (int i = 0; i < N; i++) {
                parcel.writeInt(launchApps.keyAt(i));
                Set<String> apps = launchApps.valueAt(i);
                if (apps != null) {
                    parcel.writeInt(apps.size());
                    for (String pkg : apps) {
                        parcel.writeString(pkg);
                    }
                } else {
                    parcel.writeInt(0);
                }
            }
        }
        parcel.setDataPosition(0);
        byte[] bytes = parcel.marshall();
        if (bytes != null) {
            try {
                preferences.edit().putString("SP_LAUNCHAPPS", new String(bytes, "ISO-8859-1")).apply();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        parcel.recycle();
    }

    /**
     * Sends only when the recorded installer is one fixed package and the delegate's
     * checkPermission, if a delegate is set, returns false; with no delegate the flag stays false.
     * The broadcast goes to the installer, names the package in a package: URI and carries uid and
     * user handle 0.
     */
    private void sendFirstLaunchBroadcast(int userId, String packageName) {
        String senderPackageName = AltActivityManager.getInstance(context).getPackageManager()
                .getInstallerPackageName(userId, packageName);
        boolean extraFlag = false;
        if (AltActivityManager.getDelegate() != null) {
            extraFlag = AltActivityManager.getDelegate().checkPermission(userId, packageName, senderPackageName);
        }

        if (TextUtils.equals(senderPackageName, "com.android.vending") && !extraFlag) {
            MyLog.i("send android.intent.action.PACKAGE_FIRST_LAUNCH pkg=%s", packageName);
            Intent intent = new Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH,
                    Uri.fromParts("package", packageName, null));
            intent.setPackage(senderPackageName);
            intent.putExtra(Intent.EXTRA_UID, 0);
            intent.putExtra(Intent.EXTRA_USER_HANDLE, 0);

            AltActivityManager.getInstance(context).sendIntentBroadcast(userId, intent);
        }
    }

    /**
     * An unknown user or package gives false.
     */
    public boolean hasLaunched(int usrid, String packageName) {
        boolean hasLaunched = false;
        synchronized (launchApps) {
            Set<String> apps = launchApps.get(usrid);
            hasLaunched = apps != null && apps.contains(packageName);
        }
        return hasLaunched;
    }

    /**
     * Only the first mark of a package for a user sends the broadcast and schedules a save, and
     * repeated marks change nothing. The broadcast is sent after the lock is released.
     */
    public void markLaunched(int usrid, String packageName) {
        boolean mark = false;
        synchronized (launchApps) {
            Set<String> apps = launchApps.get(usrid);
            if (apps == null) {
                apps = new HashSet<>();
                launchApps.put(usrid, apps);
            }
            mark = apps.add(packageName);
        }
        if (mark) {
            sendFirstLaunchBroadcast(usrid, packageName);
            scheduleSave();
        }
    }

    /**
     * An unknown user or package does nothing. A removal schedules a save, and the next
     * markLaunched for that package counts as a first launch again.
     */
    public void clearLaunched(int usrid, String packageName) {
        boolean clear = false;
        synchronized (launchApps) {
            Set<String> apps = launchApps.get(usrid);
            if (apps != null && apps.remove(packageName)) {
                clear = true;
            }
        }
        if (clear) {
            scheduleSave();
        }
    }
}
