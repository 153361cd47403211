package com.melvabex.sandbox.sync.account;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The sandbox's account service (served by AltAccountManager, reached through AccountManagerProxy).
 * Every call takes the sandbox user id first; the rest follows android.accounts.IAccountManager.
 */
public interface IAltAccountManager extends IInterface {

    String getUserData(int userId, Account account, String key) throws RemoteException;

    void setUserData(int userId, Account account, String key, String value) throws RemoteException;

    String getPassword(int userId, Account account) throws RemoteException;

    void setPassword(int userId, Account account, String password) throws RemoteException;

    void clearPassword(int userId, Account account) throws RemoteException;

    String peekAuthToken(int userId, Account account, String authTokenType) throws RemoteException;

    void setAuthToken(int userId, Account account, String authTokenType, String authToken) throws RemoteException;

    void invalidateAuthToken(int userId, String accountType, String authToken) throws RemoteException;

    boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras) throws RemoteException;

    boolean removeAccountExplicitly(int userId, Account account) throws RemoteException;

    boolean accountAuthenticated(int userId, Account account) throws RemoteException;

    String getPreviousName(int userId, Account account) throws RemoteException;

    boolean hasAccountType(int userId, String accountType) throws RemoteException;

    AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException;

    AccountWrapper[] getAccountWrappers(int userId, String accountType) throws RemoteException;

    Account[] getAccountsByType(int userId, String accountType) throws RemoteException;

    void getAccountsByTypeAndFeature(int userId, IAccountManagerResponse response, String accountType, String[] features) throws RemoteException;

    void hasFeatures(int userId, IAccountManagerResponse response, Account account, String[] features) throws RemoteException;

    void addAccount(int userId, IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) throws RemoteException;

    void removeAccount(int userId, IAccountManagerResponse response, Account account, boolean expectActivityLaunch) throws RemoteException;

    void renameAccount(int userId, IAccountManagerResponse response, Account account, String newName) throws RemoteException;

    void getAuthToken(int userId, IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException;

    void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType, String authTokenType) throws RemoteException;

    void updateCredentials(int userId, IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options) throws RemoteException;

    void confirmCredentials(int userId, IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) throws RemoteException;

    void editProperties(int userId, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) throws RemoteException;

    abstract class Stub extends Binder implements IAltAccountManager {
        private static final String DESCRIPTOR = "com.melvabex.sandbox.sync.account.IAltAccountManager";
        static final int TRANSACTION_getUserData = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setUserData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPassword = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setPassword = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_clearPassword = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_peekAuthToken = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setAuthToken = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_invalidateAuthToken = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_addAccountExplicitly = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_removeAccountExplicitly = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_accountAuthenticated = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getPreviousName = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_hasAccountType = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getAuthenticatorTypes = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getAccountWrappers = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getAccountsByType = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getAccountsByTypeAndFeature = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_hasFeatures = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_addAccount = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_removeAccount = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_renameAccount = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_getAuthToken = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getAuthTokenLabel = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_updateCredentials = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_confirmCredentials = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_editProperties = IBinder.FIRST_CALL_TRANSACTION + 25;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAltAccountManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IAltAccountManager) {
                return (IAltAccountManager) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String key = data.readString();
                    String result = this.getUserData(userId, account, key);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String key = data.readString();
                    String value = data.readString();
                    this.setUserData(userId, account, key, value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String result = this.getPassword(userId, account);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String password = data.readString();
                    this.setPassword(userId, account, password);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    this.clearPassword(userId, account);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_peekAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authTokenType = data.readString();
                    String result = this.peekAuthToken(userId, account, authTokenType);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authTokenType = data.readString();
                    String authToken = data.readString();
                    this.setAuthToken(userId, account, authTokenType, authToken);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invalidateAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    String accountType = data.readString();
                    String authToken = data.readString();
                    this.invalidateAuthToken(userId, accountType, authToken);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addAccountExplicitly: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String password = data.readString();
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean result = this.addAccountExplicitly(userId, account, password, extras);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_removeAccountExplicitly: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    boolean result = this.removeAccountExplicitly(userId, account);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_accountAuthenticated: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    boolean result = this.accountAuthenticated(userId, account);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPreviousName: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String result = this.getPreviousName(userId, account);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_hasAccountType: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    String accountType = data.readString();
                    boolean result = this.hasAccountType(userId, accountType);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getAuthenticatorTypes: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    AuthenticatorDescription[] result = this.getAuthenticatorTypes(userId);
                    reply.writeNoException();
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAccountWrappers: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    String accountType = data.readString();
                    AccountWrapper[] result = this.getAccountWrappers(userId, accountType);
                    reply.writeNoException();
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAccountsByType: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    String accountType = data.readString();
                    Account[] result = this.getAccountsByType(userId, accountType);
                    reply.writeNoException();
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAccountsByTypeAndFeature: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String accountType = data.readString();
                    String[] features = data.createStringArray();
                    this.getAccountsByTypeAndFeature(userId, response, accountType, features);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String[] features = data.createStringArray();
                    this.hasFeatures(userId, response, account, features);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    String[] requiredFeatures = data.createStringArray();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.addAccount(userId, response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    boolean expectActivityLaunch = data.readInt() != 0;
                    this.removeAccount(userId, response, account, expectActivityLaunch);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_renameAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String newName = data.readString();
                    this.renameAccount(userId, response, account, newName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authTokenType = data.readString();
                    boolean notifyOnAuthFailure = data.readInt() != 0;
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.getAuthToken(userId, response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAuthTokenLabel: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    this.getAuthTokenLabel(userId, response, accountType, authTokenType);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateCredentials: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    String authTokenType = data.readString();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.updateCredentials(userId, response, account, authTokenType, expectActivityLaunch, options);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_confirmCredentials: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
                    Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean expectActivityLaunch = data.readInt() != 0;
                    this.confirmCredentials(userId, response, account, options, expectActivityLaunch);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_editProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    IAccountManagerResponse response = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String accountType = data.readString();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    this.editProperties(userId, response, accountType, expectActivityLaunch);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAltAccountManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getUserData(int userId, Account account, String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(key);
                    remote.transact(TRANSACTION_getUserData, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setUserData(int userId, Account account, String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(key);
                    data.writeString(value);
                    remote.transact(TRANSACTION_setUserData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPassword(int userId, Account account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getPassword, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPassword(int userId, Account account, String password) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(password);
                    remote.transact(TRANSACTION_setPassword, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearPassword(int userId, Account account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_clearPassword, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String peekAuthToken(int userId, Account account, String authTokenType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authTokenType);
                    remote.transact(TRANSACTION_peekAuthToken, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAuthToken(int userId, Account account, String authTokenType, String authToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authTokenType);
                    data.writeString(authToken);
                    remote.transact(TRANSACTION_setAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void invalidateAuthToken(int userId, String accountType, String authToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeString(accountType);
                    data.writeString(authToken);
                    remote.transact(TRANSACTION_invalidateAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(password);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_addAccountExplicitly, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean removeAccountExplicitly(int userId, Account account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_removeAccountExplicitly, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean accountAuthenticated(int userId, Account account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_accountAuthenticated, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPreviousName(int userId, Account account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getPreviousName, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasAccountType(int userId, String accountType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeString(accountType);
                    remote.transact(TRANSACTION_hasAccountType, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAuthenticatorTypes, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(AuthenticatorDescription.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AccountWrapper[] getAccountWrappers(int userId, String accountType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeString(accountType);
                    remote.transact(TRANSACTION_getAccountWrappers, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(AccountWrapper.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Account[] getAccountsByType(int userId, String accountType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeString(accountType);
                    remote.transact(TRANSACTION_getAccountsByType, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAccountsByTypeAndFeature(int userId, IAccountManagerResponse response, String accountType, String[] features) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeStringArray(features);
                    remote.transact(TRANSACTION_getAccountsByTypeAndFeature, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void hasFeatures(int userId, IAccountManagerResponse response, Account account, String[] features) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStringArray(features);
                    remote.transact(TRANSACTION_hasFeatures, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccount(int userId, IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(requiredFeatures);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_addAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeAccount(int userId, IAccountManagerResponse response, Account account, boolean expectActivityLaunch) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    remote.transact(TRANSACTION_removeAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void renameAccount(int userId, IAccountManagerResponse response, Account account, String newName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(newName);
                    remote.transact(TRANSACTION_renameAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAuthToken(int userId, IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authTokenType);
                    data.writeInt(notifyOnAuthFailure ? 1 : 0);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType, String authTokenType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    remote.transact(TRANSACTION_getAuthTokenLabel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateCredentials(int userId, IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(authTokenType);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_updateCredentials, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void confirmCredentials(int userId, IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    remote.transact(TRANSACTION_confirmCredentials, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void editProperties(int userId, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    remote.transact(TRANSACTION_editProperties, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
