/*
 * Loader that, on construction, requests share data from sharePath in the background and parses it
 * into ShareBean with Gson.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.ixtatec.assistant.sdk.bean.ShareBean;

public class ShareLoader extends AsyncTaskLoader {
    private String sharePath = "/terraria_box/app_share";
    public ShareLoader(Context context) {
        super(context);
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return loadShare();
    }

    public ShareBean loadShare(){
        // Exceptions from the request or parsing are not caught here and pass to
        // loadInBackground's caller.
        String json = ApiClient.request(sharePath, null);
        return new Gson().fromJson(json, ShareBean.class);
    }
}
