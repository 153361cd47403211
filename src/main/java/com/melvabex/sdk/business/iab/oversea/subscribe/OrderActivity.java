/*
 * Shows a list of purchasable items and starts a purchase when one is tapped. onCreate sets up the
 * views, reads the app key and starts loader 1001; ChargeListLoader produces an OrderBean, and
 * onLoadFinished wraps it in ChargeAdapter, shows the list and hides the progress bar. Each row's
 * click passes the app key and that row's commodity id to AccountFacade.startPurchase.
 */
package com.melvabex.sdk.business.iab.oversea.subscribe;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtatec.assistant.AccountFacade;
import com.ixtatec.assistant.R;
import com.melvabex.sdk.business.iab.oversea.subscribe.loader.ChargeListLoader;
import com.melvabex.sdk.business.iab.oversea.subscribe.loader.OrderBean;

import java.util.List;

public class OrderActivity extends FragmentActivity {
    private String appKey = "";
    private ListView listView;
    private final LoaderManager.LoaderCallbacks<OrderBean> loaderCallbacks = new LoaderManager.LoaderCallbacks<OrderBean>() {
        public Loader<OrderBean> onCreateLoader(int id, Bundle args) {
            return new ChargeListLoader(OrderActivity.this);
        }

        // A null result leaves the progress bar showing and no adapter set.
        public void onLoadFinished(Loader<OrderBean> loader, OrderBean orderBean) {
            if (orderBean != null) {
                listView.setAdapter(new OrderActivity.ChargeAdapter(orderBean));
                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        public void onLoaderReset(Loader<OrderBean> loader) {
        }
    };
    private ProgressBar progressBar;

    private class ChargeAdapter extends BaseAdapter {
        private List<OrderBean.DataBean.ChargeBean> charges;

        private class ViewHolder {
            public TextView priceView;
            public TextView titleView;

            private ViewHolder() {
            }
        }

        /**
         * When the bean has no data, charges stays null and the list shows no rows.
         */
        public ChargeAdapter(OrderBean orderBean) {
            OrderBean.DataBean dataBean = orderBean.getData();
            if (dataBean != null) {
                this.charges = dataBean.getChargeList();
            }
        }

        public int getCount() {
            return this.charges == null ? 0 : this.charges.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Reuses a recycled row and its ViewHolder from the tag when one is given, so the two
         * findViewById lookups happen only once per inflated row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (this.charges == null) {
                return null;
            }
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(OrderActivity.this, R.layout.activity_list_iap_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.commodity_title);
                holder.priceView = (TextView) convertView.findViewById(R.id.commodity_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final OrderBean.DataBean.ChargeBean charge = this.charges.get(position);
            holder.titleView.setText(charge.getCommodityTitle());
            // Example: a discounted charge shows its discount price, while any other shows its
            // original price.
            holder.priceView.setText(charge.isDiscount() ? charge.getDiscountPrice() : charge.getOriginalPrice());
            // A new listener is set on each bind, so a recycled row buys the charge it now shows;
            // charge is final so the anonymous class can capture it.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AccountFacade.startPurchase(OrderActivity.this, OrderActivity.this.appKey, charge.getCommodityId());
                }
            });
            return convertView;
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap_buy);
        // appKey becomes null when the Intent has no appKey extra, and that null is passed on to
        // startPurchase.
        this.appKey = getIntent().getStringExtra("appKey");
        this.listView = (ListView) findViewById(R.id.list_view);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // restartLoader drops any existing loader with id 1001 and starts a fresh one, so the list
        // reloads each time the activity is created; the views are looked up first because
        // onLoadFinished uses them.
        getSupportLoaderManager().restartLoader(1001, null, this.loaderCallbacks);
    }
}
