/*
 * Loader that, on construction, sends a JSON body holding the commodity id to
 * "/box/commodity/unlock" in the background and parses the reply into BuyResultBean through
 * JsonParser.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ixtatec.assistant.sdk.biz.resource.bean.BuyResultBean;

import org.json.JSONObject;

public class UnlockCommodityLoader extends AsyncTaskLoader{
    String path = "/box/commodity/unlock";
    /**
     * The constructor always overwrites this value, so a null passed in stays null.
     */
    String commodityId = "";

    public UnlockCommodityLoader(Context context,String commodityId) {
        super(context);
        this.commodityId = commodityId;
        forceLoad();
    }

    public BuyResultBean loadUnlockResult(){
        BuyResultBean buyResultBean = null;
        try {
            JSONObject object = new JSONObject();
            // Builds {"commodityId":"<id>"}; org.json's put with a null value removes the key,
            // leaving {}.
            object.put("commodityId",commodityId);
            String json = ApiClient.request(path, object.toString());
            buyResultBean = JsonParser.fromJson(json,BuyResultBean.class);
        }catch (Exception exception){
            // A failure is printed and returns null.
            exception.printStackTrace();
        }
        return buyResultBean;
    }

    @Override
    public Object loadInBackground() {
        return loadUnlockResult();
    }
}
