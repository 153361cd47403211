/*
 * Keeps per-user overrides for system, secure and global settings, loaded lazily from a per-user
 * file and written back in the background. getSetting returns an override when the user's map
 * holds the key and otherwise reads the device setting through the ContentResolver. putSetting
 * changes the map and schedules a save. Saves run on a HandlerThread created on demand and are
 * coalesced per user with a five-second delay; the thread quits after a minute with nothing
 * pending. Map and thread state is guarded by the SettingsCache class monitor, which every
 * instance shares.
 */
package com.melvabex.sandbox.service;

import android.content.ContentResolver;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixtatec.assistant.SandboxPackageManager;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SettingsCache {
    private AltActivityManager service;
    private ContentResolver resolver;

    private SparseArray<Map<String, String>> systemSettings;
    private SparseArray<Map<String, String>> secureSettings;
    private SparseArray<Map<String, String>> globalSettings;

    /**
     * Indexed by the type argument: 0 system, 1 secure, 2 global. Any other type throws
     * ArrayIndexOutOfBoundsException.
     */
    private SparseArray<Map<String, String>>[] settingsByType;

    private HandlerThread handlerThread;
    private SaveHandler saveHandler;

    /**
     * Message what 1 saves the user given in arg1. Message what 2 shuts the save thread down if no
     * save is pending.
     */
    private class SaveHandler extends Handler {
        public SaveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    saveSettings(msg.arg1);
                    break;
                case 2:
                    synchronized (SettingsCache.class) {
                        // A save queued after the quit message was posted keeps the thread alive,
                        // and the next completed save posts a fresh quit message.
                        if (!hasMessages(1)) {
                            // Clears any further quit messages still queued so they cannot act on
                            // a handler that has been discarded.
                            removeMessages(2);
                            handlerThread.quit();
                            handlerThread = null;
                            saveHandler = null;
                        }
                    }
                    break;
            }
        }
    }

    public SettingsCache(AltActivityManager service) {
        this.systemSettings = new SparseArray<>();
        this.secureSettings = new SparseArray<>();
        this.globalSettings = new SparseArray<>();
        this.settingsByType = new SparseArray[]{
                systemSettings,
                secureSettings,
                globalSettings,
        };
        this.service = service;
        this.resolver = service.getContext().getContentResolver();
    }

    /**
     * Installs empty maps for the user before reading. A missing, short or unreadable file
     * therefore leaves empty maps cached, and the file is not read again. File layout: an int
     * version, then three sections in system, secure, global order, each an int count followed by
     * that many key and value strings.
     */
    private void loadSettings(int userId) {
        Map<String, String> systemSetting = new HashMap<>();
        Map<String, String> secureSetting = new HashMap<>();
        Map<String, String> globalSetting = new HashMap<>();

        systemSettings.put(userId, systemSetting);
        secureSettings.put(userId, secureSetting);
        globalSettings.put(userId, globalSetting);

        String settingsFile = SandboxPackageManager.getSettingsFile(userId);
        File file = new File(settingsFile);
        if (file.exists()) {
            byte[] data = new byte[(int) file.length()];
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                if (inputStream.read(data) != data.length) {
                    MyLog.e("failed to read settings config");
                    return;
                } else {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                            inputStream = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                data = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (data == null) {
                return;
            }
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                int version = parcel.readInt();
                // A file whose version is above 1 is skipped, and the user's maps stay empty.
                if (version > 1) {
                    MyLog.e("failed to read settings config  filev=%d  curv=%d", 1, version);
                } else {
                    int count;
                    count = parcel.readInt();
                    for (int i=0;i<count;i++) {
                        String key = parcel.readString();
                        String value = parcel.readString();
                        systemSetting.put(key, value);
                    }
                    count = parcel.readInt();
                    for (int i=0;i<count;i++) {
                        String key = parcel.readString();
                        String value = parcel.readString();
                        secureSetting.put(key, value);
                    }
                    count = parcel.readInt();
                    for (int i=0;i<count;i++) {
                        String key = parcel.readString();
                        String value = parcel.readString();
                        globalSetting.put(key, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
    }

    /**
     * A null map is written as count 0 so that the three-section layout still lines up when
     * loaded.
     */
    private void writeSettingsMap(Map<String, String> map, Parcel parcel) {
        if (map != null) {
            parcel.writeInt(map.size());
            for (String key : map.keySet()) {
                parcel.writeString(key);
                parcel.writeString(map.get(key));
            }
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * The user's system map object is the message token, so removeMessages cancels only that
     * user's pending save. Each put within five seconds pushes the write back; puts at 0s and 3s
     * give one write at 8s.
     */
    private void scheduleSave(int userId) {
        synchronized (SettingsCache.class) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("save");
                handlerThread.start();
                saveHandler = new SaveHandler(handlerThread.getLooper());
            }
            Object token = systemSettings.get(userId);
            saveHandler.removeMessages(1, token);
            saveHandler.sendMessageDelayed(saveHandler.obtainMessage(1, userId, 0, token), 5*1000);
        }
    }

    /**
     * Runs on the save thread. It serialises the maps under the lock, then writes the file outside
     * it, leading with version 1, which loadSettings accepts.
     */
    private void saveSettings(int userId) {
        Parcel parcel = Parcel.obtain();
        try {
            String settingsFile = SandboxPackageManager.getSettingsFile(userId);
            parcel.writeInt(1);
            synchronized (SettingsCache.class) {
                writeSettingsMap(systemSettings.get(userId), parcel);
                writeSettingsMap(secureSettings.get(userId), parcel);
                writeSettingsMap(globalSettings.get(userId), parcel);
            }

            byte[] data = parcel.marshall();
            if (data != null && data.length > 0) {
                try {
                    File file = new File(settingsFile);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    MyLog.e("failed to save user settings config");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        // When no save is pending, a quit is scheduled for one minute later.
        if (!saveHandler.hasMessages(1)) {
            saveHandler.sendEmptyMessageDelayed(2, 60*1000);
        }
    }

    /**
     * type must be 0, 1 or 2. A key present in the user's map wins even when its value is null, so
     * a stored null hides the device value.
     */
    public String getSetting(int userId, int type, String name) {
        Map<String, String> setting;
        synchronized (SettingsCache.class) {
            setting = settingsByType[type].get(userId);
            if (setting == null) {
                loadSettings(userId);
                setting = settingsByType[type].get(userId);
            }
            if (setting.containsKey(name)) {
                return setting.get(name);
            }
        }
        String value = null;
        switch (type) {
            case 0:
                value = Settings.System.getString(resolver, name);
                break;
            case 1:
                value = Settings.Secure.getString(resolver, name);
                break;
            case 2: {
                // Settings.Global exists from API 17. On older releases a global lookup without an
                // override returns null.
                if (Build.VERSION.SDK_INT >= 17) {
                    value = Settings.Global.getString(resolver, name);
                }
                break;
            }
        }
        return value;
    }

    /**
     * Only a changed value is stored and saved. TextUtils.equals accepts nulls, so writing null
     * for an absent key stores nothing, because get already returns null for it.
     */
    public void putSetting(int userId, int type, String name, String value) {
        synchronized (SettingsCache.class) {
            Map<String, String> setting = settingsByType[type].get(userId);
            if (setting == null) {
                loadSettings(userId);
            }
            setting = settingsByType[type].get(userId);
            if (!TextUtils.equals(setting.get(name), value)) {
                setting.put(name, value);
                scheduleSave(userId);
            }
        }
    }
}
