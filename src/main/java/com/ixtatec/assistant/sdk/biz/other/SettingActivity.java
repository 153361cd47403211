package com.ixtatec.assistant.sdk.biz.other;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixtatec.assistant.FeedbackLoader;
import com.ixtatec.assistant.sdk.R;
import com.ixtatec.assistant.widgets.GameToast;

import org.json.JSONObject;

/**
 * The settings screen: sends the user's feedback (message and contacts) to the box server, whose
 * answer has rc 0 when it took it.
 */
public class SettingActivity extends FragmentActivity {
    private EditText messageEdit;
    private EditText contactsEdit;
    private View sendButton;

    private final LoaderManager.LoaderCallbacks<String> feedbackCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new FeedbackLoader(SettingActivity.this, messageEdit.getText().toString().trim(),
                    contactsEdit.getText().toString().trim());
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String result) {
            sendButton.setEnabled(true);
            int rc = -1;
            try {
                rc = new JSONObject(result).optInt("rc", -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rc != 0) {
                GameToast.showText(R.string.App_str_net_error);
            } else {
                messageEdit.setText("");
                GameToast.showText(R.string.setting_feedback_sent);
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        messageEdit = (EditText) findViewById(R.id.edt_feedback_message);
        contactsEdit = (EditText) findViewById(R.id.edt_feedback_contacts);
        sendButton = findViewById(R.id.btn_feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(messageEdit.getText().toString().trim())) {
                    GameToast.showText(R.string.setting_feedback_empty);
                    return;
                }
                sendButton.setEnabled(false);
                getSupportLoaderManager().restartLoader(feedbackCallbacks.hashCode(), null, feedbackCallbacks);
            }
        });
    }
}
