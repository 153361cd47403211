package com.ixtatec.assistant.widgets.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtatec.assistant.LoadMoreFooter;
import com.ixtatec.assistant.RefreshHeader;
import com.ixtatec.assistant.sdk.R;

/**
 * Pull-to-refresh and load-more around one content view (its child in the layout). Pulling down
 * at the top past the header's height and letting go refreshes; pulling up at the bottom past the
 * footer's height, tapping the footer, or a list scrolled to its last row loads more. The header
 * and footer stay in their loading state until stopRefresh / stopLoadMore.
 */
public class XRefreshView extends LinearLayout {
    private static final float DRAG_RATIO = 1.8f;
    private static final int NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private View contentView;
    private View headerView;
    private RefreshHeader header;
    private final Footer footer;
    private a listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean emptyViewEnabled;
    private int pulling = NONE;
    private boolean releaseReady;
    private float lastY;
    private float pullDistance;

    /**
     * Listener: a is called to refresh, b to load more.
     */
    public static class a {
        public void a(boolean isPullDown) {
        }

        public void b(boolean isSilence) {
        }
    }

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        footer = new Footer(context);
        footer.show(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = getChildAt(0);
        if (contentView == null) {
            return;
        }
        LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        params.height = 0;
        params.weight = 1;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, footer.getFooterHeight()));
        footer.callWhenNotAutoLoadMore(this);
        if (contentView instanceof AbsListView) {
            ((AbsListView) contentView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                            && view.getLastVisiblePosition() == view.getCount() - 1) {
                        startLoadMore();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.show(enable && !emptyViewEnabled);
    }

    /**
     * The header must implement RefreshHeader; it is told each pull offset and state.
     */
    public void setCustomHeaderView(View view) {
        if (!(view instanceof RefreshHeader)) {
            throw new IllegalArgumentException("the header view must implement RefreshHeader");
        }
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = view;
        header = (RefreshHeader) view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setXRefreshViewListener(a listener) {
        this.listener = listener;
    }

    /**
     * While enabled (the content has nothing to show) the content is hidden and no more is loaded.
     */
    public void enableEmptyView(boolean enable) {
        emptyViewEnabled = enable;
        if (contentView != null) {
            contentView.setVisibility(enable ? INVISIBLE : VISIBLE);
        }
        footer.show(!enable && pullLoadEnable);
    }

    public void stopRefresh() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        header.onStateFinish(true);
        header.setRefreshTime(System.currentTimeMillis());
        setHeight(headerView, 0);
        header.onStateNormal();
    }

    public void stopLoadMore(boolean hideFooter) {
        if (loadingMore) {
            loadingMore = false;
            footer.onStateFinish(true);
        }
        if (hideFooter) {
            footer.show(false);
        }
    }

    private boolean canPullDown() {
        return pullRefreshEnable && header != null && !refreshing && !loadingMore && contentView != null
                && !contentView.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return pullLoadEnable && !refreshing && !loadingMore && !emptyViewEnabled && contentView != null
                && !contentView.canScrollVertically(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulling = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getY() - lastY;
                lastY = ev.getY();
                if (pulling == NONE) {
                    if (deltaY > 0 && canPullDown()) {
                        pulling = PULL_DOWN;
                    } else if (deltaY < 0 && canPullUp()) {
                        pulling = PULL_UP;
                    }
                    if (pulling != NONE) {
                        // The content gave up the gesture: no click or scroll of it follows.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (pulling != NONE) {
                    movePull((pulling == PULL_DOWN ? deltaY : -deltaY) / DRAG_RATIO);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling != NONE) {
                    releasePull();
                    pulling = NONE;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void movePull(float delta) {
        pullDistance = Math.max(0, pullDistance + delta);
        if (pulling == PULL_DOWN) {
            setHeight(headerView, (int) pullDistance);
            header.onHeaderMove(pullDistance / header.getHeaderHeight(), (int) pullDistance, (int) delta);
            boolean ready = pullDistance >= header.getHeaderHeight();
            if (ready != releaseReady) {
                if (ready) {
                    header.onStateReady();
                } else {
                    header.onStateNormal();
                }
            }
            releaseReady = ready;
        } else {
            setHeight(footer, footer.getFooterHeight() + (int) pullDistance);
            boolean ready = pullDistance >= footer.getFooterHeight();
            if (ready != releaseReady) {
                if (ready) {
                    footer.onReleaseToLoadMore();
                } else {
                    footer.onStateReady();
                }
            }
            releaseReady = ready;
        }
    }

    private void releasePull() {
        boolean start = releaseReady;
        releaseReady = false;
        pullDistance = 0;
        if (pulling == PULL_DOWN) {
            if (start) {
                refreshing = true;
                setHeight(headerView, header.getHeaderHeight());
                header.onStateRefreshing();
                if (listener != null) {
                    listener.a(true);
                }
            } else {
                setHeight(headerView, 0);
                header.onStateNormal();
            }
        } else {
            setHeight(footer, footer.getFooterHeight());
            if (start) {
                startLoadMore();
            } else {
                footer.onStateReady();
            }
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loadingMore || refreshing || emptyViewEnabled) {
            return;
        }
        loadingMore = true;
        footer.onStateRefreshing();
        if (listener != null) {
            listener.b(false);
        }
    }

    private static void setHeight(View view, int height) {
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * The load-more strip under the content: its text tells the state.
     */
    private static class Footer extends TextView implements LoadMoreFooter {
        private final int height;

        Footer(Context context) {
            super(context);
            height = (int) (40 * getResources().getDisplayMetrics().density);
            setGravity(Gravity.CENTER);
            setTextColor(0xFF757575);
            setText(R.string.refresh_footer_ready);
        }

        @Override
        public void show(boolean show) {
            setVisibility(show ? VISIBLE : GONE);
        }

        @Override
        public boolean isShowing() {
            return getVisibility() == VISIBLE;
        }

        @Override
        public int getFooterHeight() {
            return height;
        }

        @Override
        public void onStateReady() {
            setText(R.string.refresh_footer_ready);
        }

        @Override
        public void onStateRefreshing() {
            setText(R.string.refresh_footer_loading);
        }

        @Override
        public void onStateFinish(boolean success) {
            setText(success ? R.string.refresh_footer_ready : R.string.App_str_net_error);
        }

        @Override
        public void onStateComplete() {
            setText(R.string.refresh_footer_complete);
        }

        @Override
        public void onReleaseToLoadMore() {
            setText(R.string.refresh_footer_release);
        }

        /**
         * A tap on the footer loads more.
         */
        @Override
        public void callWhenNotAutoLoadMore(final XRefreshView refreshView) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshView.startLoadMore();
                }
            });
        }
    }
}
