/*
 * Forwards account-manager calls from a guest app to the engine's account service. Every remote
 * call gets the guest's virtual user id from AltClientProcess.getVuid() as its first argument.
 * init must run with the service before getInstance returns anything but null. Each method catches
 * RemoteException, prints its stack trace and falls back to a default: null for strings, false for
 * booleans, an empty array for arrays, or nothing for void calls. Calls that take an
 * IAccountManagerResponse return nothing themselves, and their results reach the caller through
 * that response.
 */
package com.ixtatec.assistant;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.sync.account.AccountWrapper;

public class AccountManagerProxy {


    /**
     * Set once by the constructor and used by every method. init does not check it, so a null
     * service makes each call throw NullPointerException, which the RemoteException handlers do
     * not catch.
     */
    private com.melvabex.sandbox.sync.account.IAltAccountManager service;
    /**
     * Created by the first init call and null until then.
     */
    private static AccountManagerProxy instance;
    private AccountManagerProxy(com.melvabex.sandbox.sync.account.IAltAccountManager service)
    {
        this.service = service;
    }

    public static AccountManagerProxy getInstance(){

        // Returns null if init has not run yet, so callers must init first.
        return instance;
    }

    public static void init(com.melvabex.sandbox.sync.account.IAltAccountManager service)
    {
        // Only the first call creates the instance. A later init with a different service is
        // ignored and the first service stays.
        if(instance == null)
        {
            instance = new AccountManagerProxy(service);
        }
    }

    public String getUserData(Account account, String key) {
        // Stays null when the remote call throws, so callers cannot tell a failed call from a null
        // answer by the service.
        String token = null;
        try{
            token = service.getUserData(AltClientProcess.getVuid(), account, key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Failures are only printed, and the caller gets no sign that the value was not stored.
     */
    public void setUserData(Account account, String key, String value) {
        try{
            service.setUserData(AltClientProcess.getVuid(), account, key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any result arrives through response, not a return value.
     */
    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle bundle, boolean bool) {
        try{
            // bundle and bool go to the service unchanged, after the virtual user id.
            service.confirmCredentials(AltClientProcess.getVuid(), response, account, bundle, bool);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asynchronous. Any result is delivered to response by renameAccount on the service side.
     */
    public void renameAccount(IAccountManagerResponse response, Account account, String newName) {
        try{
            service.renameAccount(AltClientProcess.getVuid(), response, account, newName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType, boolean expose, Bundle bundle) {
        try{
            service.updateCredentials(AltClientProcess.getVuid(), response, account, authTokenType, expose, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * All flags and the bundle go to the service unchanged, and the token arrives through
     * response.
     */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType, boolean expose, boolean notify, Bundle bundle) {
        try{
            service.getAuthToken(AltClientProcess.getVuid(), response, account, authTokenType, expose, notify, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the account was removed is reported through response, since this method returns
     * nothing.
     */
    public void removeAccount(IAccountManagerResponse response, Account account, boolean bool){
        try{
            service.removeAccount(AltClientProcess.getVuid(), response, account, bool);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        try{
            service.hasFeatures(AltClientProcess.getVuid(), response, account, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) {
        try{
            service.getAuthTokenLabel(AltClientProcess.getVuid(), response, accountType, authTokenType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name says by type, but the call goes to the service's addAccount. b and bundle are
     * passed through unchanged in the same positions.
     */
    public void addAccountByType(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean b, Bundle bundle) {
        try{
            service.addAccount(AltClientProcess.getVuid(), response, accountType, authTokenType, requiredFeatures, b, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards to getAccountsByTypeAndFeature, and the matching accounts come back through
     * response.
     */
    public void getAccountsByFeatures(IAccountManagerResponse response, String accountType, String[] features) {
        try{
            service.getAccountsByTypeAndFeature(AltClientProcess.getVuid(), response, accountType, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void editProperties(IAccountManagerResponse response, String accountType, boolean notifyOnFailure) {
        try{
            service.editProperties(AltClientProcess.getVuid(), response, accountType, notifyOnFailure);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two strings go to invalidateAuthToken in the same order.
     */
    public void invalidateAuthToken(String accountType, String description) {
        try{
            service.invalidateAuthToken(AltClientProcess.getVuid(), accountType, description);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides by account.type alone through hasAccountType, whatever account.name is. account must
     * not be null, since its type field is read directly.
     */
    public boolean hasAccount(Account account) {
        return hasAccountType(account.type);
    }

    /**
     * Returns false if the remote call fails.
     */
    public boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        // The default that is returned when the remote call throws.
        boolean result = false;

        try{
            result = service.addAccountExplicitly(AltClientProcess.getVuid(), account, password, userdata);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns false when the remote call fails.
     */
    public boolean hasAccountType(String accountType) {
        boolean result = false;
        try{
            result = service.hasAccountType(AltClientProcess.getVuid(), accountType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getPassword(Account account) {
        String result = null;
        try{
            // Null is returned when the remote call throws.
            result  = service.getPassword(AltClientProcess.getVuid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null on failure.
     */
    public String peekAuthToken(Account account, String authTokenType) {
        String result = null;
        try{
            result = service.peekAuthToken(AltClientProcess.getVuid(), account, authTokenType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Stores authToken under tokenType. Nothing is returned to confirm it.
     */
    public void setAuthToken(Account account, String tokenType, String authToken) {
        try{
            // Stored under the virtual user id, so each guest user keeps its own tokens.
            service.setAuthToken(AltClientProcess.getVuid(), account, tokenType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public AuthenticatorDescription[] getAuthenticatorTypes() {
        // Starts as an empty array, so a failed call returns zero entries rather than null.
        AuthenticatorDescription[]  types = new AuthenticatorDescription[0];
        try{
            types = service.getAuthenticatorTypes(AltClientProcess.getVuid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return types;
    }

    public AccountWrapper[] getAccountWrappers(String accountType){
        // Same fallback: an empty array when the call to the service throws.
        AccountWrapper[] result = new AccountWrapper[0];
        try{
            result = service.getAccountWrappers(AltClientProcess.getVuid(), accountType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setPassword(Account account, String password) {
        try{
            service.setPassword(AltClientProcess.getVuid(), account, password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean removeAccountExplicitly(Account account){
        // False when the remote call throws, as well as when the service reports no removal.
        boolean result = false;
        try{
            result  = service.removeAccountExplicitly(AltClientProcess.getVuid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Account[] getAccountsByType(String accountType) {
        // An empty array when the remote call throws.
        Account[] result = new Account[0];
        try{
            result = service.getAccountsByType(AltClientProcess.getVuid(), accountType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void clearPassword(Account account) {
        try{
            service.clearPassword(AltClientProcess.getVuid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean accountAuthenticated(Account account) {
        // False when the remote call throws.
        boolean result = false;
        try{
            result = service.accountAuthenticated(AltClientProcess.getVuid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null on failure.
     */
    public String getPreviousName(Account account) {
        String result = null;
        try{
            result = service.getPreviousName(AltClientProcess.getVuid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }
}
