package com.melvabex.sdk.business.share;

import android.content.Context;

import com.melvabex.sdk.business.share.oversea.OverseaShareHelper;

public class ShareHelper {

    /**
     * 海外版分享
     * @param context 上下文
     * @param title 标题
     * @param content 内容
     * @param url 链接地址
     * @param thumb 缩略图
     * @param shareCallback 回调
     */
    public static void share(Context context, String title, String content, String url, String thumb, ShareCallback shareCallback){
        // shareCallback is never passed on or invoked, so callers get no result notification from
        // this path.
        OverseaShareHelper.share(context,title,content,url,thumb);
    }
}
