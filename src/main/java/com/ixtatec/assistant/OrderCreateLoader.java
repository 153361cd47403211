/*
 * Asks the server to create an order for one SKU: the constructor starts loading immediately, and
 * on the worker thread createOrder posts the SKU as JSON and parses the reply into an OrderBean.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.melvabex.sdk.business.iab.oversea.pay.Bean.OrderBean;

import org.json.JSONObject;

public class OrderCreateLoader extends AsyncTaskLoader {
    private String sku;

    public OrderCreateLoader(Context context, String sku) {
        super(context);
        this.sku = sku;
        forceLoad();
    }

    public OrderBean createOrder() {
        OrderBean result = null;
        try {
            JSONObject body = new JSONObject();
            body.put("sku", sku);
            String resp = ApiClient.request("/box/iap/order/create", body.toString());
            result = JsonParser.fromJson(resp, OrderBean.class);
        } catch (Exception e) {
            // Any failure in building, sending or parsing is logged and yields null.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object loadInBackground() {
        return createOrder();
    }
}
