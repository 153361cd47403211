package com.melvabex.sdk.business.share.oversea;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands the link from OverseaShareHelper to Facebook's share dialog; no ShareCallback
        // method takes its reply, so the activity closes at once and shows no content.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentTitle(getIntent().getStringExtra(OverseaShareHelper.EXTRA_TITLE))
                .setQuote(getIntent().getStringExtra(OverseaShareHelper.EXTRA_CONTENT));
        String url = getIntent().getStringExtra(OverseaShareHelper.EXTRA_URL);
        if (!TextUtils.isEmpty(url)) {
            builder.setContentUrl(Uri.parse(url));
        }
        String thumb = getIntent().getStringExtra(OverseaShareHelper.EXTRA_THUMB);
        if (!TextUtils.isEmpty(thumb)) {
            builder.setImageUrl(Uri.parse(thumb));
        }
        ShareDialog.show(this, builder.build());
        finish();
    }
}
