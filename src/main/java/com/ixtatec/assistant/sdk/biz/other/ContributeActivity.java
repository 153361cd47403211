package com.ixtatec.assistant.sdk.biz.other;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtatec.assistant.ConfigManager;
import com.ixtatec.assistant.DonationLoader;
import com.ixtatec.assistant.R;
import com.ixtatec.assistant.sdk.biz.other.bean.DonationBean;
import com.melvabex.sdk.business.iab.oversea.subscribe.OrderActivity;

/**
 * The contribute screen (from the account tab): shows the donation details from the box server
 * and opens the purchase screen.
 */
public class ContributeActivity extends FragmentActivity {
    private final LoaderManager.LoaderCallbacks<DonationBean> donationCallbacks = new LoaderManager.LoaderCallbacks<DonationBean>() {
        public Loader<DonationBean> onCreateLoader(int id, Bundle args) {
            return new DonationLoader(ContributeActivity.this);
        }

        public void onLoadFinished(Loader<DonationBean> loader, DonationBean donation) {
            findViewById(R.id.contribute_progress).setVisibility(View.GONE);
            if (donation == null || donation.getData() == null) {
                return;
            }
            ((TextView) findViewById(R.id.contribute_title)).setText(donation.getData().getTitle());
            ((TextView) findViewById(R.id.contribute_desc)).setText(donation.getData().getDesc());
            ViewGroup items = (ViewGroup) findViewById(R.id.contribute_items);
            items.removeAllViews();
            if (donation.getData().getDonateList() != null) {
                for (DonationBean.DonateItem item : donation.getData().getDonateList()) {
                    View row = View.inflate(ContributeActivity.this, R.layout.activity_list_iap_item, null);
                    ((TextView) row.findViewById(R.id.commodity_title)).setText(item.getCommodityTitle());
                    ((TextView) row.findViewById(R.id.commodity_price)).setText(item.getPrice());
                    items.addView(row);
                }
            }
        }

        public void onLoaderReset(Loader<DonationBean> loader) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute);
        findViewById(R.id.contribute_donate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContributeActivity.this, OrderActivity.class);
                intent.putExtra("appKey", ConfigManager.appKey);
                startActivity(intent);
            }
        });
        getSupportLoaderManager().restartLoader(1002, null, donationCallbacks);
    }
}
