package com.melvabex.sdk.business.iab.oversea.pay.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as Google Play describes it (a DETAILS_LIST entry).
 */
public class SkuDetails {
    private final String sku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return this.sku;
    }
}
