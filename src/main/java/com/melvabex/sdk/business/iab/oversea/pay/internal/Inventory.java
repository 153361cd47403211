/*
 * Collects purchases and SKU details in two maps keyed by SKU, and answers which SKUs are owned,
 * overall or of one item type.
 */
package com.melvabex.sdk.business.iab.oversea.pay.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap();
    Map<String, Purchase> purchaseMap = new HashMap();

    Inventory() {
    }

    public Purchase getPurchase(String str) {
        return this.purchaseMap.get(str);
    }

    public List<String> getAllOwnedSkus() {
        // Returns a new list, so changing it leaves the map alone; its order follows the HashMap
        // and is not fixed.
        return new ArrayList(this.purchaseMap.keySet());
    }

    public void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        this.purchaseMap.put(purchase.getSku(), purchase);
    }

    public void addSkuDetails(SkuDetails skuDetails) {
        this.skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }

    public List<String> getSkusOfType(String str) {
        List<String> arrayList = new ArrayList();
        for (Purchase purchase : this.purchaseMap.values()) {
            if (purchase.getItemType().equals(str)) {
                arrayList.add(purchase.getSku());
            }
        }
        return arrayList;
    }
}
