/*
 * Wraps a remote PersistentStorage service behind a lazily created singleton, so callers never
 * handle RemoteException themselves. Each method forwards one call to the service, logs any
 * RemoteException and returns a fallback value instead: -1, -1L, null or false, or nothing for
 * void methods.
 */
package com.ixtatec.assistant;

import android.os.RemoteException;

import com.melvabex.sandbox.service.PersistentStorage;

public class RemoteSandboxClient {
    private static RemoteSandboxClient instance = null;
    private PersistentStorage service;

    private RemoteSandboxClient(PersistentStorage service) {
        this.service = service;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The storage is fetched
     * from RemoteServiceHolder once and kept for the life of the singleton.
     */
    public synchronized static RemoteSandboxClient getInstance() {
        if (instance == null) {
            PersistentStorage storage = RemoteServiceHolder.getInstance().getPersistentService();
            instance = new RemoteSandboxClient(storage);
        }
        return instance;
    }

    /**
     * Returns the result of store, or -1 if the remote call fails.
     */
    public int sendData(byte[] data) {
        try {
            return service.store(data);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * A failed setFlag is only logged, so callers get no signal; isRunning reads the flag back
     * through isFlagSet.
     */
    public void setEnabled(boolean flag) {
        try {
            service.setFlag(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the remote load fails.
     */
    public byte[] receiveData(){
        try {
            return service.load();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    public void reset(){
        try {
            service.clear();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public int getStatus(){
        try {
            return service.count();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Returns -1L when the remote call fails.
     */
    public long getTime(){
        try {
            return service.lastModified();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1L;
        }
    }

    public boolean isRunning() {
        try {
            return service.isFlagSet();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

}
