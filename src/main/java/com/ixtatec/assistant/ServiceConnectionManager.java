package com.ixtatec.assistant;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melvabex.sandbox.alt.client.AltClient;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.utilities.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client side of the sandboxed apps' services in this process: the services running here
 * (each known by its ServiceToken), the client processes attached to them, the start and bind
 * flags recorded per service, one stable wrapper per caller's service connection, and the
 * engine's own services a game binds to in place of Google Play's (billing and sign-in).
 */
public class ServiceConnectionManager {

    // The placeholder the activity manager hook aims a proxied bind at (ActivityManagerHook).
    private static final String PROXY_SERVICE_CLASS = "com.gameassist.ui.proxy.DummyService";
    // Bind actions of Google Play's services, answered by the engine's own services of these names.
    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String AUTH_ACTION = "com.google.android.auth.GetToken";
    private static final String BILLING_SERVICE = "billing";
    private static final String AUTH_SERVICE = "auth";

    private static ServiceConnectionManager instance;

    private final Context context;
    private final Map<ComponentName, ServiceToken> runningServices = new HashMap<>();
    private final Map<ComponentName, Integer> serviceFlags = new HashMap<>();
    private final Map<IBinder, IServiceConnection> connectionWrappers = new HashMap<>();
    private final Set<IBinder> attachedClients = new HashSet<>();

    private ServiceConnectionManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new ServiceConnectionManager(context);
    }

    public static ServiceConnectionManager getInstance() {
        return instance;
    }

    /**
     * When Google services are not usable in the sandbox, the game is shown a Google account
     * (AccountHook) so that it asks the engine's sign-in service for its token.
     */
    public static boolean shouldFakeGoogleAccount() {
        return AltClientProcess.getInstance() != null && !AltClientProcess.isSupportGms();
    }

    /**
     * The token a sandboxed service runs under. ContextHolder.createService2 hands it the service
     * it made, which registers the service as running in this process.
     */
    public static class ServiceToken extends Binder {
        private Service service;
        private ComponentName component;
        private final Set<IBinder> clients = new HashSet<>();

        public ServiceToken(ComponentName component) {
            this.component = component;
        }

        public void attachService(Service service) {
            this.service = service;
            synchronized (instance.runningServices) {
                instance.runningServices.put(component, this);
            }
        }
    }

    /**
     * Forwards the system's calls to the caller's connection unchanged. One wrapper stands for one
     * caller's connection, so bind, unbind and the sandbox's records all see the same object.
     */
    private static class ConnectionWrapper extends IServiceConnection.Stub {
        private final IServiceConnection inner;

        ConnectionWrapper(IServiceConnection inner) {
            this.inner = inner;
        }

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
            inner.connected(name, service, dead);
        }
    }

    /**
     * The wrapper for this connection, made at its first bind.
     */
    public IServiceConnection proxyConnection(IServiceConnection connection) {
        synchronized (connectionWrappers) {
            IServiceConnection wrapper = connectionWrappers.get(connection.asBinder());
            if (wrapper == null) {
                wrapper = new ConnectionWrapper(connection);
                connectionWrappers.put(connection.asBinder(), wrapper);
            }
            return wrapper;
        }
    }

    /**
     * The wrapper this connection was bound with, or the connection itself when it was never
     * wrapped.
     */
    public IServiceConnection wrapConnection(IServiceConnection connection) {
        synchronized (connectionWrappers) {
            IServiceConnection wrapper = connectionWrappers.get(connection.asBinder());
            return wrapper != null ? wrapper : connection;
        }
    }

    /**
     * The engine's own service standing in for the Google Play service this intent binds to, or
     * null when the intent is for another service.
     */
    public IBinder findProxyService(Intent intent) {
        String name = null;
        if (TextUtils.equals(intent.getAction(), BILLING_ACTION)) {
            name = BILLING_SERVICE;
        } else if (TextUtils.equals(intent.getAction(), AUTH_ACTION)) {
            name = AUTH_SERVICE;
        }
        return name == null ? null : RemoteServiceHolder.getInstance().getService(name);
    }

    /**
     * Hands the proxy service to the caller's connection at once, as the system would once bound.
     */
    public void connectProxy(IServiceConnection connection, IBinder proxy) {
        try {
            connection.connected(new ComponentName(AltClientProcess.getHostedPackage(), PROXY_SERVICE_CLASS),
                    proxy, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setServiceFlags(ComponentName component, int flags) {
        synchronized (serviceFlags) {
            serviceFlags.put(component, flags);
        }
    }

    /**
     * startForeground/stopForeground of a sandboxed service: its notification is posted by the
     * sandbox's notification service as the service's own, or the service's notification binding
     * is dropped (and the notification removed when asked).
     */
    public void enqueueNotification(ComponentName component, boolean foreground, int id,
                                    Notification notification, boolean removeNotification) {
        if (foreground) {
            ServiceToken token;
            synchronized (runningServices) {
                token = runningServices.get(component);
            }
            ContextHolder.getInstance().enqueueNotification(component.getPackageName(), id, null,
                    notification, component, token);
        } else {
            ContextHolder.getInstance().updateServiceState(component, removeNotification);
        }
    }

    /**
     * The sandbox user this process runs packages for.
     */
    public int getUidForPackage(String packageName) {
        return AltClientProcess.getVuid();
    }

    /**
     * ContextHolder's local answer for this process, the same as getUidForPackage.
     */
    public int checkPermission(String packageName) {
        return getUidForPackage(packageName);
    }

    /**
     * A client process attached to this process (its token kept while it lives).
     */
    public void attachClient(AltClient client, IBinder token) {
        synchronized (attachedClients) {
            attachedClients.add(token);
        }
        linkToDeath(token);
    }

    /**
     * A client process bound to one of the services here.
     */
    public void attachClientWithComponent(ComponentName component, AltClient client, IBinder token) {
        attachClient(client, token);
        synchronized (runningServices) {
            ServiceToken serviceToken = runningServices.get(component);
            if (serviceToken != null) {
                serviceToken.clients.add(token);
            }
        }
    }

    private void linkToDeath(final IBinder token) {
        try {
            token.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    synchronized (attachedClients) {
                        attachedClients.remove(token);
                    }
                    synchronized (runningServices) {
                        for (ServiceToken serviceToken : runningServices.values()) {
                            serviceToken.clients.remove(token);
                        }
                    }
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isComponentRunning(ComponentName component, int vpid) {
        synchronized (runningServices) {
            return runningServices.containsKey(component);
        }
    }

    /**
     * The services running here, as ActivityManager.getRunningServices reports them.
     */
    public List getClientList() {
        List<ActivityManager.RunningServiceInfo> result = new ArrayList<>();
        synchronized (runningServices) {
            for (ServiceToken token : runningServices.values()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = token.component;
                info.pid = Process.myPid();
                info.uid = AltClientProcess.getVuid();
                info.process = AltClientProcess.getProcessName();
                info.started = true;
                info.clientCount = token.clients.size();
                result.add(info);
            }
        }
        return result;
    }

    /**
     * The process is about to stop: every service here is destroyed and reported stopped.
     */
    public void stopAll() {
        List<ServiceToken> tokens;
        synchronized (runningServices) {
            tokens = new ArrayList<>(runningServices.values());
            runningServices.clear();
        }
        for (ServiceToken token : tokens) {
            MyLog.i("<stopAll> stop service %s", token.component);
            try {
                if (token.service != null) {
                    token.service.onDestroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ContextHolder.getInstance().stopService(token.component);
        }
        synchronized (serviceFlags) {
            serviceFlags.clear();
        }
    }
}
