package com.melvabex.sdk.business.iab.oversea.pay.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service (API 3): binds the service, checks that billing
 * is supported, asks for the buy screen of one item and reads the purchase it returns. Response
 * codes 0..8 are the service's; the negative ones are this helper's own.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int ERROR_REMOTE = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_SEND_INTENT = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    private static final String[] RESPONSE_DESCRIPTIONS = {"OK", "User cancelled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned"};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection connection;
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getResponseDescription(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        switch (code) {
            case ERROR_REMOTE:
                return "Remote exception during the billing call";
            case ERROR_BAD_RESPONSE:
                return "Bad response from the billing service";
            case ERROR_SEND_INTENT:
                return "The buy screen could not be opened";
            case ERROR_USER_CANCELLED:
                return "Purchase not completed";
            default:
                return "Unknown response " + code;
        }
    }

    /**
     * Binds the billing service; the listener hears whether in-app billing can be used.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, null));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(ERROR_REMOTE, null));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    /**
     * Asks the service for the item's buy screen and opens it; the result comes back through the
     * activity's onActivityResult, which hands it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service not connected"), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
            int response = getResponseCode(buyIntentBundle);
            if (response != RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (buyIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No buy screen"), null);
                return;
            }
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_SEND_INTENT, null), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE, null), null);
        }
    }

    /**
     * Returns false if the result is not the buy screen's; otherwise reports the purchase (or why
     * there is none) to the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_USER_CANCELLED, null), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (response != RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        } else if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No purchase data"), null);
        } else {
            try {
                Purchase purchase = new Purchase(purchaseItemType, purchaseData);
                listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Purchase successful"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data"), null);
            }
        }
        return true;
    }

    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * The service leaves RESPONSE_CODE out when it is OK, and may send it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return ERROR_BAD_RESPONSE;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
    }
}
