/*
 * Shows a full-screen interstitial ad layout with a countdown and reports dismissal through one
 * callback. Construction inflates the layout, then wires the close icon and the countdown text to
 * that callback. Attaching the view to a window starts a three-second timer that writes the whole
 * seconds left into the countdown text, and detaching cancels it. When the timer ends it fires the
 * same callback, so a close click, a countdown click and expiry all reach the caller the same way.
 */
package com.melvabex.fusionads.adview.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvabex.fusionads.AdResources;

public class AdOInsertScreenView extends FrameLayout {
    /**
     * Total countdown length in milliseconds; the timer ticks once every countDownInterval
     * milliseconds within it.
     */
    public static final long millisInFuture = 3000;
    public static final long countDownInterval = 1000;
    private ClickEventCallback onClickEventCallback;
    private RelativeLayout layId_ad_material;
    private ImageView imgId_ad_material;
    private ImageView imgId_ad_adTxt;
    private ImageView imgId_ad_appIcon;
    private ImageView imgId_ad_close;
    private TextView txtId_ad_count_down;
    private TextView txtId_ad_title;
    private TextView txtId_ad_detail;
    private TextView txtId_ad_cta_btn;
    private ImageView imgId_ad_frame;
    private int screenWidth;
    private int screenHeight;

    /**
     * 倒计时
     */
    private CountDownTimer countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
        @Override
        public void onTick(long millisUntilFinished) {
            //倒计时间隔1秒回调
            if (txtId_ad_count_down != null) {
                // Stops the countdown text from taking clicks while time is still running;
                // onFinish makes it clickable again.
                txtId_ad_count_down.setClickable(false);
                // Integer division truncates, so a tick with 2400 ms left shows 2.
                txtId_ad_count_down.setText(String.valueOf(millisUntilFinished / 1000));
            }
        }

        @Override
        public void onFinish() {
            if (txtId_ad_count_down != null) {
                txtId_ad_count_down.setClickable(true);
            }
            if (onClickEventCallback !=null){
                // Expiry calls the same callback as tapping close, so the owner cannot tell the
                // two apart.
                onClickEventCallback.onClickEvent();
            }
            cancel();
        }
    };


    public AdOInsertScreenView(Context context) {
        super(context);
        // initView must run before initOnClickListener, which sets listeners on views that
        // initView looks up; in the other order those fields would still be null.
        initView();
        initOnClickListener();
    }

    public AdOInsertScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initOnClickListener();
    }

    public AdOInsertScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initOnClickListener();
    }

    private void initOnClickListener() {
        imgId_ad_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickEventCallback != null) {
                    onClickEventCallback.onClickEvent();
                }
            }
        });

        // setOnClickListener also makes this text clickable, but each onTick sets it back to
        // unclickable until the timer ends.
        txtId_ad_count_down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickEventCallback != null) {
                    onClickEventCallback.onClickEvent();
                }
            }
        });
    }


    private void initView() {
        View view = (LayoutInflater.from(getContext())).inflate(AdResources.layout.ad_insert_screen_view, this);
        txtId_ad_count_down = view.findViewById(AdResources.id.ad_count_down);
        imgId_ad_close = view.findViewById(AdResources.id.ad_close);
        layId_ad_material = view.findViewById(AdResources.id.ad_material_layout);
        imgId_ad_material = view.findViewById(AdResources.id.ad_material);
        imgId_ad_adTxt = view.findViewById(AdResources.id.ad_txt);
        imgId_ad_appIcon = view.findViewById(AdResources.id.ad_app_icon);
        txtId_ad_title = view.findViewById(AdResources.id.ad_insert_title);
        txtId_ad_detail = view.findViewById(AdResources.id.ad_detail);
        txtId_ad_cta_btn = view.findViewById(AdResources.id.ad_cta_btn);
        imgId_ad_frame = view.findViewById(AdResources.id.ad_frame);
    }


    /**
     * The countdown runs while the view is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start() begins again from the full 3000 ms, so detaching and reattaching restarts the
        // countdown rather than resuming it.
        countDownTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here keeps later ticks and onFinish from running after the view has left the
        // window.
        countDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * 接口回调
     */
    public void setAdCallback(ClickEventCallback onClickEventCallback) {
        // Only one callback is held, and a later call replaces it; null silences all three
        // triggers.
        this.onClickEventCallback = onClickEventCallback;
    }

    public interface ClickEventCallback {
        void onClickEvent();
    }
}
