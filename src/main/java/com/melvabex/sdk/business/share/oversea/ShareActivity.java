package com.melvabex.sdk.business.share.oversea;

import android.app.Activity;
import android.os.Bundle;

public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity closes immediately after creation and shows no content.
        finish();
    }
}
