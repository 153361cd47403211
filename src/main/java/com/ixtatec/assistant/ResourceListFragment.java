/*
 * Shows a paged, pull-to-refresh list of articles and places one native ad into it. onCreateView
 * binds the views and starts the first load. Pull-down and pull-up both restart the same
 * ContentLoader and differ only in isRefreshing, which requests page 0 and replaces the list
 * instead of appending to it. Every result goes through handleLoadResult, which updates the shared
 * contentInfos list through the inner adapter, moves pageIndex and lastContentId forward for the
 * next request, and then asks for an ad. When a load fails or comes back empty, the whole view
 * shows an error if the list is empty; otherwise a toast appears.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.LoadingFragment;
import com.ixtatec.assistant.sdk.R;
import com.ixtatec.assistant.sdk.biz.Information.bean.Content;
import com.ixtatec.assistant.sdk.biz.other.WebViewActivity;
import com.ixtatec.assistant.widgets.GameToast;
import com.ixtatec.assistant.widgets.progresslayout.ProgressRelativeLayout;
import com.ixtatec.assistant.widgets.refreshview.XRefreshView;
import com.ixtatec.assistant.widgets.refreshview.smileyloadingview.SmileyHeaderView;
import com.melvabex.fusionads.AdException;
import com.melvabex.fusionads.AdLoadCallback;
import com.melvabex.fusionads.formats.AdItem;

import java.util.ArrayList;
import java.util.List;

public class ResourceListFragment extends LoadingFragment {
    /**
     * Backing list for the adapter, shared by the fragment and InformationAdapter; an ad entry is
     * added only when none is already present.
     */
    List<Content.ContentInfo> contentInfos = new ArrayList<Content.ContentInfo>();
    View rootView;
    ProgressRelativeLayout progressLayout;
    private ListView listView;
    private XRefreshView refreshView;
    InformationAdapter adapter;
    /**
     * Id of the last item in the list, sent as lastId so the server can continue after it; it
     * becomes "" when that item is null.
     */
    private String lastContentId;
    /**
     * True until the first successful load, and set again by retry; while true, loadContent shows
     * the full-screen loading state.
     */
    private boolean loadingFirstPage = true;
    /**
     * Pages loaded since the last refresh, sent as page for load-more requests. Example: a
     * successful refresh sets it to 0 and then increments it to 1, so the next pull-up asks for
     * page 1.
     */
    private int pageIndex = 0;
    /**
     * Set to true by pull-down and to false by pull-up before each load, and cleared after a
     * successful result; it makes onCreateLoader ask for page 0 and handleLoadResult replace the
     * list.
     */
    private boolean isRefreshing = false;

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadingFirstPage = true;
            loadContent();
        }
    };
    /**
     * onCreateLoader reads isRefreshing, pageIndex and lastContentId when the loader is restarted,
     * so those fields must be set before loadContent runs; the offset sent is always 10.
     */
    private final LoaderManager.LoaderCallbacks<Content> loaderCallbacks = new LoaderManager.LoaderCallbacks<Content>() {
        @Override
        public Loader<Content> onCreateLoader(int id, Bundle args) {
            return new ContentLoader(getActivity(), isRefreshing ? 0 : pageIndex, lastContentId, 10);
        }

        @Override
        public void onLoadFinished(Loader<Content> loader, Content data) {
            handleLoadResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Content> loader) {

        }
    };

    private void loadContent() {
        if (loadingFirstPage) {
            progressLayout.showLoading();
        }
        // restartLoader with a fixed id, the callbacks' hash code, drops any load still running
        // for it and builds a new ContentLoader, which starts at once.
        getActivity().getSupportLoaderManager().restartLoader(loaderCallbacks.hashCode(), null, loaderCallbacks);
    }

    private void initViews() {
        refreshView = (XRefreshView) rootView.findViewById(R.id.XRefreshView_Id);
        listView = (ListView) rootView.findViewById(R.id.listId_view);
        adapter = new InformationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter renders, ad entries included; only
                // entries with a non-empty title and URL open the web view, and the rest are
                // ignored.
                Content.ContentInfo contentInfo = adapter.getContentInfos2().get(position);
                if (contentInfo != null) {
                    String requestUrl = contentInfo.getContentDetailUrl();
                    String title = contentInfo.getContentTitle();
                    if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(requestUrl)) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("requestUrl", requestUrl);
                        startActivity(intent);
                    }
                }
            }
        });
        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setCustomHeaderView(new SmileyHeaderView(getActivity()));
        // Callback a sets isRefreshing and so reloads from page 0, replacing the list; b clears it
        // and loads the next page.
        refreshView.setXRefreshViewListener(new XRefreshView.a() {
            @Override
            public void a(boolean isPullDown) {
                isRefreshing = true;
                loadContent();
            }

            @Override
            public void b(boolean isPullDown) {
                isRefreshing = false;
                loadContent();
            }
        });
    }

    private void loadNativeAd() {
        // Skips the ad request when the list already holds an ad.
        if (noNativeAdInList()) {
            AdReporter.reportAdLoadBefore(19, this.getClass().getSimpleName());
            AdManager.loadAd(getActivity(), 19, new AdLoadCallback() {
                @Override
                public void onAdLoaded(List<AdItem> adItems) {
                    // The first ad is shown as the third item of the list
                    if (adItems != null && adItems.size() > 0 && contentInfos != null && contentInfos.size() > 2 && noNativeAdInList()) {
                        // The conditions are checked again on arrival because the list may have
                        // been replaced, or may have received an ad, while the request was
                        // pending; index 2 needs at least three entries.
                        contentInfos.add(2, new Content.ContentInfo(adItems.get(0)));
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onAdFailed(AdException e) {

                }
            });
        }
    }

    /**
     * Linear scan over the list; returns true for an empty list.
     */
    private boolean noNativeAdInList() {
        for (Content.ContentInfo contentInfo : contentInfos) {
            if (contentInfo.getNativeAd() != null) {
                return false;
            }
        }
        return true;
    }

    private void handleLoadResult(Loader loader, Content contentResult) {
        // A load succeeds only when it brings a non-empty list; an empty page is handled the same
        // way as a failed request.
        if (contentResult != null && contentResult.getData() != null && contentResult.getData().getContentInfos() != null && contentResult.getData().getContentInfos().size() > 0) {
            progressLayout.showContent();
            if (isRefreshing) {
                adapter.replaceContents(contentResult.getData().getContentInfos());
                // Resetting to 0 here lets the increment below leave pageIndex at 1, the page
                // after the fresh first page.
                pageIndex = 0;
            } else {
                adapter.appendContents(contentResult.getData().getContentInfos());
            }
            // The ad is requested after the list is updated, since it is inserted only into a list
            // with more than two entries.
            loadNativeAd();
            loadingFirstPage = false;
            isRefreshing = false;
            pageIndex++;
            // The list cannot be empty here because a non-empty page was just added, so index
            // getCount() - 1 is valid.
            Content.ContentInfo lastInfo = adapter.getContentInfos2().get(adapter.getCount() - 1);
            lastContentId = lastInfo == null ? "" : lastInfo.getContentId();
        } else {
            // Failures are split by connectivity: offline shows the error icon and online shows
            // the empty icon. Either way the full-screen state appears only when nothing is shown
            // yet; otherwise a toast appears and the current list stays.
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                if (adapter.getContentInfos2().size() == 0) {
                    progressLayout.showError(R.drawable.progress_error_icon, getResources().getString(R.string.progressActivityErrorButton), getResources().getString(R.string.progressActivityErrorContentPlaceholder), getResources().getString(R.string.progressActivityErrorButton), retryClickListener);
                } else {
                    GameToast.showText(R.string.App_str_net_error);
                }
            } else {
                if (adapter.getContentInfos2().size() == 0) {
                    progressLayout.showError(R.drawable.progress_empty_icon, getResources().getString(R.string.progressActivityErrorButton), getResources().getString(R.string.progressActivityErrorContentPlaceholder), getResources().getString(R.string.progressActivityErrorButton), retryClickListener);
                } else {
                    GameToast.showText(R.string.App_str_no_more_data);
                }
            }
        }

        // Both indicators are stopped after every result, success or failure, so neither the
        // header nor the footer keeps spinning.
        refreshView.stopRefresh();
        refreshView.stopLoadMore(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without a parent, then binds views and starts the first load before returning
        // the view.
        rootView = inflater.inflate(R.layout.main_information_activity, null);
        progressLayout = (ProgressRelativeLayout) rootView.findViewById(R.id.progressLayId);
        initViews();
        loadContent();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page tracking ends when the fragment pauses and starts in setUserVisibleHint once the
        // fragment becomes visible.
        AnalyticsTracker.endPageTrace(this.getClass().getSimpleName(), "");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsTracker.startPageTrace(this.getClass().getSimpleName(), "");
        }
    }

    /**
     * Keeps no list of its own: it reads and changes the fragment's contentInfos directly.
     */
    class InformationAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater = null;

        public InformationAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public List<Content.ContentInfo> getContentInfos2() {
            return contentInfos;
        }

        /**
         * Clears and then appends, so notifyDataSetChanged fires only once, through
         * appendContents.
         */
        public void replaceContents(List<Content.ContentInfo> contentInfos1) {
            contentInfos.clear();
            appendContents(contentInfos1);
        }

        public void appendContents(List<Content.ContentInfo> contentInfos2) {
            contentInfos.addAll(contentInfos2);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contentInfos == null ? 0 : contentInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return contentInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when the ad is inserted at index 2.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Content.ContentInfo contentInfo = contentInfos.get(position);
            // View holder reuse: a new row inflates the layout and finds its children once, and a
            // recycled row reads them back from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.information_item_content, null);
                viewHolder = new ViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.imgId_content_icon);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.txtId_content_title);
                viewHolder.viewCountView = (TextView) convertView.findViewById(R.id.view_counts);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.view_time);
                viewHolder.adContainer = (FrameLayout) convertView.findViewById(R.id.layId_ad_container);
                viewHolder.contentContainer = (RelativeLayout) convertView.findViewById(R.id.layId_content_container);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A recycled row may have shown either kind of entry, so both branches set the
            // visibility of both containers.
            AdItem nativeAd = contentInfo.getNativeAd();
            if (nativeAd != null) {
                AdManager.renderNativeAd(getActivity(), viewHolder.adContainer, nativeAd);
                viewHolder.contentContainer.setVisibility(View.GONE);
                viewHolder.adContainer.setVisibility(View.VISIBLE);
            } else {
                ImageLoader.loadImageWithPlaceholder(parent.getContext(), contentInfo.getContentIcon(), viewHolder.iconView, R.drawable.common_place_bg, R.drawable.common_place_bg);
                viewHolder.titleView.setText(contentInfo.getContentTitle());
                viewHolder.timeView.setText(contentInfo.getUpdateTime());
                viewHolder.viewCountView.setText(contentInfo.getViewCount());
                viewHolder.contentContainer.setVisibility(View.VISIBLE);
                viewHolder.adContainer.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class ViewHolder {
            ImageView iconView;
            RelativeLayout contentContainer;
            FrameLayout adContainer;
            TextView titleView;
            TextView timeView;
            TextView viewCountView;
        }
    }
}
