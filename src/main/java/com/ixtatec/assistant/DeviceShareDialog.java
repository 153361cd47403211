/*
 * A share dialog built on the Facebook SDK that accepts only link or Open Graph content and passes
 * it to FacebookActivity in an intent. All three constructors bind it, with the same request code,
 * to a platform activity or to one of the two fragment kinds. The content check and the show step
 * apply the same two-type rule, and only the show step turns a rejection into an exception.
 */
package com.ixtatec.assistant;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphContent;

import java.util.List;

public class DeviceShareDialog extends com.facebook.internal.g<ShareContent, Object> {

    /**
     * Taken from the SDK's device-share request-code offset and shared by every constructor.
     */
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.DeviceShare.toRequestCode();

    public DeviceShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public DeviceShareDialog(Fragment fragment) {
        super(new com.facebook.internal.n(fragment), REQUEST_CODE);
    }

    public DeviceShareDialog(android.support.v4.app.Fragment fragment) {
        super(new com.facebook.internal.n(fragment), REQUEST_CODE);
    }

    @Override
    protected void a(CallbackManagerImpl callbackManager, final com.facebook.e<Object> callback) {
        callbackManager.b(a(), new CallbackManagerImpl.a() {
        });
    }

    @Override
    protected boolean a(ShareContent content, Object mode) {
        // Accepts exactly these two content types, and null fails both instanceof tests, so it
        // yields false.
        return content instanceof ShareLinkContent || content instanceof ShareOpenGraphContent;
    }

    @Override
    protected void b(ShareContent content, Object o) {
        // Null is rejected first with its own message, and any other type gets a message that
        // starts with the runtime class's simple name, so a subclass reports its own name.
        if (content == null)
            throw new FacebookException("Must provide non-null content to share");
        if (!(content instanceof ShareLinkContent) && !(content instanceof ShareOpenGraphContent)) {
            throw new FacebookException((new StringBuilder()).append(getClass().getSimpleName()).append(" only supports ShareLinkContent or ShareOpenGraphContent").toString());
        }
        else {
            Intent intent = new Intent();
            intent.setClass(com.facebook.f.f(), FacebookActivity.class);
            // The intent goes to FacebookActivity with this action string, and the content travels
            // as an extra under the key content.
            intent.setAction("DeviceShareDialogFragment");
            intent.putExtra("content", content);
            a(intent, a());
            return;
        }
    }

    @Override
    protected List<com.facebook.internal.g<ShareContent, Object>.a> c(){
        return null;
    }

    @Override
    protected com.facebook.internal.a d() {
        return null;
    }
}
