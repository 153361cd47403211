package com.ixtatec.assistant.sdk;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

/**
 * Base of the tabs: a modal loading dialog shown while a request of the tab runs.
 */
public class LoadingFragment extends Fragment {
    private ProgressDialog loadingDialog;

    public void showLoading() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        dismissLoading();
        loadingDialog = null;
        super.onDestroyView();
    }
}
