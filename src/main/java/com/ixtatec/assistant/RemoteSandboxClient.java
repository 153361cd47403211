package com.ixtatec.assistant;

import android.os.RemoteException;

import com.melvabex.sandbox.service.PersistentStorage;

/**
 * Wraps the remote PersistentStorage so callers never see RemoteException; each failed call is
 * logged and mapped to a fallback value.
 */
public class RemoteSandboxClient {
    private static RemoteSandboxClient instance = null;
    private PersistentStorage service;

    private RemoteSandboxClient(PersistentStorage service) {
        this.service = service;
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the service is fetched once
     * and kept for the process lifetime.
     */
    public synchronized static RemoteSandboxClient getInstance() {
        if (instance == null) {
            PersistentStorage storage = ServiceManager2.getInstance().getPersistentStorage();
            instance = new RemoteSandboxClient(storage);
        }
        return instance;
    }

    /**
     * Returns -1 when the remote call fails, so -1 cannot be told apart from a remote -1.
     */
    public int sendData(byte[] data) {
        try {
            return service.sendData(data);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    public void setEnabled(boolean flag) {
        try {
            service.setEnabled(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null on a failed call; callers must check before reading the array.
     */
    public byte[] receiveData(){
        try {
            return service.receiveData();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    public void reset(){
        try {
            service.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public int getStatus(){
        try {
            return service.getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    public long getTime(){
        try {
            return service.getTime();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1L;
        }
    }

    /**
     * A failed call reports false, the same as a stopped service.
     */
    public boolean isRunning() {
        try {
            return service.isRunning();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

}
