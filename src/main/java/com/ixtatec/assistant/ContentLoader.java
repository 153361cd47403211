/*
 * Fetches one page of articles off the main thread and parses the reply into a Content object,
 * yielding null on any failure. The constructor stores the paging arguments and calls forceLoad,
 * so the request starts as soon as the loader is created.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ixtatec.assistant.sdk.biz.Information.bean.Content;

import org.json.JSONObject;

public class ContentLoader extends AsyncTaskLoader {

    private int page;
    private String lastId;
    private int offset;

    public ContentLoader(Context context, int page, String lastId, int offset) {
        super(context);
        this.page = page;
        this.lastId = lastId;
        this.offset = offset;
        forceLoad();
    }


    public Content loadContentList() {
        Content content = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page);
            jsonObject.put("offset", offset);
            // With org.json, putting a null lastId removes the key, so the first request omits it.
            jsonObject.put("lastId", lastId);
            String resultString = ApiClient.postJson("/box/article/get_list", jsonObject.toString());
            content = JsonParser.fromJson(resultString, Content.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    public Object loadInBackground() {
        return loadContentList();
    }
}
