/*
 * Wraps the login state kept in BoxPrefs behind a lazily created singleton. Every getter reads
 * from BoxPrefs, so no account data is held in memory. A user counts as logged in when the stored
 * token is non-empty. saveLogin and logout also copy the token into ConfigManager's sandbox token.
 */
package com.ixtatec.assistant.sdk.account;

import android.text.TextUtils;

import com.ixtatec.assistant.BoxPrefs;
import com.ixtatec.assistant.ConfigManager;

public class AccountManager2 {
    public static AccountManager2 instance;

    private AccountManager2() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AccountManager2 getInstance() {
        if (instance == null) {
            instance = new AccountManager2();
        }
        return instance;
    }

    public void setScore(int score) {
        BoxPrefs.setScore(score);
    }

    /**
     * Stores the name, score and token, then sets the same token as the sandbox token.
     * requestRefresh is called after the pref writes and again after the sandbox update.
     */
    public void saveLogin(String accountName, int score, String token) {
        BoxPrefs.setAccountName(accountName);
        BoxPrefs.setScore(score);
        BoxPrefs.setToken(token);
        BoxPrefs.requestRefresh();
        ConfigManager.setSandboxToken(token);
        BoxPrefs.requestRefresh();
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(BoxPrefs.getToken());
    }

    /**
     * Sets the name and token to null and the score to 0, which makes isLoggedIn return false. The
     * sandbox token is set to an empty string rather than null.
     */
    public void logout() {
        BoxPrefs.setAccountName(null);
        BoxPrefs.setScore(0);
        BoxPrefs.setToken(null);
        BoxPrefs.requestRefresh();
        ConfigManager.setSandboxToken("");
        BoxPrefs.requestRefresh();
    }

    public String getAccountName() {
        return BoxPrefs.getAccountName();
    }

    public int getScore() {
        return BoxPrefs.getScore();
    }

    public String getToken() {
        return BoxPrefs.getToken();
    }

}
