package com.melvabex.sdk.business.iab.oversea.pay.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: the purchase data JSON (productId, purchaseToken, ...)
 * with its item type.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String sku;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getItemType() {
        return this.itemType;
    }

    public String getSku() {
        return this.sku;
    }

    public String getToken() {
        return this.token;
    }

    public String getOriginalJson() {
        return this.originalJson;
    }
}
