package com.melvabex.sandbox.c.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixtatec.assistant.ContextHolder;
import com.ixtatec.assistant.ServiceConnectionManager;
import com.melvabex.sandbox.utilities.SandboxIntents;

/**
 * The stub service the engine names for sandboxed services (SandboxConstants.SERVICE_PROXY_CLASS,
 * the nested P). Bound with an intent of SandboxIntents.wrapServiceIntent, it has the client
 * (ContextHolder) make the sandboxed service in this process and answers with that service's
 * binder.
 */
public class ServiceProxy extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        SandboxIntents.ResolvedIntent target = SandboxIntents.decodeServiceIntent(intent);
        if (target == null) {
            return null;
        }
        Service service = ContextHolder.getInstance().createService2(target.component,
                new ServiceConnectionManager.ServiceToken(target.component));
        return service == null ? null : service.onBind(target.intent);
    }

    public static class P extends ServiceProxy {
    }
}
