/*
 * Loads the charge list in the background: loadInBackground calls loadChargeList, which requests
 * it with no parameters and parses a non-empty reply into an OrderBean, or yields null otherwise.
 */
package com.melvabex.sdk.business.iab.oversea.subscribe.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.ixtatec.assistant.ApiClient;
import com.ixtatec.assistant.JsonParser;

public class ChargeListLoader extends AsyncTaskLoader {

    public ChargeListLoader(Context context) {
        super(context);
        // Starts the load as soon as the loader is constructed.
        forceLoad();
    }

    public OrderBean loadChargeList(){
        String response = ApiClient.request("/box/charge/get_charge_list", null);
        if (!TextUtils.isEmpty(response)) {
            return JsonParser.fromJson(response, OrderBean.class);
        }
        return null;
    }

    @Override
    public Object loadInBackground() {
        return loadChargeList();
    }
}
