/*
 * Activity with no body, adding nothing to AppCompatActivity's behaviour.
 */
package com.melvabex.sdk.business.share;

import android.support.v7.app.AppCompatActivity;

public class ShareWXEntryActivity extends AppCompatActivity {
}
