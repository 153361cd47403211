/*
 * Starts a purchase through PayHelper from a params map with the keys merchandise_id, app_key,
 * type and account. It also remembers the most recent non-null PaymentCallback in a static field.
 */
package com.ixtatec.assistant;

import android.content.Context;

import com.melvabex.sdk.business.iab.oversea.pay.PayHelper;

import java.util.Map;

public class PaymentDispatcher {
    /**
     * Shared across calls. A pay call with a null callback leaves it unchanged, so an earlier
     * callback stays set.
     */
    public static PaymentCallback callback;

    public static String typeCodeZero = "0";
    public static String typeCodeOne = "1";

    public static void pay(Context context, Map<String, String> params, PaymentCallback paymentCallback) {
        if (paymentCallback != null) {
            PaymentDispatcher.callback = paymentCallback;
        }
        String merchandiseId = "";
        String appKey = "";
        String type = "";
        String account = "";
        if (params != null) {
            // Missing keys come back as null and are passed on as null.
            merchandiseId = (String)params.get("merchandise_id");
            appKey = (String)params.get("app_key");
            type = (String)params.get("type");
            account = (String)params.get("account");
        }

        // Both branches make the same call. A null params map leaves type empty, while a params
        // map without "type" gives null.
        if (typeCodeZero.equals(type)) {
            new PayHelper().startPurchase(context, merchandiseId, appKey, type, account);
        } else {
            new PayHelper().startPurchase(context, merchandiseId, appKey, type, account);
        }
    }
}
