package com.melvabex.sandbox.c.proxy;

import android.app.Activity;
import android.os.Bundle;

import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.utilities.SandboxIntents;

/**
 * The stub activity the engine launches in place of a sandboxed activity; the manifest declares
 * the nested P (SandboxConstants.ACTIVITY_PROXY_CLASS). In a set-up client the launch is taken over
 * by ContextHolder before the stub is made, so a stub that is created came up where the client
 * could not take it: it hands the real intent back to the server, which starts it again, and
 * closes.
 */
public class ActivityProxy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SandboxIntents.ResolvedIntent resolvedIntent = SandboxIntents.decodeActivityIntent(getIntent());
        if (resolvedIntent != null) {
            AltClientProcess.getInstance().startActivity(this, resolvedIntent.uid, resolvedIntent.intent);
        }
        finish();
    }

    public static class P extends ActivityProxy {
    }
}
