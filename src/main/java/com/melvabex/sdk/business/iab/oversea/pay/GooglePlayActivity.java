package com.melvabex.sdk.business.iab.oversea.pay;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixtatec.assistant.ChargeVerifyLoader;
import com.ixtatec.assistant.OrderCreateLoader;
import com.ixtatec.assistant.PaymentCallback;
import com.ixtatec.assistant.PaymentDispatcher;
import com.ixtatec.assistant.R;
import com.ixtatec.assistant.UnlockCommodityLoader;
import com.ixtatec.assistant.sdk.account.AccountManager2;
import com.ixtatec.assistant.sdk.biz.resource.bean.BuyResultBean;
import com.melvabex.sdk.business.iab.oversea.pay.Bean.ChargeVerifyBean;
import com.melvabex.sdk.business.iab.oversea.pay.Bean.OrderBean;
import com.melvabex.sdk.business.iab.oversea.pay.internal.IabBroadcastReceiver;
import com.melvabex.sdk.business.iab.oversea.pay.internal.IabHelper;
import com.melvabex.sdk.business.iab.oversea.pay.internal.IabResult;
import com.melvabex.sdk.business.iab.oversea.pay.internal.Purchase;

/**
 * Buys one item through Google Play (started by PayHelper with the extras sku, key, type and
 * account): creates the box server's order, opens Play's buy screen with the order id as payload,
 * has the server verify the purchase (which credits its coins), then unlocks the commodity. Each
 * outcome goes to PaymentDispatcher's callback and a toast, then the screen closes.
 */
public class GooglePlayActivity extends FragmentActivity {
    private static final int REQUEST_PURCHASE = 10001;
    private static final int LOADER_ORDER = 2001;
    private static final int LOADER_VERIFY = 2002;
    private static final int LOADER_UNLOCK = 2003;
    /** Google Play's broadcast when the app's purchases change. */
    private static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private String sku;
    private String account;
    private String itemType;
    private String orderId;
    private int coins;
    private Purchase purchase;
    private IabHelper iabHelper;
    private IabBroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        Intent intent = getIntent();
        sku = intent.getStringExtra("sku");
        account = intent.getStringExtra("account");
        itemType = intent.getIntExtra("type", 1) == 0 ? IabHelper.ITEM_TYPE_INAPP : IabHelper.ITEM_TYPE_SUBS;
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    fail(result.getResponse(), result.getMessage());
                    return;
                }
                // While billing is set up, Play's purchases-updated broadcast goes to a PayHelper.
                broadcastReceiver = new IabBroadcastReceiver(new PayHelper());
                IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(broadcastReceiver, filter);
                }
                getSupportLoaderManager().restartLoader(LOADER_ORDER, null, orderCallbacks);
            }
        });
    }

    private final LoaderManager.LoaderCallbacks<OrderBean> orderCallbacks = new LoaderManager.LoaderCallbacks<OrderBean>() {
        public Loader<OrderBean> onCreateLoader(int id, Bundle args) {
            return new OrderCreateLoader(GooglePlayActivity.this, sku);
        }

        public void onLoadFinished(Loader<OrderBean> loader, OrderBean order) {
            if (order == null || order.getData() == null || TextUtils.isEmpty(order.getData().getOrderId())) {
                fail(order == null ? -1 : order.getRc(), serverMessage(order == null ? null : order.getMsg(),
                        R.string.pay_order_failed));
                return;
            }
            OrderBean.DataBean.ShowMsgBean showMsg = order.getData().getShowMsg();
            if (showMsg != null && showMsg.isIsShow() && !TextUtils.isEmpty(showMsg.getMsg())) {
                Toast.makeText(GooglePlayActivity.this, showMsg.getMsg(), Toast.LENGTH_LONG).show();
            }
            orderId = order.getData().getOrderId();
            iabHelper.launchPurchaseFlow(GooglePlayActivity.this, sku, itemType, REQUEST_PURCHASE,
                    purchaseListener, orderId);
        }

        public void onLoaderReset(Loader<OrderBean> loader) {
        }
    };

    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                fail(result.getResponse(), result.getMessage());
                return;
            }
            GooglePlayActivity.this.purchase = purchase;
            getSupportLoaderManager().restartLoader(LOADER_VERIFY, null, verifyCallbacks);
        }
    };

    /**
     * The server's verdict on the purchase: it counts as verified when the reply carries the
     * account's user info, as a login reply does.
     */
    private final LoaderManager.LoaderCallbacks<ChargeVerifyBean> verifyCallbacks = new LoaderManager.LoaderCallbacks<ChargeVerifyBean>() {
        public Loader<ChargeVerifyBean> onCreateLoader(int id, Bundle args) {
            return new ChargeVerifyLoader(GooglePlayActivity.this, account, purchase.getSku(), purchase.getToken(),
                    purchase.getOriginalJson());
        }

        public void onLoadFinished(Loader<ChargeVerifyBean> loader, ChargeVerifyBean result) {
            if (result == null || result.getData() == null || result.getData().getUserInfo() == null) {
                fail(result == null ? -1 : result.getRc(), serverMessage(result == null ? null : result.getMsg(),
                        R.string.pay_verify_failed));
                return;
            }
            coins = result.getData().getUserInfo().getCoins();
            AccountManager2.getInstance().setScore(coins);
            getSupportLoaderManager().restartLoader(LOADER_UNLOCK, null, unlockCallbacks);
        }

        public void onLoaderReset(Loader<ChargeVerifyBean> loader) {
        }
    };

    /**
     * Unlocks the bought commodity with the coins the purchase brought. The purchase itself is
     * complete either way; the callback hears the unlock's rc and the coins it cost and left.
     */
    private final LoaderManager.LoaderCallbacks<BuyResultBean> unlockCallbacks = new LoaderManager.LoaderCallbacks<BuyResultBean>() {
        public Loader<BuyResultBean> onCreateLoader(int id, Bundle args) {
            return new UnlockCommodityLoader(GooglePlayActivity.this, purchase.getSku());
        }

        public void onLoadFinished(Loader<BuyResultBean> loader, BuyResultBean result) {
            int resultCode = result == null ? -1 : result.getRc();
            int cost = 0;
            int coinsLeft = coins;
            if (resultCode == 0 && result.getData() != null) {
                cost = result.getData().getCoins();
                coinsLeft = result.getData().getCoinsLeft();
                AccountManager2.getInstance().setScore(coinsLeft);
            }
            Toast.makeText(GooglePlayActivity.this, R.string.pay_success, Toast.LENGTH_LONG).show();
            PaymentCallback callback = PaymentDispatcher.callback;
            if (callback != null) {
                callback.onPayResult(resultCode, true, orderId, cost, coinsLeft);
            }
            setResult(RESULT_OK);
            finish();
        }

        public void onLoaderReset(Loader<BuyResultBean> loader) {
        }
    };

    private String serverMessage(String msg, int fallback) {
        return TextUtils.isEmpty(msg) ? getString(fallback) : msg;
    }

    private void fail(int resultCode, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        PaymentCallback callback = PaymentDispatcher.callback;
        if (callback != null) {
            callback.onError(resultCode, message);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        iabHelper.dispose();
        super.onDestroy();
    }
}
