/*
 * Acts as the chooser screen for a chooser request. onCreate reads the target intent, title and
 * initial intents from the standard chooser extras, finishes on malformed input, and passes the
 * rest to the inherited showChooser. When the user picks a component, onComponentSelected reports
 * it through the IntentSender that onCreate stored in a field. isChooserIntent is a static test,
 * by action, for whether an intent is a chooser request.
 */
package com.melvabex.sandbox.s.proxy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvabex.sandbox.b.HostAppIds;
import com.melvabex.sandbox.utilities.MyLog;

public class ChooserActivity extends IntentChooserActivity {
    /**
     * The caller's callback for the chosen component, read in onCreate. It is null when the
     * request carried none, and then selections are not reported.
     */
    private IntentSender intentSender;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intentSender =
                intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        // The target must be an Intent; a missing extra or any other Parcelable type ends the
        // activity without showing a chooser.
        Parcelable target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!(target instanceof Intent)) {
            MyLog.w("Target is not an intent: %s", target);
            finish();
            return;
        }
        Intent targetIntent = (Intent) target;
        CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            title = getResources().getText(HostAppIds.chooserTitle);
        }
        Intent[] initialIntents = null;
        // A null array leaves initialIntents null. A single non-Intent element finishes the whole
        // activity rather than skipping that entry.
        Parcelable[] parcelablesForInput = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (parcelablesForInput != null) {
            initialIntents = new Intent[parcelablesForInput.length];
            for (int i = 0; i < parcelablesForInput.length; ++i) {
                if (!(parcelablesForInput[i] instanceof Intent)) {
                    MyLog.w("Initial intent #%d  not an Intent: %s", i, parcelablesForInput[i]);
                    finish();
                    return;
                }
                initialIntents[i] = (Intent) parcelablesForInput[i];
            }
        }
        super.showChooser(savedInstanceState, targetIntent, title, initialIntents, null, false);
    }

    @Override
    protected void onComponentSelected(ComponentName cn) {
        if (intentSender == null || cn == null) {
            return;
        }
        Intent fillIn = new Intent()
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, cn);
        // Sends RESULT_OK with the chosen ComponentName filled in as EXTRA_CHOSEN_COMPONENT; a
        // failed send is only logged.
        try {
            intentSender.sendIntent(this, Activity.RESULT_OK, fillIn, null, null);
        } catch (IntentSender.SendIntentException e) {
            MyLog.e("Unable to launch supplied IntentSender to report the chosen component: %s", e);
        }
    }

    // Action of the system chooser intent, resolved lazily from Intent.createChooser
    public static String chooserAction;

    public static boolean isChooserIntent(Intent intent) {
        try {
            // The action is computed once, from a chooser built around an empty intent, and cached
            // in the static field; if that yields nothing, ACTION_CHOOSER is compared instead. Any
            // exception, including one from a null intent, gives false.
            if (TextUtils.isEmpty(chooserAction)) {
                Intent chooser = Intent.createChooser(new Intent(), "");
                if (chooser != null) {
                    chooserAction = chooser.getAction();
                }
            }
            return TextUtils.equals(TextUtils.isEmpty(chooserAction) ? Intent.ACTION_CHOOSER : chooserAction,
                    intent.getAction());
        } catch (Exception e) {
            return false;
        }
    }
}
