package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rate guide the launcher shows: once a day until the user says yes, then the store's page.
 */
@RunWith(RobolectricTestRunner.class)
public class RateGuideTest {

    /** Clicks a button of the latest dialog, which must show the given message. */
    private static void answer(Activity home, int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** Starts the launcher again and returns the rate dialog it shows, if any. */
    private static AlertDialog restart(long lastShown) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putLong("showRateGuideTime", lastShown).apply();
        ShadowAlertDialog.reset();
        AppStartTest.startLauncher();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogOpensTheStorePage() throws Exception {
        Activity home = AppStartTest.startLauncher();
        answer(home, R.string.rate_dialog_message, DialogInterface.BUTTON_POSITIVE);
        answer(home, R.string.rate_to_gp_message, DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(home.getString(R.string.market_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.ixtatec.assistant", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // Answered: not asked again, not even a day later.
        assertNull(restart(System.currentTimeMillis() - RatePreferences.rateGuideInterval));
    }

    @Test
    public void declinedRateDialogComesBackNextDay() throws Exception {
        Activity home = AppStartTest.startLauncher();
        answer(home, R.string.rate_dialog_message, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(home).getNextStartedActivity());

        assertNull(restart(System.currentTimeMillis() - 1000));
        AlertDialog again = restart(System.currentTimeMillis() - RatePreferences.rateGuideInterval);
        assertEquals(home.getString(R.string.rate_dialog_message), shadowOf(again).getMessage().toString());
    }
}
