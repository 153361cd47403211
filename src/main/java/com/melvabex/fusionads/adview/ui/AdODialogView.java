/*
 * Inflates the dialog-style ad layout into this RelativeLayout and keeps references to its
 * picture, flag, close, icon, title, description and download views, found by id in the inflated
 * children. Every constructor runs the same inflation step. A close listener can be stored and
 * read back through the getter and setter.
 */
package com.melvabex.fusionads.adview.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvabex.fusionads.AdResources;

public class AdODialogView extends RelativeLayout {

    private View rootView;
    private ImageView adPic;
    private ImageView adFlag;
    private FrameLayout layoutClose;
    private FrameLayout layoutCloseCover;
    private ImageView adGameIcon;
    private TextView adTitle;
    private TextView adDesc;
    private TextView adGameDownload;

    private OnCloseAdListener onCloseADListener;

    public AdODialogView(Context context) {
        super(context);
        initView(context);
    }

    public AdODialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdODialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Changes visibility only when it differs from the wanted state, and ignores a null view.
     * Hiding uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
     */
    private void displayView(View v, boolean isVisible) {
        if (v != null) {
            if (isVisible) {
                if (v.getVisibility() != VISIBLE) {
                    v.setVisibility(VISIBLE);
                }
            } else {
                if (v.getVisibility() != GONE) {
                    v.setVisibility(GONE);
                }
            }
        }
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated layout to this view and returns this view
        // itself. rootView is therefore the same object as this, and each lookup below searches
        // the inflated children.
        rootView = (LayoutInflater.from(context)).inflate(AdResources.layout.ad_dialog_view, this);
        adPic = rootView.findViewById(AdResources.id.ad_pic);
        adFlag = rootView.findViewById(AdResources.id.ad_flag);
        layoutClose = rootView.findViewById(AdResources.id.layout_close);
        layoutCloseCover = rootView.findViewById(AdResources.id.layout_close_cover);
        adGameIcon = rootView.findViewById(AdResources.id.ad_game_icon);
        adTitle = rootView.findViewById(AdResources.id.ad_title);
        adDesc = rootView.findViewById(AdResources.id.ad_desc);
        adGameDownload = rootView.findViewById(AdResources.id.ad_game_download);
    }

    public OnCloseAdListener getOnCloseADListener() {
        return onCloseADListener;
    }

    public void setOnCloseADListener(OnCloseAdListener onCloseADListener) {
        this.onCloseADListener = onCloseADListener;
    }

    /**
     * Has no methods, so any object that implements it can be passed to the setter.
     */
    public interface OnCloseAdListener {

    }
}
