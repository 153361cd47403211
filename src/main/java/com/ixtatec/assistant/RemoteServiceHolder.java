/*
 * Process-wide singleton that hands out binders and interfaces for the engine's named services
 * through ServiceManager2. setService must be called before any lookup, because every getter
 * dereferences service. getService looks up any name afresh each time. The download,
 * package-installer and persistent getters each wrap the binder for a fixed name in its interface
 * and keep it in a static map keyed by that name, so later calls reuse it.
 */
package com.ixtatec.assistant;

import android.os.IBinder;
import android.os.RemoteException;

import com.melvabex.sandbox.download.IAltDownloadManager;
import com.melvabex.sandbox.service.PersistentStorage;
import com.melvabex.sandbox.service.ServiceManager2;

import java.util.HashMap;

public class RemoteServiceHolder {

    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile RemoteServiceHolder instance;

    private ServiceManager2 service;
    /**
     * Static and never cleared, so cached interfaces stay in place even after setService installs
     * another manager.
     */
    private static HashMap<String,Object> cache = new HashMap();


    private RemoteServiceHolder()
    {

    }

    public static RemoteServiceHolder getInstance()
    {
        if(instance == null)
        {
            synchronized (RemoteServiceHolder.class)
            {
                // Checked again inside the lock, so two threads racing here create only one
                // instance.
                if(instance == null)
                {
                    instance = new RemoteServiceHolder();
                }
            }
        }

        return instance;
    }

    public void setService(ServiceManager2 service)
    {
        this.service = service;
    }

    /**
     * The binder the engine hands out under name, or null when it has none.
     */
    public IBinder getService(String name)
    {
        try {
            return service.getService(name);
        } catch (RemoteException e) {
            // RemoteException is turned into null, so a failed lookup and a missing service look
            // the same.
            return null;
        }
    }

    public IAltDownloadManager getDownloadManager()
    {
        String key = "download";
        Object o = cache.get(key);
        IAltDownloadManager result = null;
        // A cached null reads the same as no entry, so a lookup that gave null is tried again on
        // the next call.
        if(o != null)
        {
            result = (IAltDownloadManager) o;
        }
        else {

            try {

                result = IAltDownloadManager.AltDownloadManagerStub.asInterface(service.getService(key));
                // Cached under the service name itself. On RemoteException nothing is stored and
                // null is returned.
                cache.put(key,result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public com.melvabex.sandbox.s.packageinstaller.AltPackageInstaller getPackageInstaller()
    {
        String key = "packageinstaller";
        Object o = cache.get(key);
        com.melvabex.sandbox.s.packageinstaller.AltPackageInstaller result = null;
        if(o != null)
        {
            result = (com.melvabex.sandbox.s.packageinstaller.AltPackageInstaller) o;
        }
        else {

            try {

                result = com.melvabex.sandbox.s.packageinstaller.AltPackageInstaller.Stub.asInterface(service.getService(key));
                // Cached the same way as getDownloadManager, under "packageinstaller".
                cache.put(key,result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    public PersistentStorage getPersistentService()
    {
        String key = "persistent";
        Object o = cache.get(key);
        PersistentStorage result = null;
        if(o != null)
        {
            result = (PersistentStorage) o;
        }
        else {

            try {

                result = PersistentStorage.Stub.asInterface(service.getService(key));
                // Cached the same way, under "persistent".
                cache.put(key,result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
