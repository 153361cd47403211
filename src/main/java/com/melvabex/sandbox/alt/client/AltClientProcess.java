/*
 * Runs inside each sandboxed process as a singleton binder stub that the sandbox server calls back
 * into. create() stores the singleton, and ensureInitialized() asks the sandbox content provider
 * for an AltClientConfig through the "_sandbox_|_initprocess_" call. installHooks() then hands
 * that config's remote managers to helper singletons, registers hooks and links to the server's
 * death. initialize() is a separate local path that configures the process with -1 ids and the
 * context's own package. The ready flag gates most binder methods, which throw until one of those
 * paths sets it. Static getters read the singleton's fields, so create() must run before them.
 */
package com.melvabex.sandbox.alt.client;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixtatec.assistant.AccountManagerProxy;
import com.ixtatec.assistant.ContextHolder;
import com.ixtatec.assistant.SyncManager;
import com.ixtatec.assistant.SandboxBlockRules;
import com.ixtatec.assistant.ServiceConnectionManager;
import com.ixtatec.assistant.PackageInfoResolver;
import com.ixtatec.assistant.RemoteServiceHolder;
import com.ixtatec.assistant.SelectorProviderFix;
import com.melvabex.sandbox.hook.HookManager;
import com.melvabex.sandbox.r.android.app.ActivityThread;
import com.melvabex.sandbox.r.android.ddm.DdmHandleAppName;
import com.melvabex.sandbox.r.android.ddm.DdmHandleAppNameJBMR1;
import com.melvabex.sandbox.r.android.net.ProxyJB;
import com.melvabex.sandbox.r.android.net.ProxyKK;
import com.melvabex.sandbox.r.android.net.ProxyLP;
import com.melvabex.sandbox.service.AltClientConfig;
import com.melvabex.sandbox.service.AltUser;
import com.melvabex.sandbox.service.PendingResultInfo;
import com.melvabex.sandbox.service.ProcessNameHelper;
import com.melvabex.sandbox.service.ResourceCache;
import com.melvabex.sandbox.utilities.ContentProviderHelper;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.util.List;

public class AltClientProcess extends AltClient.Stub {

    private int vuid;
    private int vpid;
    private int pid;
    private String hostedPackage = null;
    private String initPackage = null;
    private boolean stopping = false;
    /**
     * Set only in the finally of installHooks or at the end of initialize, and never cleared;
     * volatile so that setting it is seen by readers on other threads.
     */
    private volatile boolean ready;
    private Object activityThread;
    private boolean supportGms = true;
    private String corePackage;
    private Context context;
    private AltUser altUser;
    private ContentProviderClient providerClient;
    private String processName;
    /**
     * Replaced on every create() call; all static getters read whichever instance was created
     * last.
     */
    private static AltClientProcess instance;
    /**
     * Set true when the hosted and core package names differ; no path resets it to false.
     */
    private boolean hostDiffers = false;

    /**
     * Exits the process with code 0 when the server binder linked in installHooks dies, so the
     * client does not outlive the server.
     */
    private static class AltServerDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            MyLog.i("<AltClient> %s commit to suicide due to AltServer died", AltClientProcess.getProcessName());
            System.exit(0);
        }
    }

    private AltClientProcess(int vpid) {
        this.vpid = vpid;
    }

    /**
     * A negative vpid skips capturing the ActivityThread, so getActivityThread() then returns
     * null.
     */
    public static AltClientProcess create(int vpid) {
        instance = new AltClientProcess(vpid);
        if (vpid > -1) {
            instance.activityThread = ActivityThread.currentActivityThread.invoke();
        }
        return instance;
    }

    /**
     * Order matters: context, user and provider client are stored first, configure sets ids and
     * the process name, then the helper singletons receive their remote managers before
     * HookManager.registerHooks and hookProviders run. Any exception is only logged, and the
     * finally still sets ready, so checked methods proceed even after a partial setup.
     */
    private void installHooks(Context context, AltClientConfig clientConfig) {
        try {
            if (clientConfig.capabilities != null) {
                PackageInfoResolver.setCapabilities(clientConfig.capabilities);
            }
            // TextUtils.equals treats two nulls as equal, so hostDiffers stays false when both
            // names are null.
            if (!TextUtils.equals(clientConfig.hostedPackage, clientConfig.corePackage)) {
                hostDiffers = true;
            }
            corePackage = clientConfig.corePackage;
            this.context = context;
            this.altUser = clientConfig.altUser;
            this.providerClient = ContentProviderHelper.acquireClientByAuthority(context, SandboxConstants.DEFAULT_SANDBOX_NAME);
            configure(clientConfig.vuid,
                    clientConfig.vpid,
                    clientConfig.remoteUid,
                    clientConfig.processName,
                    clientConfig.hostedPackage,
                    clientConfig.initPackage,
                    clientConfig.isSupportGms);
            ContextHolder.init(context, clientConfig.altActivityManager);
            RemoteServiceHolder.getInstance().setService(clientConfig.altServiceManager);
            PackageInfoResolver.initialize(clientConfig.altPackageManager);
            ServiceConnectionManager.init(context);
            AccountManagerProxy.init(clientConfig.altAccountManager);
            SyncManager.init(clientConfig.altContentService);
            HookManager.registerHooks(context, clientConfig);
            ContextHolder.getInstance().hookProviders(context);
            // Registered after all hooks, so the death recipient only exists once setup got this
            // far without throwing.
            clientConfig.altActivityManager.asBinder().linkToDeath(new AltServerDeathRecipient(), 0);
            SelectorProviderFix.installSelectorProviderFix();
        } catch (Exception e) {
            MyLog.e_e("hook exception", e);
        } finally {
            ready = true;
        }
    }


    /**
     * The fields keep the process name exactly as passed; the name resolved below only feeds argv0
     * and the DDM app name.
     */
    private void configure(int vuid, int vpid, int pid, String processName, String hostedPackage, String initPackage, boolean supportGms) {
        this.vuid = vuid;
        this.vpid = vpid;
        this.pid = pid;
        this.processName = processName;
        this.hostedPackage = hostedPackage;
        this.initPackage = initPackage;
        this.supportGms = supportGms;
        if (SandboxConstants.ALLOW_EXTERNAL_STORAGE) {
            processName = ProcessNameHelper.resolveProcessName(processName, vpid);
        }
        // The local initialize path passes vuid -1, which skips renaming the process.
        if (this.vuid >= 0) {
            com.melvabex.sandbox.r.android.os.Process.setArgV0.invoke(processName);
            // On API 17 and later the DDM setter takes an extra user id argument, passed here as
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DdmHandleAppNameJBMR1.setAppName.invoke(processName, 0);
            } else {
                DdmHandleAppName.setAppName.invoke(processName);
            }
        }
        applyHooks(supportGms);
    }

    private void applyHooks(boolean supportGms) {
        // SandboxBlockRules.blockGoogleServices runs only when supportGms is false.
        if (!supportGms) {
            SandboxBlockRules.blockGoogleServices();
        }
    }

    /**
     * Always sends vpid and an AltClientInfo. It adds vuid, process_name and package_name only
     * when vuid is non-negative and both names are non-null. An err_code of -1 in the reply exits
     * the process. A null reply, or one without a config, yields null, which leaves the caller's
     * ready flag false.
     */
    private AltClientConfig fetchConfig(Context context, int vuid, String packageName, String processName) {

        final Uri uri = Uri.parse("content://" + SandboxConstants.DEFAULT_SANDBOX_NAME);

        final Bundle providerArgs = new Bundle();
        providerArgs.putInt("vpid", vpid);
        if (vuid >= 0 && processName != null && packageName != null ) {
            providerArgs.putInt("vuid", vuid);
            providerArgs.putString("process_name", processName);
            providerArgs.putString("package_name", packageName);
        }
        // Carries the real OS pid and this binder stub so the server can call back into this
        // process.
        providerArgs.putParcelable("info", new AltClientInfo(android.os.Process.myPid(), getInstance()));

        Bundle result = ContentProviderHelper.callProvider(
                context, uri, "_sandbox_|_initprocess_", null, providerArgs);

        AltClientConfig config = null;
        if (result != null) {
            // Without the app's class loader the Bundle could not unparcel the AltClientConfig
            // class.
            result.setClassLoader(context.getClassLoader());
            if (result.getInt("err_code", 0) == -1) {
                System.exit(0);
            } else {
                config = result.getParcelable("config");
            }
        }
        return config;
    }

    /**
     * Returns null before create() has run.
     */
    public static AltClientProcess getInstance() {
        return instance;
    }

    /**
     * These getters dereference instance directly and throw NullPointerException if create() has
     * not run.
     */
    public static int getVuid() {
        return instance.vuid;
    }

    public static int getVpid() {
        return instance.vpid;
    }

    public static int getPid2() {
        return instance.pid;
    }

    public static String getProcessName() {
        return instance.processName;
    }

    public static String getHostedPackage() {
        return instance.hostedPackage;
    }

    public static String getInitPackage() {
        return instance.initPackage;
    }

    public static boolean isStopping() {
        return instance.stopping;
    }

    public static AltUser getAltUser() {
        return instance.altUser;
    }

    public static Object getActivityThread() {
        return instance.activityThread;
    }

    public static boolean isSupportGms() {
        return instance.supportGms;
    }

    public static String getCorePackage() {
        return instance.corePackage;
    }

    /**
     * The only getter that tolerates a missing singleton.
     */
    public static Context getContext() {
        return instance == null ? null : instance.context;
    }


    /**
     * Throws for every gated binder call that arrives before installHooks or initialize has set
     * ready.
     */
    private void checkInitialized() {
        synchronized (this) {
            if (!ready) {
                throw new RuntimeException("Alt Process not initialized!");
            }
        }
    }

    @Override
    public int getPid() {
        checkInitialized();
        MyLog.i("<prepareForceStop> AltClient %s prepare to stop self", getProcessName());
        stopping = true;
        ServiceConnectionManager.getInstance().stopAll();
        return 0;
    }

    @Override
    public int getUidForPackage(String packageName) {
        checkInitialized();
        return ServiceConnectionManager.getInstance().getUidForPackage(packageName);
    }

    /**
     * Asks the sandbox provider to handle the intent and returns the intent from its reply.
     * Because the parameter is reset to null first, a missing reply yields null rather than the
     * caller's intent.
     */
    public Intent startActivity(Context context, int vuid, Intent intent) {
        final Uri uri = Uri.parse("content://" + SandboxConstants.DEFAULT_SANDBOX_NAME);
        final Bundle providerArgs = new Bundle();
        providerArgs.putInt("vuid", vuid);
        providerArgs.putParcelable("intent", intent);
        Bundle result = ContentProviderHelper.callProvider(context, uri, "_sandbox_|_start_activity_", null, providerArgs);
        intent = null;
        if (result != null) {
            result.setClassLoader(context.getClassLoader());
            intent =  result.getParcelable("intent");
        }
        return intent;
    }

    @Override
    public IBinder acquireProvider(ProviderInfo providerInfo) {
        checkInitialized();
        return ContextHolder.getInstance().getProviderBinder(providerInfo);
    }

    @Override
    public void dispatchReceiver(ComponentName sender, PendingResultInfo resultInfo, Intent intent) {
        checkInitialized();
        ContextHolder.getInstance().handleReceiver(sender, resultInfo, intent);

    }

    /**
     * Local setup path that needs no provider round trip: ids are -1, and both the process name
     * and the hosted package are the context's package. GMS support is set to true, so no blocking
     * runs.
     */
    public void initialize(Context context) {
        this.context = context;
        this.corePackage = context.getPackageName();
        configure(-1, -1, -1, context.getPackageName(), context.getPackageName(), null, true);
        ResourceCache.init(context.getApplicationContext());
        // Hooks are installed only on API 21 and later, yet ready is set on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HookManager.installHooks(context);
        }
        ready = true;
    }

    @Override
    public void registerClient(IBinder client) {
        checkInitialized();
        ContextHolder.getInstance().handleActivityFinish(client);
    }

    @Override
    public void attachClient(AltClient altClient, IBinder clientToken) {
        checkInitialized();
        ServiceConnectionManager.getInstance().attachClient(altClient, clientToken);
    }

    @Override
    public void attachClientWithComponent(AltClient altClient, IBinder clientToken, ComponentName component) {
        checkInitialized();
        ServiceConnectionManager.getInstance().attachClientWithComponent(component, altClient, clientToken);
    }

    @Override
    public void bindService(String process, IBinder token, Intent service) {
        checkInitialized();
        ContextHolder.getInstance().handleNewIntent(process, token, service);
    }

    /**
     * Sets the HTTP proxy system properties through the reflective setter that matches the API
     * level: up to 18 it passes three arguments, 19 adds an empty string, and later levels pass
     * pacFileUri. There is no readiness check, and failures are only logged.
     */
    @Override
    public void grantUriPermission(String host, String portString, String exclList, Uri pacFileUri) {
        try {
            MyLog.d("<setHttpProxy> host is %s:%s", host, portString);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ProxyJB.setHttpProxySystemProperty.invoke(host, portString, exclList);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                ProxyKK.setHttpProxySystemProperty.invoke(host, portString, exclList, "");
            } else {
                ProxyLP.setHttpProxySystemProperty.invoke(host, portString, exclList, pacFileUri);
            }
            MyLog.d("<setHttpProxy> system host is " + System.getProperty("http.proxyHost"));
        } catch (Exception e) {
            MyLog.e("<setHttpProxy> exception ...");
        }
    }

    @Override
    public boolean isComponentRunning(ComponentName component, int vpid) {
         checkInitialized();
        return ServiceConnectionManager.getInstance().isComponentRunning(component, vpid);
    }

    /**
     * Synchronized so that concurrent callers fetch the config and install hooks only once. It
     * returns false when the provider returned no config.
     */
    public boolean ensureInitialized(Context context, int vuid, String hostedPackage, String hostedProcess) {
        synchronized (this) {
            if (!ready) {
                AltClientConfig config = fetchConfig(context, vuid, hostedPackage, hostedProcess);
                if (config != null) {
                    installHooks(context, config);
                }
            }
            return ready;
        }
    }

    @Override
    public boolean startService(IBinder who, Intent service, Bundle bundle) {
        checkInitialized();
        return ContextHolder.getInstance().startActivityFromPlugin(who, service, bundle);
    }

    @Override
    public boolean startServices(IBinder who, Intent[] services, Bundle bundle) {
        checkInitialized();
        return ContextHolder.getInstance().startActivitiesFromPlugin(who, services, bundle);
    }

    /**
     * Exits immediately without a readiness check.
     */
    @Override
    public void killAll() {
        System.exit(0);
    }

    /**
     * The provider's reply is ignored, so callers get no feedback on whether the service started.
     */
    public void startService(Context context, int vuid, Intent service) {
        final Uri uri = Uri.parse("content://" + SandboxConstants.DEFAULT_SANDBOX_NAME);
        final Bundle providerArgs = new Bundle();
        providerArgs.putInt("vuid", vuid);
        providerArgs.putParcelable("intent", service);
        ContentProviderHelper.callProvider(context, uri, "_sandbox_|_start_service_", null, providerArgs);
    }

    @Override
    public List getClientList() {
        checkInitialized();
        return ServiceConnectionManager.getInstance().getClientList();
    }

    public boolean isInitialized() {
        synchronized (this) {
            return ready;
        }
    }
}
