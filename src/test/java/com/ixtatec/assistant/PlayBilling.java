package com.ixtatec.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandIn;

import org.robolectric.RuntimeEnvironment;

/**
 * Puts a billing service where the app binds Google Play's (Robolectric's bind mapping): the
 * stand-in that answers unpaid, or, in tests only, PaidPlay.
 */
final class PlayBilling {

    static void connect(IInAppBillingService.Stub service) {
        Intent bind = new Intent(InAppBillingStandIn.BIND_ACTION).setPackage(InAppBillingStandIn.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingStandIn.PACKAGE, InAppBillingStandIn.class.getName()), service);
    }

    /**
     * Test only: a Play that sells. Its buy screen, once the test answers for it with result(),
     * returns a purchase of the item with the app's payload and the token "play-" + payload.
     */
    static class PaidPlay extends InAppBillingStandIn {
        String sku;
        String payload;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("test.PLAY_BUY_SCREEN"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        Intent result(String payload) {
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\""
                    + sku + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"play-" + payload + "\"}");
        }
    }
}
