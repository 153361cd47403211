/*
 * Hosts one native ad in a full-screen RelativeLayout. It takes the first ad that AdManager
 * returns for the page id in the launching intent. It closes itself when that id is absent or no
 * ad comes back.
 */
package com.melvabex.fusionads.adview.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtatec.assistant.AdManager;
import com.melvabex.fusionads.formats.AdItem;
import com.melvabex.fusionads.formats.VNativeCommAdView;

import java.util.List;

public class InterstitialActivity extends Activity {

    private RelativeLayout container;  //获得容器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container = new RelativeLayout(this);
        setContentView(container, layoutParams);
        container.removeAllViews();
        // -100 is the default when the intent carries no pageId extra, and the check below treats
        // it as missing.
        int pageId = getIntent().getIntExtra("pageId", -100);
        if (pageId == -100) {
            this.finish();
        } else {
            List<AdItem> list = AdManager.getNativeAds(pageId);
            if (list != null && list.size() > 0) {
                // Only the first item is rendered; any further ads in the list are ignored.
                AdItem adItem = list.get(0);
                VNativeCommAdView adView = AdManager.renderNativeAd(this, container, adItem);
                adView.setOnNativeAdListener(new VNativeCommAdView.AdActionListener() {
                    @Override
                    public void onAdAction(AdItem item) {

                    }
                });

            } else {
                this.finish();
            }
        }

    }
}
