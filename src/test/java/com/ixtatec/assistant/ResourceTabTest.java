package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtatec.assistant.sdk.R;
import com.ixtatec.assistant.sdk.biz.Information.bean.Content;
import com.ixtatec.assistant.sdk.biz.other.WebViewActivity;
import com.ixtatec.assistant.widgets.refreshview.XRefreshView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The resources tab, from the launcher Activity, against the box server stand-in (12 articles,
 * pages of 10).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTabTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    /** Runs the main looper's tasks over 20 ms, frames (layout) included. */
    static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Drags a finger over the view from one height to another and lets go. */
    static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    /**
     * Scrolls the list to its end (the native ad may come in meanwhile) and pulls up there.
     */
    static void pullUpAtEnd(ListView list, View refreshView) throws Exception {
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            idle();
            return !list.canScrollVertically(1);
        });
        drag(refreshView, 400, 100);
    }

    static int articles(ListView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Content.ContentInfo) list.getAdapter().getItem(i)).getNativeAd() == null) {
                count++;
            }
        }
        return count;
    }

    static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_one)).getText().toString();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void pagedArticlesRefreshLoadMoreAndOpenOne() throws Exception {
        Activity activity = AppStartTest.startLauncher();
        activity.findViewById(R.id.tab_resource).performClick();
        final ListView list = activity.findViewById(R.id.listId_view);
        XRefreshView refreshView = activity.findViewById(R.id.XRefreshView_Id);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(10, articles(list));
        assertEquals("Twelve seeds with a village at spawn", ((Content.ContentInfo) list.getAdapter().getItem(0)).getContentTitle());

        // load more: at the end of the list, a pull up brings the last two
        pullUpAtEnd(list, refreshView);
        waitFor(() -> articles(list) == 12);
        // again: nothing more
        pullUpAtEnd(list, refreshView);
        waitFor(() -> activity.getString(R.string.App_str_no_more_data).equals(latestToast()));
        assertEquals(12, articles(list));

        // pull to refresh at the top: page 0 again, in place of the list
        list.setSelection(0);
        idle();
        drag(refreshView, 100, 400);
        waitFor(() -> articles(list) == 10);

        // a click opens the article (the native ad only ever goes in at row 2)
        Content.ContentInfo info = (Content.ContentInfo) list.getAdapter().getItem(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(info.getContentTitle(), intent.getStringExtra("title"));
        assertEquals(info.getContentDetailUrl(), intent.getStringExtra("requestUrl"));
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(info.getContentTitle(), ((TextView) page.findViewById(R.id.txtId_web_title)).getText().toString());
        assertEquals(info.getContentDetailUrl(), shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl());
    }

    @Test
    public void failedLoadsShowErrorOrEmptyStateWithRetryAndToasts() throws Exception {
        String serverUrl = System.getProperty(ApiClient.BASE_URL_PROPERTY);
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + deadPort);
        try {
            Activity activity = AppStartTest.startLauncher();
            activity.findViewById(R.id.tab_resource).performClick();
            final ViewGroup progress = activity.findViewById(R.id.progressLayId);
            final View refreshView = activity.findViewById(R.id.XRefreshView_Id);
            // online but no answer: the empty state
            waitFor(() -> errorPanel(progress) != null && errorPanel(progress).isShown());
            assertEquals(R.drawable.progress_empty_icon, errorIcon(progress));
            assertTrue(refreshView.getVisibility() != View.VISIBLE);

            // offline: retry shows the error state
            setOnline(false);
            retryButton(progress).performClick();
            waitFor(() -> errorIcon(progress) == R.drawable.progress_error_icon);

            // back online with the server: retry shows the articles
            setOnline(true);
            System.setProperty(ApiClient.BASE_URL_PROPERTY, serverUrl);
            retryButton(progress).performClick();
            final ListView list = activity.findViewById(R.id.listId_view);
            waitFor(() -> list.getAdapter().getCount() > 0 && refreshView.getVisibility() == View.VISIBLE);
            assertTrue(!errorPanel(progress).isShown());

            // load more fails offline with rows shown: a toast, the rows stay
            System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + deadPort);
            setOnline(false);
            pullUpAtEnd(list, refreshView);
            waitFor(() -> activity.getString(R.string.App_str_net_error).equals(latestToast()));
            assertEquals(10, articles(list));
        } finally {
            setOnline(true);
            System.setProperty(ApiClient.BASE_URL_PROPERTY, serverUrl);
        }
    }

    /** The error panel of the progress layout (icon, title, description, button), once shown. */
    static ViewGroup errorPanel(ViewGroup progress) {
        for (int i = 0; i < progress.getChildCount(); i++) {
            View child = progress.getChildAt(i);
            if (child.getId() != R.id.XRefreshView_Id && child instanceof ViewGroup) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    static Button retryButton(ViewGroup progress) {
        return (Button) errorPanel(progress).getChildAt(3);
    }

    static int errorIcon(ViewGroup progress) {
        return shadowOf(((ImageView) errorPanel(progress).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }
}
