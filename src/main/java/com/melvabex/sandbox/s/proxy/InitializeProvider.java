/*
 * Receives requests from sandboxed processes through ContentProvider.call and passes them to the
 * sandbox activity manager. A request can register a starting process and return its
 * configuration, start an activity, or start a service for a sandbox user. Process registration is
 * throttled per process name by checkRateLimit, whose map is guarded by that method's lock. The
 * query, insert, update, delete and getType methods hold no data and return empty results.
 */
package com.melvabex.sandbox.s.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvabex.sandbox.alt.client.AltClientInfo;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltClientConfig;

import java.util.HashMap;

public class InitializeProvider extends ContentProvider {
    /**
     * Per-process counter: the time of the last accepted request and how many requests were
     * accepted in the current burst.
     */
    class RateEntry {
        public long lastTime;
        public int count;
    }

    private AltActivityManager service;
    private HashMap<String, RateEntry> rateLimits = new HashMap<String, RateEntry>();

    // Rejects a process that asks to be initialized too often within one second
    private synchronized boolean checkRateLimit(String processName, AltClientInfo clientInfo) {
        // A request within 1000 ms of the previous accepted one adds to the count. A gap of 1000
        // ms or more drops the entry, so the next request starts over. Calls at 0, 200, 400, 600
        // and 800 ms reach count 5, so a call at 1000 ms is refused and the entry removed. A null
        // or empty name is never limited.
        if (!TextUtils.isEmpty(processName)) {
            RateEntry entry = rateLimits.get(processName);
            if (entry == null) {
                entry = new RateEntry();
                entry.count = 1;
                entry.lastTime = System.currentTimeMillis();
                rateLimits.put(processName, entry);
            } else {
                if (System.currentTimeMillis() - entry.lastTime < 1000) {
                    if (entry.count >= 5) {
                        rateLimits.remove(processName);
                        return false;
                    } else {
                        entry.count += 1;
                        entry.lastTime = System.currentTimeMillis();
                    }
                } else {
                    rateLimits.remove(processName);
                }
            }
        }
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // onCreate fills service on a background thread, so call fetches it itself if that has not
        // happened yet.
        if (service == null) {
            service = AltActivityManager.getInstance(getContext().getApplicationContext());
        }
        if (extras != null) {
            if ("_sandbox_|_initprocess_".equals(method)) {
                // Bundles that carry the sandbox's own Parcelable classes need this class loader
                // to unmarshal them.
                extras.setClassLoader(getClass().getClassLoader());
                int vpid = extras.getInt("vpid");
                AltClientInfo clientInfo = extras.getParcelable("info");
                int vuid = extras.getInt("vuid");
                String processName = extras.getString("process_name");
                String packageName = extras.getString("package_name");
                Bundle result = new Bundle();
                // On success the result holds config, with altUser looked up from its vuid. If
                // attachProcess returns null the bundle comes back empty, and a throttled request
                // gets err_code -1 instead.
                if (checkRateLimit(processName, clientInfo)) {
                    AltClientConfig config = service.attachProcess(vpid, clientInfo, vuid, packageName, processName);
                    if (config != null) {
                        config.altUser = service.getPackageManager().getUser(config.vuid);
                    }
                    if (config != null) {
                        result.putParcelable("config", config);
                    }
                } else {
                    result.putInt("err_code", -1);
                }
                return result;
            } else if ("_sandbox_|_start_activity_".equals(method)) {
                extras.setClassLoader(getClass().getClassLoader());
                int userId = extras.getInt("vuid");
                Intent intent = extras.getParcelable("intent");
                // Missing extras read as 0 for vuid and null for intent; this command and the
                // service command return no bundle.
                service.startActivityWithoutOptions(userId, intent);
                return null;
            } else if ("_sandbox_|_start_service_".equals(method)) {
                extras.setClassLoader(getClass().getClassLoader());
                int userId = extras.getInt("vuid");
                Intent intent = extras.getParcelable("intent");
                service.startServiceForUser(userId, intent);
                return null;
            }
        }
        // Unknown methods, and any call without extras, go to the base implementation.
        return super.call(method, arg, extras);
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                service = AltActivityManager.getInstance(getContext());
            }
        }).start();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
