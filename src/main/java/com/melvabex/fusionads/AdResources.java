package com.melvabex.fusionads;

import com.ixtatec.assistant.R;

/**
 * The ad library's resources, which live in the app's res folder: the names the ad code uses,
 * pointed at the app's generated R.
 */
public final class AdResources {

    public static final class layout {
        public static final int ad_layout_default = R.layout.ad_layout_default;
        public static final int ad_layout_fullscreen = R.layout.ad_layout_fullscreen;
        public static final int ad_layout_type7 = R.layout.ad_layout_type7;
        public static final int ad_layout_type3 = R.layout.ad_layout_type3;
        public static final int ad_layout_type3_fullscreen = R.layout.ad_layout_type3_fullscreen;
        public static final int ad_layout_common = R.layout.ad_layout_common;
        public static final int activity_gp_forward = R.layout.activity_gp_forward;
        public static final int ad_dialog_view = R.layout.ad_dialog_view;
        public static final int ad_insert_screen_view = R.layout.ad_insert_screen_view;
    }

    public static final class id {
        public static final int ad_icon = R.id.ad_icon;
        public static final int ad_title = R.id.ad_title;
        public static final int ad_body = R.id.ad_body;
        public static final int ad_media = R.id.ad_media;
        public static final int ad_cta = R.id.ad_cta;
        public static final int ad_close = R.id.ad_close;
        public static final int ad_countdown = R.id.ad_countdown;
        public static final int ad_image_container = R.id.ad_image_container;
        public static final int ad_full_click = R.id.ad_full_click;
        public static final int gp_forward_progress = R.id.gp_forward_progress;
        public static final int gp_forward_text = R.id.gp_forward_text;
        public static final int ad_pic = R.id.ad_pic;
        public static final int ad_flag = R.id.ad_flag;
        public static final int ad_game_icon = R.id.ad_game_icon;
        public static final int layout_close = R.id.layout_close;
        public static final int layout_close_cover = R.id.layout_close_cover;
        public static final int ad_desc = R.id.ad_desc;
        public static final int ad_game_download = R.id.ad_game_download;
        public static final int ad_count_down = R.id.ad_count_down;
        public static final int ad_insert_title = R.id.ad_insert_title;
        public static final int ad_detail = R.id.ad_detail;
        public static final int ad_cta_btn = R.id.ad_cta_btn;
        public static final int ad_material_layout = R.id.ad_material_layout;
        public static final int ad_material = R.id.ad_material;
        public static final int ad_txt = R.id.ad_txt;
        public static final int ad_app_icon = R.id.ad_app_icon;
        public static final int ad_frame = R.id.ad_frame;
    }

    public static final class string {
        public static final int gp_open_failed = R.string.gp_open_failed;
        public static final int gp_forward_timeout = R.string.gp_forward_timeout;
        public static final int gp_forward_title = R.string.gp_forward_title;
    }
}
