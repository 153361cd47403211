package com.melvabex.sandbox.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixtatec.assistant.AccountManagerProxy;
import com.ixtatec.assistant.R;
import com.melvabex.sandbox.utilities.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the system's android.accounts.ChooseTypeAndAccountActivity inside the sandbox.
 * ActivityManagerHook sends the game's account chooser intent here, with its extras kept, so the
 * game chooses among the sandbox's accounts. The chosen account is returned as the system's
 * chooser returns it: KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE in a RESULT_OK intent.
 */
public class ChooseTypeAndAccountActivity extends Activity {

    // Extra names of the system chooser intent (AccountManager.newChooseAccountIntent)
    public static final String EXTRA_ALLOWABLE_ACCOUNTS_ARRAYLIST = "allowableAccounts";
    public static final String EXTRA_ALLOWABLE_ACCOUNT_TYPES_STRING_ARRAY = "allowableAccountTypes";
    public static final String EXTRA_ADD_ACCOUNT_OPTIONS_BUNDLE = "addAccountOptions";
    public static final String EXTRA_ADD_ACCOUNT_REQUIRED_FEATURES_STRING_ARRAY = "addAccountRequiredFeatures";
    public static final String EXTRA_ADD_ACCOUNT_AUTH_TOKEN_TYPE_STRING = "authTokenType";
    public static final String EXTRA_ALWAYS_PROMPT_FOR_ACCOUNT = "alwaysPromptForAccount";
    public static final String EXTRA_DESCRIPTION_TEXT_OVERRIDE = "descriptionTextOverride";

    private List<Account> accounts = new ArrayList<>();
    private String[] allowableTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        allowableTypes = intent.getStringArrayExtra(EXTRA_ALLOWABLE_ACCOUNT_TYPES_STRING_ARRAY);
        ArrayList<Account> allowableAccounts = intent.getParcelableArrayListExtra(EXTRA_ALLOWABLE_ACCOUNTS_ARRAYLIST);
        // Only the sandbox's accounts are offered, filtered by the caller's types and accounts.
        for (Account account : AccountManagerProxy.getInstance().getAccountsByType(null)) {
            if (allowableTypes != null && !Arrays.asList(allowableTypes).contains(account.type)) {
                continue;
            }
            if (allowableAccounts != null && !allowableAccounts.contains(account)) {
                continue;
            }
            accounts.add(account);
        }
        MyLog.d("<ChooseTypeAndAccount> types %s, accounts %s", Arrays.toString(allowableTypes), accounts);
        boolean alwaysPrompt = intent.getBooleanExtra(EXTRA_ALWAYS_PROMPT_FOR_ACCOUNT, false);
        // As in the system chooser: a single account is returned without asking, and with no
        // account of the one allowed type, adding one starts at once.
        if (accounts.size() == 1 && !alwaysPrompt) {
            setResultAndFinish(accounts.get(0).name, accounts.get(0).type);
            return;
        }
        if (accounts.isEmpty() && canAddAccount()) {
            addAccount();
            return;
        }
        CharSequence description = intent.getStringExtra(EXTRA_DESCRIPTION_TEXT_OVERRIDE);
        if (!TextUtils.isEmpty(description)) {
            setTitle(description);
        }
        List<String> rows = new ArrayList<>();
        for (Account account : accounts) {
            rows.add(account.name);
        }
        // The last row adds an account, when there is a single type to add it under.
        if (canAddAccount()) {
            rows.add(getString(R.string.account_add));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < accounts.size()) {
                    setResultAndFinish(accounts.get(position).name, accounts.get(position).type);
                } else {
                    addAccount();
                }
            }
        });
        setContentView(listView);
    }

    private boolean canAddAccount() {
        return allowableTypes != null && allowableTypes.length == 1;
    }

    /**
     * Adds an account of the one allowed type through the account manager, which the hooks send to
     * the sandbox's account service; the new account is the result.
     */
    private void addAccount() {
        Intent intent = getIntent();
        AccountManager.get(this).addAccount(allowableTypes[0],
                intent.getStringExtra(EXTRA_ADD_ACCOUNT_AUTH_TOKEN_TYPE_STRING),
                intent.getStringArrayExtra(EXTRA_ADD_ACCOUNT_REQUIRED_FEATURES_STRING_ARRAY),
                intent.getBundleExtra(EXTRA_ADD_ACCOUNT_OPTIONS_BUNDLE), this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle result = future.getResult();
                            setResultAndFinish(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                                    result.getString(AccountManager.KEY_ACCOUNT_TYPE));
                        } catch (Exception e) {
                            MyLog.e("<ChooseTypeAndAccount> add account failed: %s", e);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                }, null);
    }

    private void setResultAndFinish(String accountName, String accountType) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        MyLog.d("<ChooseTypeAndAccount> selected %s (%s)", accountName, accountType);
        finish();
    }
}
