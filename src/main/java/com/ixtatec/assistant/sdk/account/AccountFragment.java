/*
 * Shows the account screen: a fragment that reflects the login state stored through
 * AccountManager2, lets the user sign in via the AccountFacade chooser, and routes taps to
 * settings, contribution, sign-in, a Facebook page and a share action. Login results from the
 * chooser callback and from onActivityResult both go through saveLogin or logout, then
 * showLoggedIn or showLoggedOut, with showLoading and dismissLoading around the request. Sharing
 * uses text cached in BoxPrefs; when the description or URL is missing, shareLoader fetches the
 * content and caches it, then shares. View fields are set in onCreateView, and viewCreated keeps
 * setUserVisibleHint from calling refreshState before those views exist.
 */
package com.ixtatec.assistant.sdk.account;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtatec.assistant.AccountFacade;
import com.ixtatec.assistant.AccountInfoCallback;
import com.ixtatec.assistant.BoxPrefs;
import com.ixtatec.assistant.Logger;
import com.ixtatec.assistant.ShareLoader;
import com.ixtatec.assistant.sdk.BoxApplication;
import com.ixtatec.assistant.sdk.LoadingFragment;
import com.ixtatec.assistant.sdk.R;
import com.ixtatec.assistant.sdk.bean.ShareBean;
import com.ixtatec.assistant.sdk.biz.SignInActivity;
import com.ixtatec.assistant.sdk.biz.other.ContributeActivity;
import com.ixtatec.assistant.sdk.biz.other.SettingActivity;
import com.ixtatec.assistant.widgets.GameToast;
import com.melvabex.sdk.business.share.ShareHelper;

import java.util.List;

public class AccountFragment extends LoadingFragment implements View.OnClickListener {
    private RelativeLayout userInfoLayout;
    private RelativeLayout scoreLayout;
    private RelativeLayout contributeLayout;
    private RelativeLayout facebookLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout shareLayout;
    private View dividerView;

    private TextView logOutNameText;
    private TextView loggedInNameText;
    private TextView scoreText;
    private TextView scoreTipsText;

    /**
     * Set in onCreateView and never cleared. setUserVisibleHint can be called before the view is
     * built, so it only calls refreshState once this is true.
     */
    private boolean viewCreated = false;

    /**
     * Arguments are attached only when the bundle is non-null, so passing null leaves
     * getArguments() returning null.
     */
    public static AccountFragment newInstance(Bundle bundle) {
        AccountFragment userFragment = new AccountFragment();
        if (bundle != null) {
            userFragment.setArguments(bundle);
        }
        return userFragment;
    }

    /**
     * Changes the score label only when the score parses to a positive int, adding a colon if the
     * tip has none. For example, score "12" with tip "Score" sets "Score:", while "0" leaves the
     * label unchanged. A non-numeric score throws inside Integer.valueOf; the exception is caught
     * and printed, and the label stays as it was.
     */
    private void setScoreTips(String score, String scoreTip) {
        try {
            int s = Integer.valueOf(score);
            if (s > 0) {
                if (!scoreTip.contains(":")) {
                    scoreTip = scoreTip + ":";
                }
                scoreTipsText.setText(scoreTip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs three parts of the screen with stored state. The name and score follow the login
     * state. The Facebook row and its divider show only when both the page URL and the page id are
     * set. The share row shows only when a share banner URL is set.
     */
    private void refreshState() {
        //1.登录状态
        if (AccountManager2.getInstance().isLoggedIn()) {
            showLoggedIn();
        } else {
            showLoggedOut();
        }
        //2.facebook
        if (!TextUtils.isEmpty(BoxPrefs.getFaceBookPage()) && !TextUtils.isEmpty(BoxPrefs.getFbPageId())) {
            setButtonsVisibility(View.VISIBLE);
        } else {
            setButtonsVisibility(View.GONE);
        }
        //3.推荐分享
        if (!TextUtils.isEmpty(BoxPrefs.getShareBannerUrl())) {
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            shareLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Logged-in users are sent to SignInActivity. Otherwise a toast asks them to log in and the
     * account chooser opens at once.
     */
    private void onSignInClicked() {
        if (AccountManager2.getInstance().isLoggedIn()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SignInActivity.class);
            startActivity(intent);
        } else {
            GameToast.showText(R.string.AccountFragment_str_please_login);
            login();
        }

    }

    /**
     * The divider is hidden together with the Facebook row so no separator is left on its own.
     */
    public void setButtonsVisibility(int visibility) {
        facebookLayout.setVisibility(visibility);
        dividerView.setVisibility(visibility);
    }


    /**
     * On error, the stored login is cleared instead of left stale, and the screen shows the
     * logged-out state. On success, the returned name, score and token are saved before
     * showLoggedIn reads them back. Both paths call dismissLoading to close the indicator opened
     * in onStart.
     */
    protected void login() {
        AccountFacade.showAccountChooser(getActivity(), new AccountInfoCallback() {
            @Override
            public void onError(String msg) {
                GameToast.showText(msg);
                AccountManager2.getInstance().logout();
                showLoggedOut();
                dismissLoading();
            }

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String accountName, int score, String token) {
                AccountManager2.getInstance()
                        .saveLogin(accountName, score, token);
                showLoggedIn();
                dismissLoading();
            }
        });
    }

    /**
     * Reads the name and score back from AccountManager2, so saveLogin must run first for new
     * values to show. The current label text goes to setScoreTips, which adds a colon only for a
     * positive score.
     */
    public void showLoggedIn() {
        loggedInNameText.setVisibility(View.VISIBLE);
        logOutNameText.setVisibility(View.GONE);
        loggedInNameText.setText(AccountManager2.getInstance().getAccountName());
        String scoretitle = scoreTipsText.getText().toString();
        String score = String.valueOf(AccountManager2.getInstance().getScore());
        setScoreTips(score, scoretitle);
        scoreText.setText(String.valueOf(AccountManager2.getInstance().getScore()));
    }

    /**
     * Resets the score label to its default string, undoing any colon that setScoreTips added.
     */
    public void showLoggedOut() {
        loggedInNameText.setVisibility(View.GONE);
        logOutNameText.setVisibility(View.VISIBLE);
        scoreTipsText.setText(R.string.AccountFragment_str_score);
        scoreText.setText("");
    }

    public void openFacebook() {
        String pageUrl = BoxPrefs.getFaceBookPage();
        String facebookUrl = "fb://page/" + BoxPrefs.getFbPageId();
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        facebookIntent.setData(Uri.parse(facebookUrl));
        PackageManager packageManager = BoxApplication.getInstance()
                .getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            facebookIntent.setData(Uri.parse(pageUrl));
        }
        facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BoxApplication.getInstance().startActivity(facebookIntent);
    }

    /**
     * When both the description and the URL are cached, it shares at once, with the URL appended
     * to the description text. Otherwise it restarts shareLoader, keyed by its hash code, so each
     * tap starts a fresh load; handleShareResult then caches the result and shares.
     */
    public void share() {
        if (TextUtils.isEmpty(BoxPrefs.getShareDesc())
                || TextUtils.isEmpty(BoxPrefs.getShareUrl())) {
            showLoading();
            getActivity().getSupportLoaderManager().restartLoader(shareLoader.hashCode(),
                    null, shareLoader);
        } else {
            ShareHelper.share(getActivity(), BoxPrefs.getShareTitle(), BoxPrefs.getShareDesc()
                            + BoxPrefs.getShareUrl(), BoxPrefs.getShareUrl(), BoxPrefs.getShareIcon(),
                    null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.errorFormat("<onActivityResult> requestCode = %d , resultCode = %d >", requestCode, resultCode);
        switch (requestCode) {
            // Request code 0 carries an account pick. It is handled only while the fragment is
            // attached and visible to the user, and a null data intent is ignored.
            case 0:
                // 登入
                if (isAdded() && getUserVisibleHint()) {
                    if (null != data) {
                        String accountName = data
                                .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        String accountType = data
                                .getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                        // Same callback flow as login(): an error clears the stored login, success
                        // saves it, and both paths dismiss the loading indicator.
                        AccountFacade.fetchAccountInfo(accountName, accountType, new AccountInfoCallback() {
                            @Override
                            public void onError(String msg) {
                                GameToast.showText(msg);
                                AccountManager2.getInstance().logout();
                                showLoggedOut();
                                dismissLoading();
                            }

                            @Override
                            public void onStart() {
                                showLoading();
                            }

                            @Override
                            public void onSuccess(String accountName, int score, String token) {
                                AccountManager2.getInstance()
                                        .saveLogin(accountName, score, token);
                                showLoggedIn();
                                dismissLoading();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layId_facebook:
                openFacebook();
                break;
            case R.id.layId_userInfo:
                if (!AccountManager2.getInstance().isLoggedIn()) {
                    login();
                }
                break;
            case R.id.layId_setting:
                Intent intent = new Intent();
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.layId_contribute:
                Intent contributeIntent = new Intent();
                contributeIntent.setClass(getActivity(), ContributeActivity.class);
                startActivity(contributeIntent);
                break;
            case R.id.layId_share:
                share();
                break;
            case R.id.txtId_sign:
                onSignInClicked();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        // Marks the views as available, so later setUserVisibleHint calls may run refreshState.
        viewCreated = true;
        View rootView = inflater.inflate(R.layout.mine_fragment_layout,
                null);

        userInfoLayout = (RelativeLayout) rootView.findViewById(R.id.layId_userInfo);
        scoreLayout = (RelativeLayout) rootView.findViewById(R.id.layId_score);
        contributeLayout = (RelativeLayout) rootView.findViewById(R.id.layId_contribute);
        facebookLayout = (RelativeLayout) rootView.findViewById(R.id.layId_facebook);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.layId_setting);
        shareLayout = (RelativeLayout) rootView.findViewById(R.id.layId_share);
        logOutNameText = (TextView) rootView.findViewById(R.id.user_name_log_out);
        loggedInNameText = (TextView) rootView.findViewById(R.id.user_name_logined);
        scoreText = (TextView) rootView.findViewById(R.id.user_score);
        scoreTipsText = (TextView) rootView.findViewById(R.id.score_tips);

        userInfoLayout.setOnClickListener(this);
        contributeLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        rootView.findViewById(R.id.txtId_sign).setOnClickListener(this);

        // The divider next to the Facebook row, shown and hidden with it in setButtonsVisibility.
        dividerView = rootView.findViewById(R.id.inval4);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AccountManager2.getInstance().isLoggedIn()) {
            showLoggedIn();
        } else {
            showLoggedOut();
        }
    }

    /**
     * Loader callbacks that fetch share content: onCreateLoader builds a ShareLoader, and
     * onLoadFinished passes the result to handleShareResult.
     */
    LoaderManager.LoaderCallbacks<ShareBean> shareLoader = new LoaderManager.LoaderCallbacks<ShareBean>() {
        // When rc is 0, each non-empty field in the response overwrites its cached pref, and the
        // share then reads the cached values, so a blank response field falls back to the older
        // value. The text is the description plus the URL, with either one treated as empty when
        // blank. A null bean shares only the cached description, and only if there is one. A
        // non-null bean with a nonzero rc shares nothing.
        public void handleShareResult(Loader<ShareBean> loader, ShareBean bean) {
            dismissLoading();
            if (null != bean) {
                if (bean.getRc() == 0) {
                    String title = null;
                    String desc = null;
                    String icon = null;
                    String url = null;
                    ShareBean.DataBean.ShareDataBean data = bean.getData().getShare_data();
                    if (!TextUtils.isEmpty(data.getUrl())) {
                        BoxPrefs.setShareUrl(data.getUrl());
                    }
                    if (!TextUtils.isEmpty(data.getDesc())) {
                        BoxPrefs.setShareDesc(data.getDesc());
                    }
                    if (!TextUtils.isEmpty(data.getTitle())) {
                        BoxPrefs.setShareTitle(data.getTitle());
                    }
                    if (!TextUtils.isEmpty(data.getIcon())) {
                        BoxPrefs.setShareIcon(data.getIcon());
                    }
                    title = BoxPrefs.getShareTitle();
                    url = BoxPrefs.getShareUrl();
                    desc = (TextUtils.isEmpty(BoxPrefs.getShareDesc()) ? "" : BoxPrefs.getShareDesc())
                            + (TextUtils.isEmpty(url) ? "" : url);
                    icon = BoxPrefs.getShareIcon();
                    ShareHelper.share(getActivity(), title, desc, url, icon, null);
                }
            } else {
                String desc = BoxPrefs.getShareDesc();
                if (!TextUtils.isEmpty(desc)) {
                    ShareHelper.share(getActivity(), null, desc, null, null, null);
                }
            }

        }

        @Override
        public Loader<ShareBean> onCreateLoader(int id, Bundle args) {
            return new ShareLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<ShareBean> loader, ShareBean bean) {
            handleShareResult(loader, bean);
        }

        // No data from the loader is kept, so there is nothing to release here.
        @Override
        public void onLoaderReset(Loader<ShareBean> loader) {

        }

    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewCreated) {
            refreshState();
        }
    }

}
