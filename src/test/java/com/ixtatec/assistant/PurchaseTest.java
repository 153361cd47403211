package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.ixtatec.assistant.sdk.account.AccountManager2;
import com.ixtatec.assistant.sdk.biz.other.ContributeActivity;
import com.melvabex.sdk.business.iab.oversea.pay.GooglePlayActivity;
import com.melvabex.sdk.business.iab.oversea.subscribe.OrderActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Purchases against the box server stand-in and a billing service put where the app binds Play's.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void listen() {
        PaymentDispatcher.callback = new PaymentCallback() {
            @Override
            public void onPayResult(int resultCode, boolean iapVerified, String orderId, int coins, int coinsLeft) {
                outcomes.add("paid " + resultCode + " " + iapVerified + " " + orderId + " " + coins + " " + coinsLeft);
            }

            @Override
            public void onAccountsLoaded(List<String> accounts) {
            }

            @Override
            public void onError(int resultCode, String message) {
                outcomes.add("error " + resultCode + " " + message);
            }
        };
    }

    @Test
    public void contributeShowsTheDonationAndOpensTheChargeList() {
        AccountsTest.openAccountTab().findViewById(R.id.layId_contribute).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ContributeActivity.class.getName(), open.getComponent().getClassName());
        Activity contribute = Robolectric.buildActivity(ContributeActivity.class, open).setup().get();
        TextView title = contribute.findViewById(R.id.contribute_title);
        AdTestSupport.await(() -> title.length() > 0);
        assertEquals("Support the box", title.getText().toString());
        ViewGroup items = contribute.findViewById(R.id.contribute_items);
        assertEquals(2, items.getChildCount());
        assertEquals("Buy us a lunch", text(items.getChildAt(1), R.id.commodity_title));
        assertEquals("$9.99", text(items.getChildAt(1), R.id.commodity_price));

        contribute.findViewById(R.id.contribute_donate).performClick();
        ListView charges = openCharges(shadowOf(contribute).getNextStartedActivity()).findViewById(R.id.list_view);
        assertEquals(5, charges.getAdapter().getCount());
        assertEquals("550 coins", text(charges.getAdapter().getView(1, null, charges), R.id.commodity_title));
        assertEquals("$3.99", text(charges.getAdapter().getView(1, null, charges), R.id.commodity_price));
        assertEquals("$0.99", text(charges.getAdapter().getView(0, null, charges), R.id.commodity_price));
    }

    @Test
    public void aBuyEndsUnpaidAtTheBillingStandIn() {
        PlayBilling.connect(new InAppBillingStandIn());
        Activity play = buyFiveHundredFiftyCoins();
        AdTestSupport.await(play::isFinishing);
        assertEquals("Unable to buy item (response: Item unavailable)", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("error 4 Unable to buy item (response: Item unavailable)"), outcomes);
        assertEquals(0, AccountManager2.getInstance().getScore());
    }

    @Test
    public void aPaidBuyIsVerifiedThenUnlocked() {
        logIn("player@box.test");
        PlayBilling.PaidPlay paid = new PlayBilling.PaidPlay();
        PlayBilling.connect(paid);
        Activity play = buyFiveHundredFiftyCoins();
        AdTestSupport.await(() -> shadowOf(play).getLastIntentSenderRequest() != null);
        shadowOf(play).callOnActivityResult(shadowOf(play).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, paid.result(paid.payload));
        AdTestSupport.await(play::isFinishing);
        assertEquals("Purchase complete", ShadowToast.getTextOfLatestToast());
        assertEquals(600, AccountManager2.getInstance().getScore());
        // The unlock ran too: what the player bought is unlocked for nothing.
        assertEquals(Arrays.asList("paid 0 true " + paid.payload + " 0 600"), outcomes);
    }

    @Test
    public void aPurchaseTheServerRefusesIsNotCredited() {
        PlayBilling.PaidPlay paid = new PlayBilling.PaidPlay();
        PlayBilling.connect(paid);
        Activity play = buyFiveHundredFiftyCoins();
        AdTestSupport.await(() -> shadowOf(play).getLastIntentSenderRequest() != null);
        shadowOf(play).callOnActivityResult(shadowOf(play).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, paid.result("BOX999999"));
        AdTestSupport.await(play::isFinishing);
        assertEquals("unknown order", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("error 2 unknown order"), outcomes);
        assertEquals(0, AccountManager2.getInstance().getScore());
    }

    /**
     * A row of the charge list, the device account picked in the chooser: the screen Play's buy
     * flow runs in, as PayHelper starts it.
     */
    private Activity buyFiveHundredFiftyCoins() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@box.test", "com.google"));
        Activity orders = openCharges(new Intent(app, OrderActivity.class).putExtra("appKey", "box-key"));
        ListView charges = orders.findViewById(R.id.list_view);
        charges.getAdapter().getView(1, null, charges).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_account)).performItemClick(0);
        Intent intent = shadowOf(orders).getNextStartedActivity();
        assertEquals(GooglePlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("coins_550", intent.getStringExtra("sku"));
        assertEquals("player@box.test", intent.getStringExtra("account"));
        return Robolectric.buildActivity(GooglePlayActivity.class, intent).setup().get();
    }

    private static void logIn(String name) {
        boolean[] done = {false};
        AccountFacade.fetchAccountInfo(name, "com.google", new AccountInfoCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccess(String accountName, int coinsLeft, String sign) {
                AccountManager2.getInstance().saveLogin(accountName, coinsLeft, sign);
                done[0] = true;
            }
        });
        AdTestSupport.await(() -> done[0]);
    }

    private static Activity openCharges(Intent intent) {
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        Activity orders = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        AdTestSupport.await(() -> orders.findViewById(R.id.list_view).getVisibility() == View.VISIBLE);
        return orders;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
