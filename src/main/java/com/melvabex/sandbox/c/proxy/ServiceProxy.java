package com.melvabex.sandbox.c.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The stub service the engine names for sandboxed services (SandboxConstants.SERVICE_PROXY_CLASS,
 * the nested P). The sandboxed service itself is made and run by the client (ContextHolder); the
 * stub only gives the process a service of its own, so it binds to nothing.
 */
public class ServiceProxy extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class P extends ServiceProxy {
    }
}
