package com.melvabex.sandbox.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixtatec.assistant.SandboxPackageManager;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;
import com.melvabex.sandbox.utilities.MyLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sandbox's account service. Accounts of a sandbox user are kept here (and in accounts.ini),
 * apart from the device's; the authenticators are the services of the sandboxed packages that
 * answer "android.accounts.AccountAuthenticator", bound through the activity manager.
 */
public class AltAccountManager extends IAltAccountManager.Stub {

    private static final String AUTHENTICATOR_ACTION = "android.accounts.AccountAuthenticator";
    private static final String AUTHENTICATOR_META_DATA = "android.accounts.AccountAuthenticator";
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final int STORE_VERSION = 1;

    private final Context context;
    private final AltActivityManager activityManager;
    private final AltPackageManager packageManager;
    private final List<AccountRecord> accounts = new ArrayList<>();

    /**
     * One account of one sandbox user with its password, user data and auth tokens.
     */
    private static class AccountRecord {
        int userId;
        String name;
        String type;
        String password;
        String previousName;
        final Map<String, String> userData = new HashMap<>();
        final Map<String, String> authTokens = new HashMap<>();

        AccountRecord(int userId, String name, String type) {
            this.userId = userId;
            this.name = name;
            this.type = type;
        }

        Account toAccount() {
            return new Account(name, type);
        }
    }

    /**
     * An authenticator found in a sandboxed package: its description and the service that runs it.
     */
    private static class AuthenticatorInfo {
        final AuthenticatorDescription description;
        final ServiceInfo serviceInfo;

        AuthenticatorInfo(AuthenticatorDescription description, ServiceInfo serviceInfo) {
            this.description = description;
            this.serviceInfo = serviceInfo;
        }
    }

    public AltAccountManager(Context context, AltActivityManager activityManager, AltPackageManager packageManager) {
        this.context = context;
        this.activityManager = activityManager;
        this.packageManager = packageManager;
    }

    public void start() {
        readAccounts();
    }

    // region store

    private File getStoreFile() {
        return SandboxPackageManager.getSandboxFile("accounts.ini");
    }

    private void readAccounts() {
        File file = getStoreFile();
        if (file == null || !file.exists()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read;
            try {
                read = in.read(bytes);
            } finally {
                in.close();
            }
            parcel.unmarshall(bytes, 0, read);
            parcel.setDataPosition(0);
            if (parcel.readInt() != STORE_VERSION) {
                return;
            }
            int count = parcel.readInt();
            synchronized (accounts) {
                accounts.clear();
                for (int i = 0; i < count; i++) {
                    AccountRecord record = new AccountRecord(parcel.readInt(), parcel.readString(), parcel.readString());
                    record.password = parcel.readString();
                    record.previousName = parcel.readString();
                    parcel.readMap(record.userData, getClass().getClassLoader());
                    parcel.readMap(record.authTokens, getClass().getClassLoader());
                    accounts.add(record);
                }
            }
        } catch (Exception e) {
            MyLog.e("<AltAccountManager> read accounts failed %s", e);
        } finally {
            parcel.recycle();
        }
    }

    private void writeAccounts() {
        File file = getStoreFile();
        if (file == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(STORE_VERSION);
            synchronized (accounts) {
                parcel.writeInt(accounts.size());
                for (AccountRecord record : accounts) {
                    parcel.writeInt(record.userId);
                    parcel.writeString(record.name);
                    parcel.writeString(record.type);
                    parcel.writeString(record.password);
                    parcel.writeString(record.previousName);
                    parcel.writeMap(record.userData);
                    parcel.writeMap(record.authTokens);
                }
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            MyLog.e("<AltAccountManager> write accounts failed %s", e);
        } finally {
            parcel.recycle();
        }
    }

    private AccountRecord findRecord(int userId, Account account) {
        if (account == null) {
            return null;
        }
        synchronized (accounts) {
            for (AccountRecord record : accounts) {
                if (record.userId == userId && TextUtils.equals(record.name, account.name)
                        && TextUtils.equals(record.type, account.type)) {
                    return record;
                }
            }
        }
        return null;
    }

    private List<AccountRecord> findRecords(int userId, String accountType) {
        List<AccountRecord> result = new ArrayList<>();
        synchronized (accounts) {
            for (AccountRecord record : accounts) {
                if (record.userId == userId && (accountType == null || TextUtils.equals(record.type, accountType))) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    // endregion

    // region authenticators

    /**
     * The authenticators of the packages sandboxed for userId, by account type.
     */
    private Map<String, AuthenticatorInfo> getAuthenticators(int userId) {
        Map<String, AuthenticatorInfo> result = new LinkedHashMap<>();
        List<ResolveInfo> services = packageManager.queryIntentServices(userId, null,
                new Intent(AUTHENTICATOR_ACTION), null, PackageManager.GET_META_DATA);
        if (services == null) {
            return result;
        }
        for (ResolveInfo info : services) {
            ServiceInfo serviceInfo = info.serviceInfo;
            if (serviceInfo == null) {
                continue;
            }
            AuthenticatorDescription description = parseAuthenticator(serviceInfo);
            if (description != null && !result.containsKey(description.type)) {
                result.put(description.type, new AuthenticatorInfo(description, serviceInfo));
            }
        }
        return result;
    }

    /**
     * Reads the account-authenticator element of the service's meta-data, through the host's
     * package manager when the package is installed there, else through the meta-data's resource.
     */
    private AuthenticatorDescription parseAuthenticator(ServiceInfo serviceInfo) {
        ResourceResolver resolver = ResourceResolver.forService(context, serviceInfo);
        XmlResourceParser parser = null;
        try {
            parser = resolver.getXmlMetaData(context, serviceInfo, AUTHENTICATOR_META_DATA);
            if (parser == null) {
                return null;
            }
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "account-authenticator".equals(parser.getName())) {
                    String accountType = parser.getAttributeValue(ANDROID_NAMESPACE, "accountType");
                    if (TextUtils.isEmpty(accountType)) {
                        return null;
                    }
                    return new AuthenticatorDescription(accountType, serviceInfo.packageName,
                            parser.getAttributeResourceValue(ANDROID_NAMESPACE, "label", 0),
                            parser.getAttributeResourceValue(ANDROID_NAMESPACE, "icon", 0),
                            parser.getAttributeResourceValue(ANDROID_NAMESPACE, "smallIcon", 0),
                            parser.getAttributeResourceValue(ANDROID_NAMESPACE, "accountPreferences", 0),
                            parser.getAttributeBooleanValue(ANDROID_NAMESPACE, "customTokens", false));
                }
            }
        } catch (Exception e) {
            MyLog.w("<AltAccountManager> bad authenticator in %s: %s", serviceInfo.packageName, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }

    // endregion

    // region local operations

    @Override
    public String getUserData(int userId, Account account, String key) {
        AccountRecord record = findRecord(userId, account);
        return record != null ? record.userData.get(key) : null;
    }

    @Override
    public void setUserData(int userId, Account account, String key, String value) {
        AccountRecord record = findRecord(userId, account);
        if (record == null) {
            return;
        }
        synchronized (accounts) {
            if (value == null) {
                record.userData.remove(key);
            } else {
                record.userData.put(key, value);
            }
        }
        writeAccounts();
    }

    @Override
    public String getPassword(int userId, Account account) {
        AccountRecord record = findRecord(userId, account);
        return record != null ? record.password : null;
    }

    @Override
    public void setPassword(int userId, Account account, String password) {
        AccountRecord record = findRecord(userId, account);
        if (record == null) {
            return;
        }
        // A new password makes the stored tokens stale, as on the device.
        synchronized (accounts) {
            record.password = password;
            record.authTokens.clear();
        }
        writeAccounts();
    }

    @Override
    public void clearPassword(int userId, Account account) {
        setPassword(userId, account, null);
    }

    @Override
    public String peekAuthToken(int userId, Account account, String authTokenType) {
        AccountRecord record = findRecord(userId, account);
        return record != null ? record.authTokens.get(authTokenType) : null;
    }

    @Override
    public void setAuthToken(int userId, Account account, String authTokenType, String authToken) {
        AccountRecord record = findRecord(userId, account);
        if (record == null || authTokenType == null) {
            return;
        }
        synchronized (accounts) {
            if (authToken == null) {
                record.authTokens.remove(authTokenType);
            } else {
                record.authTokens.put(authTokenType, authToken);
            }
        }
        writeAccounts();
    }

    @Override
    public void invalidateAuthToken(int userId, String accountType, String authToken) {
        if (authToken == null) {
            return;
        }
        boolean changed = false;
        for (AccountRecord record : findRecords(userId, accountType)) {
            synchronized (accounts) {
                changed |= record.authTokens.values().remove(authToken);
            }
        }
        if (changed) {
            writeAccounts();
        }
    }

    @Override
    public boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras) {
        if (account == null || TextUtils.isEmpty(account.name) || TextUtils.isEmpty(account.type)) {
            return false;
        }
        if (findRecord(userId, account) != null) {
            return false;
        }
        AccountRecord record = new AccountRecord(userId, account.name, account.type);
        record.password = password;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    record.userData.put(key, (String) value);
                }
            }
        }
        synchronized (accounts) {
            accounts.add(record);
        }
        writeAccounts();
        sendAccountsChanged(userId);
        return true;
    }

    @Override
    public boolean removeAccountExplicitly(int userId, Account account) {
        AccountRecord record = findRecord(userId, account);
        if (record == null) {
            return false;
        }
        synchronized (accounts) {
            accounts.remove(record);
        }
        writeAccounts();
        sendAccountsChanged(userId);
        return true;
    }

    @Override
    public boolean accountAuthenticated(int userId, Account account) {
        return findRecord(userId, account) != null;
    }

    @Override
    public String getPreviousName(int userId, Account account) {
        AccountRecord record = findRecord(userId, account);
        return record != null ? record.previousName : null;
    }

    /**
     * A type is the sandbox's when a sandboxed package authenticates it or an account of it is
     * stored here.
     */
    @Override
    public boolean hasAccountType(int userId, String accountType) {
        if (accountType == null) {
            return false;
        }
        return !findRecords(userId, accountType).isEmpty() || getAuthenticators(userId).containsKey(accountType);
    }

    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes(int userId) {
        return descriptionsOf(getAuthenticators(userId));
    }

    private static AuthenticatorDescription[] descriptionsOf(Map<String, AuthenticatorInfo> authenticators) {
        List<AuthenticatorDescription> result = new ArrayList<>();
        for (AuthenticatorInfo info : authenticators.values()) {
            result.add(info.description);
        }
        return result.toArray(new AuthenticatorDescription[0]);
    }

    /**
     * The sandbox's accounts of the type (all types for null), then the device's, marked system.
     */
    @Override
    public AccountWrapper[] getAccountWrappers(int userId, String accountType) {
        List<AccountWrapper> result = new ArrayList<>();
        for (AccountRecord record : findRecords(userId, accountType)) {
            result.add(new AccountWrapper(record.name, record.type, false));
        }
        AccountManager systemManager = AccountManager.get(context);
        Account[] systemAccounts = accountType == null ? systemManager.getAccounts()
                : systemManager.getAccountsByType(accountType);
        for (Account account : systemAccounts) {
            result.add(new AccountWrapper(account.name, account.type, true));
        }
        return result.toArray(new AccountWrapper[0]);
    }

    @Override
    public Account[] getAccountsByType(int userId, String accountType) {
        List<AccountRecord> records = findRecords(userId, accountType);
        Account[] result = new Account[records.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = records.get(i).toAccount();
        }
        return result;
    }

    @Override
    public void renameAccount(int userId, IAccountManagerResponse response, Account account, String newName) {
        AccountRecord record = findRecord(userId, account);
        Bundle result = new Bundle();
        if (record != null && !TextUtils.isEmpty(newName)
                && findRecord(userId, new Account(newName, account.type)) == null) {
            record.previousName = record.name;
            record.name = newName;
            writeAccounts();
            sendAccountsChanged(userId);
        }
        Account current = record != null ? record.toAccount() : account;
        result.putString(AccountManager.KEY_ACCOUNT_NAME, current.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, current.type);
        try {
            response.onResult(result);
        } catch (RemoteException e) {
            MyLog.w("<AltAccountManager> renameAccount response failed %s", e);
        }
    }

    private void sendAccountsChanged(int userId) {
        Intent intent = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        activityManager.sendIntentBroadcast(userId, intent);
    }

    // endregion

    // region operations run by the authenticator

    /**
     * One call on a sandboxed authenticator: binds its service, runs the call, hands the result to
     * the caller's response and unbinds.
     */
    private abstract class Session extends IAccountAuthenticatorResponse.Stub implements ServiceConnection {
        final int userId;
        final IAccountManagerResponse response;
        final String accountType;
        IAccountAuthenticator authenticator;

        Session(int userId, IAccountManagerResponse response, String accountType) {
            this.userId = userId;
            this.response = response;
            this.accountType = accountType;
        }

        void bind() {
            AuthenticatorInfo info = accountType != null ? getAuthenticators(userId).get(accountType) : null;
            if (info == null) {
                onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "no authenticator for " + accountType);
                return;
            }
            Intent intent = new Intent(AUTHENTICATOR_ACTION);
            intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            if (!activityManager.bindServiceInternal(userId, info.serviceInfo, intent, this, Context.BIND_AUTO_CREATE)) {
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure " + accountType);
            }
        }

        abstract void run() throws RemoteException;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            authenticator = IAccountAuthenticator.Stub.asInterface(service);
            try {
                run();
            } catch (RemoteException e) {
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "disconnected");
            authenticator = null;
        }

        /**
         * What the session does with the authenticator's answer before the caller gets it.
         */
        void handleResult(Bundle result) {
        }

        @Override
        public void onResult(Bundle result) {
            if (result != null) {
                handleResult(result);
            }
            unbind();
            try {
                if (result == null) {
                    response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
                } else {
                    response.onResult(result);
                }
            } catch (RemoteException e) {
                MyLog.w("<AltAccountManager> response failed %s", e);
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            unbind();
            try {
                response.onError(errorCode, errorMessage);
            } catch (RemoteException e) {
                MyLog.w("<AltAccountManager> response failed %s", e);
            }
        }

        void unbind() {
            if (authenticator != null) {
                authenticator = null;
                context.unbindService(this);
            }
        }
    }

    @Override
    public void addAccount(int userId, IAccountManagerResponse response, final String accountType, final String authTokenType,
                           final String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        final Bundle addOptions = options != null ? options : new Bundle();
        new Session(userId, response, accountType) {
            @Override
            void run() throws RemoteException {
                authenticator.addAccount(this, accountType, authTokenType, requiredFeatures, addOptions);
            }
        }.bind();
    }

    @Override
    public void removeAccount(final int userId, IAccountManagerResponse response, final Account account, boolean expectActivityLaunch) {
        new Session(userId, response, account.type) {
            @Override
            void run() throws RemoteException {
                authenticator.getAccountRemovalAllowed(this, account);
            }

            @Override
            void handleResult(Bundle result) {
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    removeAccountExplicitly(userId, account);
                }
            }
        }.bind();
    }

    @Override
    public void getAuthToken(final int userId, IAccountManagerResponse response, final Account account, final String authTokenType,
                             boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) {
        String cached = peekAuthToken(userId, account, authTokenType);
        if (cached != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            try {
                response.onResult(result);
            } catch (RemoteException e) {
                MyLog.w("<AltAccountManager> getAuthToken response failed %s", e);
            }
            return;
        }
        final Bundle tokenOptions = options != null ? options : new Bundle();
        new Session(userId, response, account.type) {
            @Override
            void run() throws RemoteException {
                authenticator.getAuthToken(this, account, authTokenType, tokenOptions);
            }

            @Override
            void handleResult(Bundle result) {
                String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                if (authToken != null) {
                    setAuthToken(userId, account, authTokenType, authToken);
                }
            }
        }.bind();
    }

    @Override
    public void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType, final String authTokenType) {
        new Session(userId, response, accountType) {
            @Override
            void run() throws RemoteException {
                authenticator.getAuthTokenLabel(this, authTokenType);
            }
        }.bind();
    }

    @Override
    public void updateCredentials(int userId, IAccountManagerResponse response, final Account account, final String authTokenType,
                                  boolean expectActivityLaunch, final Bundle options) {
        new Session(userId, response, account.type) {
            @Override
            void run() throws RemoteException {
                authenticator.updateCredentials(this, account, authTokenType, options);
            }
        }.bind();
    }

    @Override
    public void confirmCredentials(int userId, IAccountManagerResponse response, final Account account, final Bundle options,
                                   boolean expectActivityLaunch) {
        new Session(userId, response, account.type) {
            @Override
            void run() throws RemoteException {
                authenticator.confirmCredentials(this, account, options);
            }
        }.bind();
    }

    @Override
    public void editProperties(int userId, IAccountManagerResponse response, final String accountType, boolean expectActivityLaunch) {
        new Session(userId, response, accountType) {
            @Override
            void run() throws RemoteException {
                authenticator.editProperties(this, accountType);
            }
        }.bind();
    }

    @Override
    public void hasFeatures(int userId, IAccountManagerResponse response, final Account account, final String[] features) {
        new Session(userId, response, account.type) {
            @Override
            void run() throws RemoteException {
                authenticator.hasFeatures(this, account, features);
            }
        }.bind();
    }

    /**
     * Without features the stored accounts of the type answer at once; with features the
     * authenticator is asked about each account in turn and the ones that have them are returned.
     */
    @Override
    public void getAccountsByTypeAndFeature(int userId, final IAccountManagerResponse response, String accountType, final String[] features) {
        final Account[] candidates = getAccountsByType(userId, accountType);
        if (features == null || features.length == 0 || candidates.length == 0) {
            Bundle result = new Bundle();
            result.putParcelableArray(AccountManager.KEY_ACCOUNTS, candidates);
            try {
                response.onResult(result);
            } catch (RemoteException e) {
                MyLog.w("<AltAccountManager> getAccountsByTypeAndFeature response failed %s", e);
            }
            return;
        }
        new Session(userId, response, accountType) {
            final List<Account> matched = new ArrayList<>();
            int current = 0;

            @Override
            void run() throws RemoteException {
                authenticator.hasFeatures(this, candidates[current], features);
            }

            @Override
            public void onResult(Bundle result) {
                if (result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                    matched.add(candidates[current]);
                }
                current++;
                if (current < candidates.length && authenticator != null) {
                    try {
                        run();
                        return;
                    } catch (RemoteException e) {
                        onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
                        return;
                    }
                }
                Bundle accountsResult = new Bundle();
                accountsResult.putParcelableArray(AccountManager.KEY_ACCOUNTS, matched.toArray(new Account[0]));
                super.onResult(accountsResult);
            }
        }.bind();
    }

    // endregion
}
