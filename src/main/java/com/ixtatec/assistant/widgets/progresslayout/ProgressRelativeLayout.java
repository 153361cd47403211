package com.ixtatec.assistant.widgets.progresslayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A RelativeLayout that shows either its own children (the content), a loading spinner, or an
 * error panel (icon, title, description and a button).
 */
public class ProgressRelativeLayout extends RelativeLayout {
    private ProgressBar loadingView;
    private LinearLayout errorView;
    private ImageView errorImage;
    private TextView errorTitle;
    private TextView errorDescription;
    private Button errorButton;

    public ProgressRelativeLayout(Context context) {
        super(context);
    }

    public ProgressRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoading() {
        if (loadingView == null) {
            loadingView = new ProgressBar(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(loadingView, params);
        }
        switchTo(loadingView);
    }

    public void showContent() {
        switchTo(null);
    }

    public void showError(int iconRes, String title, String description, String buttonText, OnClickListener buttonListener) {
        if (errorView == null) {
            Context context = getContext();
            errorView = new LinearLayout(context);
            errorView.setOrientation(LinearLayout.VERTICAL);
            errorView.setGravity(Gravity.CENTER_HORIZONTAL);
            errorImage = new ImageView(context);
            errorTitle = new TextView(context);
            errorTitle.setTextSize(17);
            errorTitle.setTextColor(0xFF212121);
            errorDescription = new TextView(context);
            errorDescription.setTextColor(0xFF757575);
            errorDescription.setGravity(Gravity.CENTER);
            errorButton = new Button(context);
            errorView.addView(errorImage);
            errorView.addView(errorTitle);
            errorView.addView(errorDescription);
            errorView.addView(errorButton);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(errorView, params);
        }
        errorImage.setImageResource(iconRes);
        errorTitle.setText(title);
        errorDescription.setText(description);
        errorButton.setText(buttonText);
        errorButton.setOnClickListener(buttonListener);
        switchTo(errorView);
    }

    /**
     * Shows the given state view, or the content children when it is null, and hides the rest.
     */
    private void switchTo(View stateView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isStateView = child == loadingView || child == errorView;
            boolean visible = stateView == null ? !isStateView : child == stateView;
            child.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
