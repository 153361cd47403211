/*
 * Connects the device's Google accounts to the chooser dialog, the account lookup task and the
 * payment dispatcher. loadGoogleAccounts refills a shared static list, which showAccountChooser
 * and startPurchase both pass to the dialog for copying. Picking an account starts either a lookup
 * or a purchase for that account. With no Google accounts, startPurchase goes straight to payment
 * with an empty account name.
 */
package com.ixtatec.assistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAccountManager {

    /**
     * Shared by all calls and cleared on each load. Callers get this list itself rather than a
     * copy.
     */
    private static List<String> accountNames = new ArrayList<>();


    private static List<String> loadGoogleAccounts(Context context) {
        accountNames.clear();
        AccountManager accountMgr = AccountManager.get(context);
        // Lists accounts of type com.google only; if none are found, the list is left empty.
        for (Account account : accountMgr.getAccountsByType("com.google")) {
            GoogleAccountManager.accountNames.add(account.name);
        }
        return GoogleAccountManager.accountNames;
    }


    public static void addGoogleAccount(final Activity activity) {
        // No activity is passed to addAccount, so the result bundle holds the setup Intent under
        // KEY_INTENT, and it is started here with request code 0. Failures are only printed.
        AccountManager.get(activity).addAccount("com.google", null, null, null, null,
                new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                        try {
                            Bundle result = accountManagerFuture.getResult();
                            Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
                            activity.startActivityForResult(intent, 0);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }


    public static void showAccountChooser(final Activity activity, final AccountInfoCallback accountInfoCallback) {
        // A null activity or a null callback does nothing: no dialog opens and no callback runs.
        if (activity != null && accountInfoCallback != null) {
            List<String> accountNames = loadGoogleAccounts(activity);
            AccountChooserDialog accountChooserDialog = new AccountChooserDialog(activity, accountNames);
            accountChooserDialog.setAccountSelectListener(new AccountChooserDialog.AccountSelectListener() {
                @Override
                public void onAccountSelected(String account) {
                    // Region is passed as null, which fetchAccountInfo does not use.
                    fetchAccountInfo(account, null, accountInfoCallback);
                }

                @Override
                public void onAddAccount() {
                    // The dialog has already dismissed itself. The account setup screen opens, and
                    // the chooser is not shown again here.
                    addGoogleAccount(activity);
                }
            });

            accountChooserDialog.show();

        }
    }


    public static void startPurchase(final Context context, final String appKey, final String merchandiseId) {

        GoogleAccountManager.loadGoogleAccounts(context);
        // The list was refilled just above, so this checks the device's current accounts.
        if (accountNames.isEmpty()) {

            Map<String, String> params = new HashMap<>();
            params.put("merchandise_id", merchandiseId);
            params.put("app_key", appKey);
            params.put("account", "");
            params.put("type", "1");

            PaymentDispatcher.pay(context, params, null);
        } else {
            // A chooser needs an Activity context; with any other context and some accounts
            // present, nothing happens.
            if (context != null && context instanceof Activity) {
                AccountChooserDialog accountChooserDialog = new AccountChooserDialog(context, accountNames);
                accountChooserDialog.setAccountSelectListener(new AccountChooserDialog.AccountSelectListener() {
                    @Override
                    public void onAccountSelected(String account) {
                        Map<String, String> params = new HashMap<>();
                        params.put("merchandise_id", merchandiseId);
                        params.put("app_key", appKey);
                        params.put("account", account);
                        // Both purchase paths send type "1" and no PaymentCallback, so
                        // PaymentDispatcher keeps whatever callback it stored before.
                        params.put("type", "1");

                        PaymentDispatcher.pay(context, params, null);
                    }

                    // Left empty, so tapping the add row here only closes the dialog.
                    @Override
                    public void onAddAccount() {

                    }
                });
                accountChooserDialog.show();
            }

        }

    }


    public static void fetchAccountInfo(String account, String regionCode, final AccountInfoCallback accountInfoCallback) {
        AccountInfoTask accountInfoTask = new AccountInfoTask(accountInfoCallback);
        // Arguments follow AccountInfoTask's order: API path, account, and supplier "gp". The
        // array goes in as the whole varargs array, which the task's cast depends on.
        accountInfoTask.execute(new String[]{"/box/account/login", account, "gp"});
    }
}
