/*
 * Loader that starts at construction, fetches the box list from "/box/app/get_list" on a
 * background thread and parses the JSON into BoxList with Gson.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.ixtatec.assistant.sdk.bean.BoxList;

public class BoxListLoader extends AsyncTaskLoader{

    public BoxListLoader(Context context) {
        super(context);
        forceLoad();
    }

    public BoxList loadBoxList(){
        BoxList boxList=null;
        try{
            String json= ApiClient.request("/box/app/get_list",null);
            boxList=new Gson().fromJson(json, BoxList.class);
        }catch (Exception e){
            // A request or parse failure is printed and yields null, so consumers must handle a
            // null result.
            e.printStackTrace();
        }
        return boxList;
    }

    @Override
    public Object loadInBackground() {
        return loadBoxList();
    }
}
