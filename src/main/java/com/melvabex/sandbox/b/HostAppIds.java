package com.melvabex.sandbox.b;

import com.ixtatec.assistant.R;

/**
 * Ids the engine reads from the host app: the chooser's resources (ChooserActivity,
 * IntentChooserActivity) and the theme ids SandboxConstants.PACKAGE_THEME_IDS gives per package.
 */
public class HostAppIds {

    public static final int WECHAT = 1;
    public static final int MOBILE_QQ = 2;

    public static final int chooserTitle = R.string.sandbox_chooser_title;

    public static class layout {
        public static final int chooserHeader = R.layout.sandbox_chooser_header;
        public static final int chooserItem = R.layout.sandbox_chooser_item;
    }

    public static class id {
        public static final int rememberCheck = R.id.sandbox_remember_check;
        public static final int rememberHint = R.id.sandbox_remember_hint;
        public static final int title = R.id.sandbox_chooser_title;
        public static final int subtitle = R.id.sandbox_chooser_subtitle;
        public static final int icon = R.id.sandbox_chooser_icon;
    }

    public static class string {
        public static final int chooserTitle = R.string.sandbox_chooser_title;
        public static final int rememberChoice = R.string.sandbox_remember_choice;
        public static final int noApplications = R.string.sandbox_no_applications;
    }
}
