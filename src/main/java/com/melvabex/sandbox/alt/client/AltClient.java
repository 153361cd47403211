/*
 * Defines a Binder interface between sandbox processes, with a hand-written Stub and proxy that
 * follow the usual AIDL layout. A caller holding an IBinder goes through Stub.asInterface, which
 * returns the local object when the binder lives in the same process and otherwise wraps it in
 * Proxy2. Each Proxy2 method writes the interface token and its arguments into a Parcel, transacts
 * with one of the TRANSACTION_ codes and reads the reply. On the receiving side, Stub.onTransact
 * checks the token, reads the same fields in the same order and calls the matching method on the
 * implementation. A nullable Parcelable argument travels as an int of 1 or 0 followed by the
 * object when present. Both sides must agree on this framing, on the descriptor string and on
 * every code.
 */
package com.melvabex.sandbox.alt.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.melvabex.sandbox.service.PendingResultInfo;

import java.util.List;

public interface AltClient extends IInterface {

    /**
     * Base class for the receiving side; an implementation extends it and supplies the interface
     * methods, which onTransact calls.
     */
    public static abstract class Stub extends Binder implements AltClient
    {
        public Stub()
        {
            // Registering under the descriptor lets queryLocalInterface on this same binder return
            // the object, so calls within the process skip parceling.
            attachInterface(this, "com.melvabex.sandbox.c.client.IAltClient");
        }

        /**
         * Returns null for a null binder, the local object when it implements AltClient, and
         * otherwise a Proxy2 that marshals every call.
         */
        public static AltClient asInterface(IBinder obj)
        {
            if (obj == null)
                return null;

            IInterface localInterface = obj.queryLocalInterface("com.melvabex.sandbox.c.client.IAltClient");
            
            if ((localInterface != null) && ((localInterface instanceof AltClient))){
                return (AltClient)localInterface;
            } else {
                return new Proxy2(obj);
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            // Each case must read arguments in the exact order the matching Proxy2 method writes
            // them; reading them in a different order would misread the parcel.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers descriptor queries with the same string the proxy writes as its
                    // interface token.
                    reply.writeString("com.melvabex.sandbox.c.client.IAltClient");
                    return true;
                }
                
                case TRANSACTION_getPid:
                {
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // SecurityException if it does not match.
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    int pid = getPid();
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before it reads any value.
                    reply.writeNoException();
                    reply.writeInt(pid);
                    return true;
                }
    
                case TRANSACTION_killAll:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    // The proxy sends this call one-way with no reply parcel, so nothing is
                    // written back.
                    killAll();
                    return true;
                }
    
                case TRANSACTION_startService:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    IBinder service = data.readStrongBinder();
                    Intent intent;
    
                    // A nonzero presence int means an Intent follows; zero means the caller passed
                    // null.
                    if (data.readInt() != 0)
                        intent = Intent.CREATOR.createFromParcel(data);
                    else
                        intent = null;
                    Bundle extra;
    
                    if (data.readInt() != 0)
                        extra = Bundle.CREATOR.createFromParcel(data);
                    else
                        extra = null;
    
                    boolean result = startService(service, intent, extra);
    
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and the proxy turns any nonzero value back
                    // into true.
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
    
                case TRANSACTION_startServices:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    IBinder service = data.readStrongBinder();
                    // The typed array carries its own length and per-element markers, so no
                    // separate presence int comes before it.
                    Intent[] intents = data.createTypedArray(Intent.CREATOR);
                    Bundle extra;
    
                    if (data.readInt() != 0)
                        extra = Bundle.CREATOR.createFromParcel(data);
                    else
                        extra = null;
    
                    boolean result = startServices(service, intents, extra);
    
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
    
                case TRANSACTION_registerClient:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    IBinder service = data.readStrongBinder();
                    registerClient(service);
                    reply.writeNoException();
                    return true;
                }
    
                case TRANSACTION_bindService:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    // The order here is string, then binder, then an optional Intent, matching
                    // Proxy2.bindService.
                    String pkg = data.readString();
                    IBinder service = data.readStrongBinder();
                    Intent intent;
    
                    if (data.readInt() != 0)
                        intent = Intent.CREATOR.createFromParcel(data);
                    else
                        intent = null;
    
                    bindService(pkg, service, intent);
    
                    reply.writeNoException();
                    return true;
                }
    
                case TRANSACTION_dispatchReceiver:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    ComponentName cn;
                    PendingResultInfo info;
                    Intent intent;
    
                    // Three optional parcelables arrive in the order component, pending-result
                    // info, intent; each has its own presence int.
                    if (data.readInt() != 0)
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    else
                        cn = null;
    
                    if (data.readInt() != 0)
                        info = PendingResultInfo.CREATOR.createFromParcel(data);
                    else
                        info = null;
    
                    if (data.readInt() != 0)
                        intent = Intent.CREATOR.createFromParcel(data);
                    else
                        intent = null;
    
                    dispatchReceiver(cn, info, intent);
    
    
                    reply.writeNoException();
                    return true;
                }
    
                case TRANSACTION_isComponentRunning:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    ComponentName cn;
    
                    if (data.readInt() != 0)
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    else
                        cn = null;
    
                    // The plain int type comes after the optional component, as the proxy writes
                    // it.
                    int type = data.readInt();
    
                    boolean result = isComponentRunning(cn, type);
    
                    reply.writeNoException();
    
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
    
                case TRANSACTION_getUidForPackage:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    String name = data.readString();
                    int uid = getUidForPackage(name);
    
                    reply.writeNoException();
                    reply.writeInt(uid);
                    return true;
                }
    
                case TRANSACTION_getClientList:
                {
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    // writeList tags each element with its type, so readArrayList on the proxy
                    // side can rebuild the elements.
                    List list = getClientList();
    
                    reply.writeNoException();
                    reply.writeList(list);
                    return true;
                }
    
                case TRANSACTION_attachClientWithComponent:{
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    // The raw binder is turned back into an AltClient: the local object if the
                    // client lives in this process, a proxy otherwise, or null if a null binder
                    // was sent.
                    AltClient client = AltClient.Stub.asInterface(data.readStrongBinder());
                    IBinder token = data.readStrongBinder();
                    ComponentName main;
                    if (data.readInt() != 0)
                        main = ComponentName.CREATOR.createFromParcel(data);
                    else
                        main = null;
    
                    attachClientWithComponent(client, token, main);
    
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_attachClient:{
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    AltClient client = AltClient.Stub.asInterface(data.readStrongBinder());
                    IBinder token = data.readStrongBinder();
    
                    attachClient(client, token);
    
                    reply.writeNoException();
                    return true;
                }
    
                case TRANSACTION_grantUriPermission:{
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    String pkg = data.readString();
                    String tgtPkg = data.readString();
                    // Three strings, any of which may be null, come before the Uri and its
                    // presence int.
                    String type = data.readString();
                    Uri uri;
    
                    if (data.readInt() != 0)
                        uri = Uri.CREATOR.createFromParcel(data);
                    else
                        uri = null;
    
                    grantUriPermission(pkg, tgtPkg, type, uri);
    
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_acquireProvider:{
                    data.enforceInterface("com.melvabex.sandbox.c.client.IAltClient");
                    ProviderInfo info;
                    if (data.readInt() != 0)
                        info = ProviderInfo.CREATOR.createFromParcel(data);
                    else
                        info = null;
    
                    // The returned binder, which may be null, is sent back as a strong reference.
                    IBinder bInfo = acquireProvider(info);
    
                    reply.writeNoException();
                    reply.writeStrongBinder(bInfo);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
            
        }

        /**
         * Caller side: each method obtains its parcels, and the finally block recycles them even
         * when transact or readException throws.
         */
        private static class Proxy2
                implements AltClient
        {
            private IBinder remote;

            Proxy2(IBinder b)
            {
                this.remote = b;
            }

            @Override
            public IBinder asBinder()
            {
               // Returning the remote binder means that passing this proxy into another call sends
               // the original reference, not a wrapper.
               return remote;
            }

            @Override
            public int getPid() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int pid;
                try
                {
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    // A call with flags 0 is synchronous and blocks until the remote onTransact
                    // returns.
                    this.remote.transact(Stub.TRANSACTION_getPid, _data, _reply, 0);
                    // readException rethrows any exception the remote wrote in place of the
                    // no-exception header, before the pid is read.
                    _reply.readException();
                    pid = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return pid;
            }

            @Override
            public void killAll() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    // FLAG_ONEWAY returns without waiting and has no reply parcel, so errors in
                    // the remote killAll are not reported here.
                    remote.transact(Stub.TRANSACTION_killAll, _data, null, IBinder.FLAG_ONEWAY);

                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public boolean startService(IBinder sandboxService, Intent intent, Bundle extra)
                    throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean b = false;
                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    _data.writeStrongBinder(sandboxService);
                    // A null intent writes only 0; a non-null intent writes 1 and then its fields,
                    // which is the framing the stub checks.
                    if (intent != null){
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
    
                    if (extra != null){
                        _data.writeInt(1);
                        extra.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_startService, _data, _reply, 0);
    
                    _reply.readException();
                    b = _reply.readInt() != 0 ? true: false;
                    return b;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean startServices(IBinder sandboxService, Intent[] intents, Bundle extra)
                    throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean b = false;
                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    _data.writeStrongBinder(sandboxService);
                    // A null array or null elements are encoded by writeTypedArray itself.
                    _data.writeTypedArray(intents, 0);

                    if (extra != null){
                        _data.writeInt(1);
                        extra.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_startServices, _data, _reply, 0);
    
                    _reply.readException();
                    b = _reply.readInt() != 0 ? true: false;
                    return b;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerClient(IBinder binderInfo) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try
                {
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    _data.writeStrongBinder(binderInfo);
                    remote.transact(Stub.TRANSACTION_registerClient, _data, _reply, 0);
                    // The call has no return value, but readException still surfaces any exception
                    // the remote threw.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void bindService(String pkg, IBinder sandboxConn, Intent intent) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    _data.writeString(pkg);
                    _data.writeStrongBinder(sandboxConn);

                    if (intent != null){
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    remote.transact(Stub.TRANSACTION_bindService, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dispatchReceiver(ComponentName cn, PendingResultInfo info, Intent intent) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");

                    if (cn != null){
                        _data.writeInt(1);
                        cn.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (info != null){
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (intent != null){
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    remote.transact(Stub.TRANSACTION_dispatchReceiver, _data, _reply, 0);

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isComponentRunning(ComponentName cn, int type) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    if (cn != null){
                        _data.writeInt(1);
                        cn.writeToParcel(_data, 0);
                    }
                    else{
                        _data.writeInt(0);
                    }
                    _data.writeInt(type);
                    remote.transact(Stub.TRANSACTION_isComponentRunning, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero reply int counts as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public int getUidForPackage(String pkg) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
    
                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    _data.writeString(pkg);
                    remote.transact(Stub.TRANSACTION_getUidForPackage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
    
            }

            @Override
            public List getClientList() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    remote.transact(Stub.TRANSACTION_getClientList, _data, _reply, 0);
                    _reply.readException();
                    // The class loader of this proxy class is used to resolve any Parcelable
                    // classes among the list elements.
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void attachClientWithComponent(AltClient client, IBinder classLoader, ComponentName componentName) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    // A null client is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeStrongBinder(classLoader);
                    if (componentName != null){
                        _data.writeInt(1);
                        componentName.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_attachClientWithComponent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void attachClient(AltClient client, IBinder classLoader) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeStrongBinder(classLoader);
                    remote.transact(Stub.TRANSACTION_attachClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void grantUriPermission(String pkg, String targetPkg, String targetType, Uri uri) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    _data.writeString(pkg);
                    _data.writeString(targetPkg);
                    _data.writeString(targetType);
                    // The strings go first, in the order pkg, target package, type; the Uri
                    // follows last, behind its presence int.
                    if (uri != null){
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    remote.transact(Stub.TRANSACTION_grantUriPermission, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder acquireProvider(ProviderInfo info) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try{
                    _data.writeInterfaceToken("com.melvabex.sandbox.c.client.IAltClient");
                    if (info != null){
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    }
                    else{
                        _data.writeInt(0);
                    }

                    remote.transact(Stub.TRANSACTION_acquireProvider, _data, _reply, 0);
                    _reply.readException();

                    // May return null if the remote implementation returned null.
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    int getPid() throws RemoteException;

    void killAll() throws RemoteException;

    boolean startService(IBinder service, Intent intent, Bundle extra) throws RemoteException;

    boolean startServices(IBinder service, Intent[] intents, Bundle extra) throws RemoteException;

    void registerClient(IBinder binderInfo) throws RemoteException;

    void bindService(String pkg, IBinder sandboxConn, Intent intent) throws RemoteException;

    void dispatchReceiver(ComponentName cn, PendingResultInfo info, Intent intent) throws RemoteException;

    boolean isComponentRunning(ComponentName cn, int type) throws RemoteException;

    int getUidForPackage(String pkg) throws RemoteException;

    List getClientList() throws RemoteException;

    void attachClientWithComponent(AltClient client, IBinder classLoader, ComponentName componentName) throws RemoteException;

    void attachClient(AltClient client, IBinder options) throws RemoteException;

    void grantUriPermission(String name, String targetPackage, String type, Uri uri) throws RemoteException;

    IBinder acquireProvider(ProviderInfo info) throws RemoteException;

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION; they are not declared in numeric order, but
     * the 14 values cover offsets 0 through 13 with none repeated. For example, acquireProvider is
     * FIRST_CALL_TRANSACTION + 7. Both processes must be built with the same values.
     */
    static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_killAll = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_startService = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_startServices = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_registerClient = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_bindService = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_dispatchReceiver = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_isComponentRunning = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_getUidForPackage = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getClientList = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_attachClientWithComponent = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_grantUriPermission = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_attachClient = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_acquireProvider = IBinder.FIRST_CALL_TRANSACTION + 7;
}
