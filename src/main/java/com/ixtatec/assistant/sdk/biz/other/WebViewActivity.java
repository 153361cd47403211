package com.ixtatec.assistant.sdk.biz.other;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.R;

/**
 * Shows the page at the extra "requestUrl" under the extra "title".
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        String title = getIntent().getStringExtra("title");
        String requestUrl = getIntent().getStringExtra("requestUrl");
        ((TextView) findViewById(R.id.txtId_web_title)).setText(title);
        webView = (WebView) findViewById(R.id.webview_content);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this screen, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        if (requestUrl != null) {
            webView.loadUrl(requestUrl);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
