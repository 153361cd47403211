package com.melvabex.sandbox.utilities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.melvabex.sandbox.SandboxLauncher;
import com.melvabex.sandbox.alt.client.AltClientProcess;

/**
 * Wraps intents of sandboxed apps into intents for the host's stub components (activity, service,
 * pending-intent and shortcut proxies, broadcasts), with the original intent, the virtual uid and
 * the caller carried as extras, and decodes them back. Every wrap has a decode that reads what it
 * puts in.
 */
public class SandboxIntents {

    private static final String EXTRA_PREFIX = "_sandbox_|";
    private static final String EXTRA_INTENT = EXTRA_PREFIX + "intent";
    private static final String EXTRA_UID = EXTRA_PREFIX + "uid";
    private static final String EXTRA_VPID = EXTRA_PREFIX + "vpid";
    private static final String EXTRA_INFO = EXTRA_PREFIX + "info";
    private static final String EXTRA_CALLER_PACKAGE = EXTRA_PREFIX + "caller_package";
    private static final String EXTRA_CALLER_ACTIVITY = EXTRA_PREFIX + "caller_activity";
    private static final String EXTRA_AFFINITY = EXTRA_PREFIX + "affinity";
    private static final String EXTRA_TASK_ROOT = EXTRA_PREFIX + "task_root";
    private static final String EXTRA_CLEAR_TARGET = EXTRA_PREFIX + "clear_target";
    private static final String EXTRA_CREATOR = EXTRA_PREFIX + "creator";
    private static final String EXTRA_COMPONENT = EXTRA_PREFIX + "component";
    private static final String EXTRA_TYPE = EXTRA_PREFIX + "type";
    private static final String EXTRA_CALLER = EXTRA_PREFIX + "caller";
    private static final String EXTRA_CALLER_CLIENT = EXTRA_PREFIX + "caller_client";
    private static final String EXTRA_CALLER_BINDER = EXTRA_PREFIX + "caller_binder";
    private static final String EXTRA_CALLER_OPTIONS = EXTRA_PREFIX + "caller_options";
    private static final String EXTRA_CALLBACK_VPID = EXTRA_PREFIX + "callback_vpid";
    private static final String EXTRA_PENDING_EXTRAS = EXTRA_PREFIX + "pending_extras";
    private static final String EXTRA_FROM_INNER = EXTRA_PREFIX + "from_inner";

    /**
     * Types of IActivityManager.getIntentSender (ActivityManager.INTENT_SENDER_*).
     */
    private static final int INTENT_SENDER_BROADCAST = 1;
    private static final int INTENT_SENDER_ACTIVITY = 2;
    private static final int INTENT_SENDER_ACTIVITY_RESULT = 3;
    private static final int INTENT_SENDER_SERVICE = 4;
    private static final int INTENT_SENDER_FOREGROUND_SERVICE = 5;

    /**
     * An activity launch decoded from a stub activity intent.
     */
    public static class ResolvedIntent {
        public int uid;
        public Intent intent;
        public ComponentInfo info;
        public ComponentName component;
        public String callerPackage;
        public String callerActivity;
        public String affinity;
        public Intent taskRoot;
        public int clearTarget;
    }

    /**
     * A pending intent of a sandboxed app, decoded from the intent of a pending-intent proxy.
     */
    public static class PendingIntentProxy {
        public int uid;
        public Intent intent;
        public String creator;
        public IBinder client;
        public IBinder binder;

        /**
         * The sender belongs to a sandbox user, whose being active decides whether it runs.
         */
        public boolean isTrustedCaller() {
            return uid >= 0;
        }

        /**
         * A creator package is recorded, which must still be allowed for the sender to run.
         */
        public boolean hasAlarmCount() {
            return creator != null;
        }
    }

    /**
     * A broadcast of the sandbox, decoded from its host-side wrapper.
     */
    public static class ReceiverIntent {
        public int uid;
        public String creator;
        public ComponentName component;
        public Intent intent;
    }

    /**
     * The caller a host activity (chooser, account chooser) acts for.
     */
    public static class CallerInfo {
        public int uid;
        public IBinder client;
        public IBinder binder;
    }

    public static class UidIntent {
        public int uid;
        public Intent intent;
    }

    // ---- host and stub names

    private static String getHostPackage() {
        // In a client process the initial Application is the sandboxed app's; the client's own
        // context is the box's.
        Context context = AltClientProcess.getContext();
        if (context != null) {
            return context.getPackageName();
        }
        Application application = SandboxLauncher.getApplication();
        return application != null ? application.getPackageName() : null;
    }

    public static boolean isHostPackage(String packageName) {
        return packageName != null && packageName.equals(getHostPackage());
    }

    private static int currentVuid() {
        return AltClientProcess.getInstance() != null ? AltClientProcess.getVuid() : -1;
    }

    /**
     * The slot number a stub class name carries after one of the prefixes: the bare stub (the one
     * stub this one-process host declares) is slot 0; -1 when the name is no such stub.
     */
    private static int parseSlot(String className, String... prefixes) {
        if (className == null) {
            return -1;
        }
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) {
                String suffix = className.substring(prefix.length());
                if (suffix.isEmpty()) {
                    return 0;
                }
                try {
                    return Integer.parseInt(suffix);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public static int parseVuid(String className) {
        return parseSlot(className, SandboxConstants.ACTIVITY_PROXY_CLASS,
                SandboxConstants.DIALOG_PROXY_CLASS, SandboxConstants.SERVICE_PROXY_CLASS);
    }

    public static int parseServiceVuid(String className) {
        return parseSlot(className, SandboxConstants.SERVICE_PROXY_CLASS);
    }

    public static int parseActivityVpid(String className) {
        return parseSlot(className, SandboxConstants.ACTIVITY_PROXY_CLASS,
                SandboxConstants.DIALOG_PROXY_CLASS);
    }

    /**
     * Authority of the provider of a container slot. This host runs every slot in its one
     * process, whose only sandbox provider is InitializeProvider.
     */
    public static String getProviderAuthority(int vpid) {
        return SandboxConstants.PROVIDER_AUTHORITY;
    }

    /**
     * The process a container slot runs in: the process of the stub activity.
     */
    public static String getProcessNameForVuid(Context context, int vpid) {
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(
                    new ComponentName(context.getPackageName(), SandboxConstants.ACTIVITY_PROXY_CLASS), 0);
            return info.processName;
        } catch (Exception e) {
            return context.getApplicationInfo().processName;
        }
    }

    /**
     * Brings up the client of a container slot and tells whether it is initialized. The slot's
     * client attaches to the server through InitializeProvider (_sandbox_|_initprocess_). In this
     * one-process host the slot runs in this process, so its client is made here.
     */
    public static boolean isProcessInitialized(Context context, int vpid) {
        if (vpid < 0) {
            return false;
        }
        AltClientProcess client = AltClientProcess.getInstance();
        if (client == null || AltClientProcess.getVpid() != vpid) {
            client = AltClientProcess.create(vpid);
        }
        return client.ensureInitialized(context, -1, null, null);
    }

    // ---- descriptions (the reason passed to AltActivityManager.queryPermission)

    public static String describeActivity(ActivityInfo info, Intent intent) {
        return "activity " + new ComponentName(info.packageName, info.name).flattenToShortString();
    }

    public static String describeService(ServiceInfo info, Intent intent) {
        return "service " + new ComponentName(info.packageName, info.name).flattenToShortString();
    }

    public static String describeProvider(ProviderInfo info) {
        return "provider " + info.authority;
    }

    public static String describeReceiver(ComponentName component, Intent intent) {
        return "broadcast " + component.flattenToShortString() + " " + intent.getAction();
    }

    // ---- activities

    public static Intent wrapActivityIntent(int uid, int vpid, Intent intent, String callerPackage,
            String callerActivity, ActivityInfo info, String affinity, Intent taskRoot,
            boolean floating, int clearTarget) {
        Intent wrapper = new Intent();
        wrapper.setClassName(getHostPackage(), floating ? SandboxConstants.DIALOG_PROXY_CLASS
                : SandboxConstants.ACTIVITY_PROXY_CLASS);
        wrapper.putExtra(EXTRA_UID, uid);
        wrapper.putExtra(EXTRA_VPID, vpid);
        wrapper.putExtra(EXTRA_INTENT, intent);
        wrapper.putExtra(EXTRA_INFO, info);
        wrapper.putExtra(EXTRA_CALLER_PACKAGE, callerPackage);
        wrapper.putExtra(EXTRA_CALLER_ACTIVITY, callerActivity);
        wrapper.putExtra(EXTRA_AFFINITY, affinity);
        wrapper.putExtra(EXTRA_TASK_ROOT, taskRoot);
        wrapper.putExtra(EXTRA_CLEAR_TARGET, clearTarget);
        return wrapper;
    }

    public static ResolvedIntent decodeActivityIntent(Intent wrapper) {
        if (wrapper == null || wrapper.getComponent() == null
                || parseActivityVpid(wrapper.getComponent().getClassName()) < 0) {
            return null;
        }
        try {
            wrapper.setExtrasClassLoader(SandboxIntents.class.getClassLoader());
            Intent intent = wrapper.getParcelableExtra(EXTRA_INTENT);
            ActivityInfo info = wrapper.getParcelableExtra(EXTRA_INFO);
            if (intent == null || info == null) {
                return null;
            }
            ResolvedIntent result = new ResolvedIntent();
            result.uid = wrapper.getIntExtra(EXTRA_UID, -1);
            result.intent = new Intent(intent);
            result.info = info;
            result.component = new ComponentName(info.packageName, info.name);
            result.callerPackage = wrapper.getStringExtra(EXTRA_CALLER_PACKAGE);
            result.callerActivity = wrapper.getStringExtra(EXTRA_CALLER_ACTIVITY);
            result.affinity = wrapper.getStringExtra(EXTRA_AFFINITY);
            result.taskRoot = wrapper.getParcelableExtra(EXTRA_TASK_ROOT);
            result.clearTarget = wrapper.getIntExtra(EXTRA_CLEAR_TARGET, 0);
            keepForeignExtras(wrapper, result.intent);
            return result;
        } catch (Exception e) {
            MyLog.w("<SandboxIntents> bad activity intent %s", e);
            return null;
        }
    }

    /**
     * Extras added to a wrapper after wrapping (a pending intent's fill-in, the system's) are kept
     * on the original intent, to be merged by mergePendingIntentExtras with the app's loader.
     */
    private static void keepForeignExtras(Intent wrapper, Intent intent) {
        Bundle extras = wrapper.getExtras();
        if (extras == null) {
            return;
        }
        Bundle foreign = new Bundle(extras);
        for (String key : extras.keySet()) {
            if (key.startsWith(EXTRA_PREFIX)) {
                foreign.remove(key);
            }
        }
        if (!foreign.isEmpty()) {
            intent.putExtra(EXTRA_PENDING_EXTRAS, foreign);
        }
    }

    public static Intent mergePendingIntentExtras(Intent intent, ClassLoader classLoader) {
        if (intent == null) {
            return null;
        }
        try {
            Bundle extras = intent.getBundleExtra(EXTRA_PENDING_EXTRAS);
            if (extras != null) {
                intent.removeExtra(EXTRA_PENDING_EXTRAS);
                extras.setClassLoader(classLoader);
                intent.putExtras(extras);
            }
        } catch (Exception e) {
            MyLog.w("<SandboxIntents> merge extras failed %s", e);
        }
        intent.setExtrasClassLoader(classLoader);
        return intent;
    }

    /**
     * The same intent aimed at a host activity that acts for the caller (chooser, account chooser),
     * with the caller's uid, client and result token attached.
     */
    public static Intent wrapActivityCaller(Intent intent, String hostActivityClass, IBinder resultTo) {
        Intent wrapper = new Intent(intent);
        wrapper.setComponent(new ComponentName(getHostPackage(), hostActivityClass));
        Bundle caller = new Bundle();
        caller.putInt(EXTRA_UID, currentVuid());
        caller.putBinder(EXTRA_CALLER_CLIENT, AltClientProcess.getInstance());
        caller.putBinder(EXTRA_CALLER_BINDER, resultTo);
        wrapper.putExtra(EXTRA_CALLER, caller);
        return wrapper;
    }

    public static CallerInfo decodeCallerInfo(Intent intent) {
        Bundle caller = intent.getBundleExtra(EXTRA_CALLER);
        if (caller == null) {
            return null;
        }
        CallerInfo info = new CallerInfo();
        info.uid = caller.getInt(EXTRA_UID, -1);
        info.client = caller.getBinder(EXTRA_CALLER_CLIENT);
        info.binder = caller.getBinder(EXTRA_CALLER_BINDER);
        return info;
    }

    /**
     * Puts the caller token and options into a pending intent's fill-in intent; they reach the
     * pending-intent proxy's intent when the sender is sent, where decodePendingIntentProxy reads
     * them.
     */
    public static void attachCallerInfo(Intent fillIn, IBinder resultTo, Bundle options) {
        Bundle caller = new Bundle();
        caller.putInt(EXTRA_UID, currentVuid());
        caller.putBinder(EXTRA_CALLER_CLIENT, AltClientProcess.getInstance());
        caller.putBinder(EXTRA_CALLER_BINDER, resultTo);
        caller.putBundle(EXTRA_CALLER_OPTIONS, options);
        fillIn.putExtra(EXTRA_CALLER, caller);
    }

    public static void markFromInner(Intent intent) {
        intent.putExtra(EXTRA_FROM_INNER, true);
    }

    // ---- pending intents

    /**
     * Wraps the intent of a pending intent a sandboxed app creates (type is the getIntentSender
     * type) for the matching pending-intent proxy. The creator and type ride on the selector, which
     * the system keeps; the data names the original, so distinct intents stay distinct senders.
     */
    public static Intent wrapActionForHost(int type, Intent intent, String creator) {
        String proxyClass;
        switch (type) {
            case INTENT_SENDER_BROADCAST:
                proxyClass = SandboxConstants.PENDING_RECEIVER_PROXY_CLASS;
                break;
            case INTENT_SENDER_SERVICE:
            case INTENT_SENDER_FOREGROUND_SERVICE:
                proxyClass = SandboxConstants.PENDING_SERVICE_PROXY_CLASS;
                break;
            case INTENT_SENDER_ACTIVITY:
            case INTENT_SENDER_ACTIVITY_RESULT:
            default:
                proxyClass = SandboxConstants.PENDING_ACTIVITY_PROXY_CLASS;
                break;
        }
        int uid = currentVuid();
        Intent wrapper = new Intent();
        wrapper.setClassName(getHostPackage(), proxyClass);
        wrapper.setData(Uri.parse("sandbox-pending://" + uid + "/" + Uri.encode(intent.toUri(0))));
        wrapper.putExtra(EXTRA_UID, uid);
        wrapper.putExtra(EXTRA_INTENT, intent);
        Intent selector = new Intent();
        selector.putExtra(EXTRA_CREATOR, creator);
        selector.putExtra(EXTRA_TYPE, type);
        wrapper.setSelector(selector);
        return wrapper;
    }

    public static String getCreatorFromSelector(Intent intent) {
        Intent selector = intent.getSelector();
        return selector != null ? selector.getStringExtra(EXTRA_CREATOR) : null;
    }

    public static int getTargetType(Intent intent) {
        Intent selector = intent.getSelector();
        return selector != null ? selector.getIntExtra(EXTRA_TYPE, -1) : -1;
    }

    private static boolean isPendingProxy(String className) {
        return SandboxConstants.PENDING_ACTIVITY_PROXY_CLASS.equals(className)
                || SandboxConstants.PENDING_SERVICE_PROXY_CLASS.equals(className)
                || SandboxConstants.PENDING_RECEIVER_PROXY_CLASS.equals(className);
    }

    /**
     * withCaller: the caller token and client that attachCallerInfo put in are read too (activity
     * senders).
     */
    public static PendingIntentProxy decodePendingIntentProxy(Intent wrapper, boolean withCaller) {
        if (wrapper == null || wrapper.getComponent() == null || !isPendingProxy(
                wrapper.getComponent().getClassName()) || !wrapper.hasExtra(EXTRA_INTENT)) {
            return null;
        }
        try {
            wrapper.setExtrasClassLoader(SandboxIntents.class.getClassLoader());
            Intent intent = wrapper.getParcelableExtra(EXTRA_INTENT);
            if (intent == null) {
                return null;
            }
            PendingIntentProxy proxy = new PendingIntentProxy();
            proxy.uid = wrapper.getIntExtra(EXTRA_UID, -1);
            proxy.intent = new Intent(intent);
            proxy.creator = getCreatorFromSelector(wrapper);
            if (withCaller) {
                Bundle caller = wrapper.getBundleExtra(EXTRA_CALLER);
                if (caller != null) {
                    proxy.client = caller.getBinder(EXTRA_CALLER_CLIENT);
                    proxy.binder = caller.getBinder(EXTRA_CALLER_BINDER);
                }
            }
            keepForeignExtras(wrapper, proxy.intent);
            return proxy;
        } catch (Exception e) {
            MyLog.w("<SandboxIntents> bad pending intent %s", e);
            return null;
        }
    }

    // ---- services

    public static Intent wrapServiceIntent(int vuid, int vpid, Intent intent, ServiceInfo info,
            int callbackVpid) {
        if (vpid < 0) {
            return null;
        }
        Intent wrapper = new Intent();
        wrapper.setClassName(getHostPackage(), SandboxConstants.SERVICE_PROXY_CLASS);
        // Distinct services and intents are distinct bindings for the system.
        wrapper.setData(Uri.parse("sandbox-service://" + vuid + "/" + Uri.encode(intent.toUri(0))));
        wrapper.putExtra(EXTRA_UID, vuid);
        wrapper.putExtra(EXTRA_VPID, vpid);
        wrapper.putExtra(EXTRA_INTENT, intent);
        wrapper.putExtra(EXTRA_INFO, info);
        wrapper.putExtra(EXTRA_CALLBACK_VPID, callbackVpid);
        return wrapper;
    }

    /**
     * The sandboxed service a stub service is bound for, from the intent wrapServiceIntent made,
     * or null for another intent.
     */
    public static ResolvedIntent decodeServiceIntent(Intent wrapper) {
        wrapper.setExtrasClassLoader(SandboxIntents.class.getClassLoader());
        Intent intent = wrapper.getParcelableExtra(EXTRA_INTENT);
        ServiceInfo info = wrapper.getParcelableExtra(EXTRA_INFO);
        if (intent == null || info == null) {
            return null;
        }
        ResolvedIntent result = new ResolvedIntent();
        result.uid = wrapper.getIntExtra(EXTRA_UID, -1);
        result.intent = intent;
        result.info = info;
        result.component = new ComponentName(info.packageName, info.name);
        return result;
    }

    public static Intent wrapServiceStart(int vuid, int vpid, Intent intent, ServiceInfo info) {
        return wrapServiceIntent(vuid, vpid, intent, info, -1);
    }

    public static Intent wrapServiceWithType(int userId, Intent intent, ServiceInfo info, int vpid) {
        Intent wrapper = wrapServiceIntent(userId, Math.max(vpid, 0), intent, info, vpid);
        wrapper.setDataAndType(wrapper.getData(), intent.getType());
        return wrapper;
    }

    public static Intent wrapServiceForHost(int userId, Intent intent, ServiceInfo info) {
        return wrapServiceIntent(userId, 0, intent, info, -1);
    }

    // ---- broadcasts

    /**
     * The action a protected (system-only) broadcast action is sent and registered under inside
     * the sandbox.
     */
    public static String protectAction(String action) {
        if (action == null || action.startsWith(EXTRA_PREFIX)) {
            return action;
        }
        return EXTRA_PREFIX + action;
    }

    private static Intent wrapBroadcast(int uid, ComponentName component, String creator, Intent intent) {
        Intent wrapper = new Intent(intent);
        wrapper.setComponent(null);
        wrapper.setSelector(null);
        wrapper.setPackage(getHostPackage());
        wrapper.replaceExtras((Bundle) null);
        wrapper.putExtra(EXTRA_UID, uid);
        wrapper.putExtra(EXTRA_CREATOR, creator);
        wrapper.putExtra(EXTRA_COMPONENT, component);
        wrapper.putExtra(EXTRA_INTENT, intent);
        return wrapper;
    }

    public static Intent wrapReceiver(int vuid, ComponentName component, Intent intent) {
        return wrapBroadcast(vuid, component, component.getPackageName(), intent);
    }

    public static Intent wrapForCreator(int vuid, String creator, Intent intent) {
        return wrapBroadcast(vuid, null, creator, intent);
    }

    public static Intent wrapReceiverForHost(ComponentName component, Intent intent) {
        return wrapReceiver(currentVuid(), component, intent);
    }

    public static Intent wrapIntentForPackage(String packageName, Intent intent) {
        return wrapForCreator(currentVuid(), packageName, intent);
    }

    public static ReceiverIntent decodeReceiverIntent(Intent wrapper) {
        if (wrapper == null || !wrapper.hasExtra(EXTRA_INTENT) || !wrapper.hasExtra(EXTRA_UID)) {
            return null;
        }
        try {
            wrapper.setExtrasClassLoader(SandboxIntents.class.getClassLoader());
            Intent intent = wrapper.getParcelableExtra(EXTRA_INTENT);
            if (intent == null) {
                return null;
            }
            ReceiverIntent result = new ReceiverIntent();
            result.uid = wrapper.getIntExtra(EXTRA_UID, -1);
            result.creator = wrapper.getStringExtra(EXTRA_CREATOR);
            result.component = wrapper.getParcelableExtra(EXTRA_COMPONENT);
            result.intent = intent;
            return result;
        } catch (Exception e) {
            MyLog.w("<SandboxIntents> bad receiver intent %s", e);
            return null;
        }
    }

    // ---- shortcuts

    public static Intent wrapProxyIntent(int vuid, Intent intent) {
        Intent wrapper = new Intent();
        wrapper.setClassName(getHostPackage(), SandboxConstants.SHORTCUT_PROXY_CLASS);
        wrapper.putExtra(EXTRA_UID, vuid);
        // A shortcut outlives the process, so the intent is stored as a URI string.
        wrapper.putExtra(EXTRA_INTENT, intent.toUri(0));
        return wrapper;
    }

    public static UidIntent decodeUidIntent(Intent wrapper) {
        if (wrapper == null) {
            return null;
        }
        String uri = wrapper.getStringExtra(EXTRA_INTENT);
        int uid = wrapper.getIntExtra(EXTRA_UID, -1);
        if (TextUtils.isEmpty(uri) || uid < 0) {
            return null;
        }
        try {
            UidIntent result = new UidIntent();
            result.uid = uid;
            result.intent = Intent.parseUri(uri, 0);
            return result;
        } catch (Exception e) {
            MyLog.w("<SandboxIntents> bad shortcut intent %s", e);
            return null;
        }
    }
}
