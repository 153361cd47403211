/*
 * Loader that fetches version data from "/box/game/get_versions" in the background and parses it
 * into DownloadInfo with Gson.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.ixtatec.assistant.sdk.bean.DownloadInfo;

public class DownloadInfoLoader extends AsyncTaskLoader{

    public DownloadInfoLoader(Context context) {
        super(context);
        // forceLoad in the constructor starts loading at once instead of waiting for
        // onStartLoading.
        forceLoad();
    }

    public DownloadInfo loadDownloadInfo(){
        DownloadInfo downloadInfo=null;
        try{
            String json= ApiClient.request("/box/game/get_versions",null);
            downloadInfo=new Gson().fromJson(json, DownloadInfo.class);
        }catch (Exception e){
            // Any failure returns null after printing the stack trace.
            e.printStackTrace();
        }
        return downloadInfo;
    }

    @Override
    public Object loadInBackground() {
        return loadDownloadInfo();
    }
}
