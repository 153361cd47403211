package com.ixtatec.assistant.sdk.biz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.R;
import com.ixtatec.assistant.sdk.account.AccountManager2;

/**
 * Opened from the main and account tabs once an account is logged in: shows the signed-in account
 * and its coins.
 */
public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        ((TextView) findViewById(R.id.sign_in_account)).setText(AccountManager2.getInstance().getAccountName());
        ((TextView) findViewById(R.id.sign_in_coins)).setText(getString(R.string.sign_in_coins,
                AccountManager2.getInstance().getScore()));
    }
}
