package com.melvabex.sandbox.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The server side of PersistentStorage: one block of bytes kept in the host's files folder, and
 * one flag kept in the host's preferences. It adds itself to the registry as "persistent".
 */
public class AltPersistentStorage extends PersistentStorage.Stub {
    private final File file;
    private final SharedPreferences prefs;

    public AltPersistentStorage(ServiceRegistry registry, Context context) {
        this.file = new File(context.getFilesDir(), "persistent_storage");
        this.prefs = context.getSharedPreferences("persistent_storage", Context.MODE_PRIVATE);
        registry.addService("persistent", asBinder());
    }

    /**
     * Replaces the stored bytes; returns the number of bytes written, or -1 on a write error.
     */
    @Override
    public synchronized int store(byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return data.length;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns null when nothing is stored or the file can't be read.
     */
    @Override
    public synchronized byte[] load() {
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void setFlag(boolean flag) {
        prefs.edit().putBoolean("flag", flag).apply();
    }

    @Override
    public synchronized void clear() {
        file.delete();
    }

    /**
     * The number of bytes stored.
     */
    @Override
    public synchronized int count() {
        return (int) file.length();
    }

    @Override
    public synchronized long lastModified() {
        return file.lastModified();
    }

    @Override
    public boolean isFlagSet() {
        return prefs.getBoolean("flag", false);
    }
}
