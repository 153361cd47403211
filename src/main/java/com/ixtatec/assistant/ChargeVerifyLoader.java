/*
 * Verifies an in-app purchase with the server. The constructor stores the account, commodity id
 * and token, parses the Google Play order string into JSON and starts loading at once. On the
 * loader's worker thread, loadInBackground calls verifyPurchase. That method nests the account
 * details and order info into one request body, posts it to the order verify path and parses the
 * reply into a ChargeVerifyBean, or yields null.
 */
package com.ixtatec.assistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.melvabex.sdk.business.iab.oversea.pay.Bean.ChargeVerifyBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeVerifyLoader extends AsyncTaskLoader {
    private Context context;
    private String account;
    private String commodityId;
    private String token;
    private JSONObject gpOrderInfo;

    public ChargeVerifyLoader(Context context, String account, String commodityId, String token, String gpOrderInfo) {
        super(context);
        this.context = context;
        this.account = account;
        this.commodityId = commodityId;
        this.token = token;
        try {
            // A string that is not valid JSON is only logged, which leaves gpOrderInfo null.
            this.gpOrderInfo = new JSONObject(gpOrderInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Calling forceLoad here starts the background load as soon as the loader exists, with no
        // separate start call.
        forceLoad();
    }

    public ChargeVerifyBean verifyPurchase() {
        JSONObject body = new JSONObject();
        ChargeVerifyBean result = null;
        JSONObject accountInfo = new JSONObject();
        try {
            if (TextUtils.isEmpty(this.account)) {
                // No account given: fall back to the device's Google accounts (the last non-empty one wins)
                AccountManager accountManager = AccountManager.get(this.context);
                Account[] accounts;
                accounts = accountManager.getAccountsByType("com.google");
                if (accounts != null) {
                    int length = accounts.length;
                    if (length > 0) {
                        for (Account account : accounts) {
                            String name = account.name;
                            if (!TextUtils.isEmpty(name)) {
                                accountInfo.put("account", name);
                            }
                        }
                    }
                }
            } else {
                accountInfo.put("account", this.account);
            }
            // With org.json, putting a null value removes the key, so a null commodity id or token
            // is simply absent from the body; the same holds for a null gpOrderInfo below.
            accountInfo.put("commodityId", commodityId);
            accountInfo.put("token", token);
            body.put("accountInfo", accountInfo);
            body.put("gpOrderInfo", gpOrderInfo);

        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error no request is sent and the caller gets null.
            return result;
        }
        String resp = ApiClient.request("/box/iap/order/verify", body.toString());
        if (!TextUtils.isEmpty(resp)) {
            // A null or empty reply leaves the result null.
            result = JsonParser.fromJson(resp, ChargeVerifyBean.class);
        }
        return result;
    }

    @Override
    public Object loadInBackground() {
        return verifyPurchase();
    }
}
