/*
 * Starts a purchase by handing its details to GooglePlayActivity in an Intent, and turns an
 * inventory query result into a list of owned SKUs for a PaymentCallback. The inventory callback
 * reads iabHelper and inventoryListener, and stores the owned SKUs in ownedSkus when the query
 * succeeds. Broadcasts reach it through IabBroadcastReceiver, but its handler does no work.
 */
package com.melvabex.sdk.business.iab.oversea.pay;

import android.content.Context;
import android.content.Intent;

import com.ixtatec.assistant.PaymentCallback;
import com.ixtatec.assistant.PaymentDispatcher;
import com.melvabex.sdk.business.iab.oversea.pay.internal.IabBroadcastReceiver;
import com.melvabex.sdk.business.iab.oversea.pay.internal.IabHelper;
import com.melvabex.sdk.business.iab.oversea.pay.internal.IabResult;
import com.melvabex.sdk.business.iab.oversea.pay.internal.Inventory;

import java.util.ArrayList;
import java.util.List;

public class PayHelper implements IabBroadcastReceiver.BroadcastListener {
    public boolean billingReady = false;
    private boolean disposed = false;
    private IabHelper iabHelper;
    private PaymentCallback inventoryListener;
    /**
     * Starts empty and is replaced, not merged, by each successful inventory query.
     */
    private List<String> ownedSkus = new ArrayList();
    private String payload = "";
    /**
     * Calls onAccountsLoaded with null in three cases: iabHelper is null, the result is a failure,
     * or the inventory is null. Only a successful query with an inventory replaces ownedSkus and
     * passes that list on, and a null inventoryListener makes every case silent.
     */
    IabHelper.QueryInventoryListener queryInventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (PayHelper.this.iabHelper == null) {
                if (PayHelper.this.inventoryListener != null) {
                    PayHelper.this.inventoryListener.onAccountsLoaded(null);
                }
            } else if (!result.isFailure()) {
                if (inventory != null) {
                    PayHelper.this.ownedSkus = inventory.getAllOwnedSkus();
                    if (PayHelper.this.inventoryListener != null) {
                        PayHelper.this.inventoryListener.onAccountsLoaded(PayHelper.this.ownedSkus);
                    }
                } else if (PayHelper.this.inventoryListener != null) {
                    PayHelper.this.inventoryListener.onAccountsLoaded(null);
                }
            } else if (PayHelper.this.inventoryListener != null) {
                PayHelper.this.inventoryListener.onAccountsLoaded(null);
            }
        }
    };

    @Override
    public void onBroadcastReceived() {
    }

    /**
     * Any type not exactly equal to typeCodeZero, including null or one that differs only in
     * case, becomes type 1.
     */
    public void startPurchase(Context context, String sku, String key, String type, String account) {
        Intent intent = new Intent(context, GooglePlayActivity.class);
        intent.putExtra("sku", sku);
        intent.putExtra("key", key);
        // purchase type flag read by GooglePlayActivity
        if (PaymentDispatcher.typeCodeZero.equals(type)) {
            intent.putExtra("type", 0);
        } else {
            intent.putExtra("type", 1);
        }
        intent.putExtra("account", account);
        context.startActivity(intent);
    }
}
