/*
 * Billing service answered locally with fixed values, logging each call at error level, and none
 * of its methods forwards the request anywhere. Product details and purchases come back as empty
 * lists with RESPONSE_CODE 0. A buy request gets RESPONSE_CODE 1 and no intent. Consumption and
 * support checks return 0, and getBuyIntentToReplaceSkus returns null.
 */
package com.ixtatec.assistant;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.melvabex.sandbox.utilities.MyLog;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingProxy extends IInAppBillingService.Stub {
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        MyLog.e("<InAppBillingProxy> isBillingSupported");
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        MyLog.e("<InAppBillingProxy> getSkuDetails");
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        // The list is empty, so callers see zero products whatever skus asked for.
        b.putStringArrayList("DETAILS_LIST", new ArrayList());
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        MyLog.e("<InAppBillingProxy> getPurchases");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // All three lists are empty and of equal length, so a caller that pairs them by index
        // finds no purchases.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList());
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        MyLog.e("<InAppBillingProxy> getBuyIntent");
        Bundle bundle = new Bundle();
        // Only the code is set, and no buy intent is put in the bundle.
        bundle.putInt("RESPONSE_CODE", 1);
        return bundle;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String payload) throws RemoteException {
        MyLog.e("InAppBillingProxy : getBuyIntentToReplaceSkus");
        return null;
    }

    // 消费
    @Override
    public int consumePurchase(int apiVersion, String packageName, String token) {
        MyLog.e("<InAppBillingProxy> consumePurchase");
        return 0;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) throws RemoteException {
        MyLog.e("InAppBillingProxy : stub");
        return 0;
    }
}
