package com.ixtatec.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.ContentProviderHolder;
import android.app.DownloadManager;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.IAlarmListener;
import android.app.IAlarmManager;
import android.app.IApplicationThread;
import android.app.INotificationManager;
import android.app.IServiceConnection;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobScheduler;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ClientTransactionItem;
import android.app.servertransaction.LaunchActivityItem;
import android.app.servertransaction.PauseActivityItem;
import android.app.servertransaction.ResumeActivityItem;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.IContentService;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.ILocationManager;
import android.location.LastLocationRequest;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.WorkSource;
import android.window.ActivityWindowInfo;

import com.google.android.auth.AuthManagerStandIn;
import com.melvabex.sandbox.hook.BinderHookHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric host stand-in for what the device does around the app: the game installed on it
 * (the stand-in APK of stubs/game), and Android's activity manager handing a started intent to
 * the app. Robolectric records a started intent and launches nothing, while a device hands the
 * launch to the app's ActivityThread as a LaunchActivityItem in an EXECUTE_TRANSACTION message;
 * launch does the same, so the launch passes the app's own handler callback (where the sandbox
 * puts its game in place of its stub) and ActivityThread makes the Activity. A launch runs with
 * the shadows below (@Config(shadows = ...)): where Robolectric lacks a part of the device that
 * the launch passes, they answer as the device does.
 */
public final class HostDevice {
    public static final String GAME = "com.mojang.minecraftpe";
    public static final File GAME_APK = new File("stubs/game/minecraftpe.apk");
    /** ActivityThread.H.EXECUTE_TRANSACTION, which is not public. */
    private static final int EXECUTE_TRANSACTION = 159;

    private HostDevice() {
    }

    /**
     * Installs the stand-in game on the device, as the real game would be: version 1.0.0 (1), as
     * the stand-in APK says and the bundled plugin's Version0 asks, with its launcher Activity
     * and its provider.
     */
    public static void installGame() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.versionCode = 1;
        info.versionName = "1.0.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.applicationInfo.sourceDir = GAME_APK.getAbsolutePath();
        info.applicationInfo.publicSourceDir = GAME_APK.getAbsolutePath();
        info.applicationInfo.dataDir = new File(app.getApplicationInfo().dataDir).getParent() + "/" + GAME;
        ActivityInfo main = new ActivityInfo();
        main.packageName = GAME;
        main.name = GAME + ".MainActivity";
        main.applicationInfo = info.applicationInfo;
        main.exported = true;
        info.activities = new ActivityInfo[]{main};
        ProviderInfo worlds = new ProviderInfo();
        worlds.packageName = GAME;
        worlds.name = GAME + ".WorldProvider";
        worlds.authority = GAME + ".worlds";
        worlds.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[]{worlds};
        ServiceInfo accounts = new ServiceInfo();
        accounts.packageName = GAME;
        accounts.name = GAME + ".AccountService";
        accounts.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateService(accounts);
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName(GAME, accounts.name),
                new IntentFilter("android.accounts.AccountAuthenticator"));
        // Robolectric keeps no resources for an installed package; a device reads them from its APK.
        try {
            ShadowPackageManager.resources.put(GAME, app.createPackageContext(GAME, 0).getResources());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts Google sign-in's token service (a stand-in) where the box binds Google Play services'. */
    public static void installSignInService(AuthManagerStandIn service) {
        Intent bind = new Intent(AuthManagerStandIn.BIND_ACTION).setPackage("com.google.android.gms");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", AuthManagerStandIn.class.getName()), service);
    }

    /**
     * Presses the start button of the launcher's main tab and launches what it starts: the box's
     * LauncherActivity, then the sandbox's stub. Returns the Activity that comes up for the stub.
     */
    public static Activity pressStart(Activity home) throws PackageManager.NameNotFoundException {
        home.findViewById(com.ixtatec.assistant.sdk.R.id.txtId_start).performClick();
        launch(shadowOf(home).getNextStartedActivity());
        return launch(shadowOf(home.getApplication()).getNextStartedActivity());
    }

    /**
     * Launches the started intent's component as the device would, to the front; returns the
     * Activity that ActivityThread made for the launch, or null when none was made.
     */
    public static Activity launch(Intent intent) throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        Configuration config = new Configuration(app.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(thread, "mConfigurationController"),
                "setConfiguration", ClassParameter.from(Configuration.class, config));
        Binder token = new Binder();
        LaunchActivityItem item = LaunchActivityItem.obtain(token, intent, 0, info, config,
                new Configuration(), 0, null, null, 0, null, null, null, null, null, true, null,
                new Binder(), null, new Binder(), false, null, new Binder(), new ActivityWindowInfo());
        execute(item, ResumeActivityItem.obtain(token, true, false));
        return thread.getActivity(token);
    }

    /** The device takes the Activity from the front, as when the user leaves it. */
    public static void leave(Activity activity) {
        execute(PauseActivityItem.obtain(activity.getActivityToken(), false, true, false, false));
    }

    private static void execute(ClientTransactionItem... items) {
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        // A device's ActivityThread has its profiler from binding the application; it reads it
        // once a resumed Activity is idle.
        if (ReflectionHelpers.getField(thread, "mProfiler") == null) {
            ReflectionHelpers.setField(thread, "mProfiler", ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(ActivityThread.class.getClassLoader(), "android.app.ActivityThread$Profiler")));
        }
        ClientTransaction transaction = ClientTransaction.obtain(thread.getApplicationThread());
        for (ClientTransactionItem item : items) {
            transaction.addTransactionItem(item);
        }
        Handler handler = ReflectionHelpers.getField(thread, "mH");
        handler.sendMessage(Message.obtain(handler, EXECUTE_TRANSACTION, transaction));
        // Loading a package sets the main thread's context class loader to the package's, while
        // Robolectric runs its tests on that thread and needs its own back.
        ClassLoader runner = Thread.currentThread().getContextClassLoader();
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.currentThread().setContextClassLoader(runner);
        }
    }

    /**
     * The client process names itself to the debugger (android.ddm.DdmHandleAppName), whose
     * message goes through a native that Robolectric lacks: the name is kept, the message dropped.
     */
    @Implements(className = "android.ddm.DdmHandleAppName", isInAndroidSdk = false)
    public static class ShadowDdmHandleAppName {
        @Implementation
        protected static void sendAPNM(String appName, String pkgName, int userId) {
        }
    }

    /**
     * Android reads an APK's signed parts for their digests by mapping the file with Os.mmap into
     * an Android-only DirectByteBuffer, which the JVM neither has nor lets Android's classes make:
     * the same bytes are read from the file into a buffer.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ShadowMemoryMappedFileDataSource {
        @RealObject
        private Object source;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws IOException {
            ByteBuffer bytes = ByteBuffer.allocate(size);
            long start = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            FileChannel file = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(source, "mFd")).getChannel();
            while (bytes.hasRemaining() && file.read(bytes, start + bytes.position()) >= 0) {
                // reads on until the buffer is full
            }
            bytes.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
        }
    }

    /**
     * ActivityThread asks whether a launch is an SDK sandbox's Activity through a package-manager
     * call that Robolectric does not answer; on this device none is.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class ShadowSdkSandboxActivityAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /**
     * Android's ActivityThread.getPackageManager answers with the package manager that
     * ActivityThread.sPackageManager holds, which the sandbox replaces by its hooked one;
     * Robolectric's shadow always answers with its own. This one answers as Android does once the
     * field is set.
     */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class ShadowHookedActivityThread extends ShadowActivityThread {
        @Implementation
        public static Object getPackageManager() {
            Object installed = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
            return installed != null ? installed : ShadowActivityThread.getPackageManager();
        }
    }

    /**
     * Android's ServiceManager.getService answers first from its cache (ServiceManager.sCache),
     * where the sandbox puts its hooked services; Robolectric's shadow always answers with its own
     * binders. This one answers as Android does for a cached service.
     */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class ShadowHookedServiceManager extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            Map<String, IBinder> cache = ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");
            IBinder cached = cache == null ? null : cache.get(name);
            return cached != null ? cached : ShadowServiceManager.getService(name);
        }
    }

    /** What the android.util.Singleton in the named static field of the class holds, or null. */
    private static Object held(Class<?> owner, String singleton) {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(owner, singleton), "mInstance");
    }

    /** Puts a device's service in the android.util.Singleton of the named static field. */
    private static void hold(Class<?> owner, String singleton, Object service) {
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(owner, singleton), "mInstance", service);
    }

    /**
     * Android's ActivityManager.getService answers with the instance that
     * ActivityManager.IActivityManagerSingleton holds, where the device's (DeviceActivityManager)
     * is and the sandbox puts its hooked one; Robolectric's shadow always answers with its own.
     * This one answers as Android does once one is there.
     */
    @Implements(value = ActivityManager.class, isInAndroidSdk = false)
    public static class ShadowHookedActivityManager extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            Object installed = held(ActivityManager.class, "IActivityManagerSingleton");
            return installed != null ? (IActivityManager) installed : ShadowActivityManager.getService();
        }
    }

    /**
     * Android's ActivityManagerNative.getDefault answers with ActivityManager.getService, where the
     * sandbox finds the activity manager it hooks; Robolectric's shadow answers with its own.
     */
    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class ShadowHookedActivityManagerNative extends ShadowActivityManagerNative {
        @Implementation
        public static IActivityManager getDefault() {
            return ActivityManager.getService();
        }
    }

    /**
     * Android's ActivityTaskManager.getService answers with the instance that
     * IActivityTaskManagerSingleton holds, the device's (DeviceActivityTaskManager) or the hooked
     * one; Robolectric's shadow answers with its own.
     */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class ShadowHookedActivityTaskManager extends ShadowActivityTaskManager {
        @Implementation
        protected static IActivityTaskManager getService() {
            Object installed = held(ActivityTaskManager.class, "IActivityTaskManagerSingleton");
            return installed != null ? (IActivityTaskManager) installed : ShadowActivityTaskManager.getService();
        }
    }

    /**
     * The device's activity task manager: an Activity it is asked to start is kept where
     * Robolectric keeps those it starts (getNextStartedActivity), for the caller to launch; the
     * rest is answered as Robolectric's does.
     */
    public static class DeviceActivityTaskManager implements InvocationHandler {
        private final IActivityTaskManager robolectric = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);

        /** Puts this service on the device, before the sandbox hooks it. */
        public static void install() {
            hold(ActivityTaskManager.class, "IActivityTaskManagerSingleton", Proxy.newProxyInstance(
                    IActivityTaskManager.class.getClassLoader(), new Class<?>[]{IActivityTaskManager.class},
                    new DeviceActivityTaskManager()));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (!method.getName().equals("startActivity")) {
                return method.invoke(robolectric, args);
            }
            Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
            ReflectionHelpers.<List<Intent>>getField(Shadow.extract(instrumentation), "startedActivities").add((Intent) args[3]);
            return ActivityManager.START_SUCCESS;
        }
    }

    /**
     * Robolectric's Instrumentation keeps a started Activity's intent and calls no service. Once
     * the sandbox has hooked the activity task manager, this one starts as Android's does, through
     * it.
     */
    @Implements(value = Instrumentation.class, isInAndroidSdk = false)
    public static class ShadowHookedInstrumentation extends ShadowInstrumentation {
        @RealObject
        private Instrumentation instrumentation;

        @Override
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if (!reaches(ActivityTaskManager.getService())) {
                return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
            }
            return serve(() -> Shadow.directlyOn(instrumentation, Instrumentation.class, "execStartActivity",
                    ClassParameter.from(Context.class, who), ClassParameter.from(IBinder.class, contextThread),
                    ClassParameter.from(IBinder.class, token), ClassParameter.from(Activity.class, target),
                    ClassParameter.from(Intent.class, intent), ClassParameter.from(int.class, requestCode),
                    ClassParameter.from(Bundle.class, options)));
        }
    }

    /**
     * The device's activity manager, for the calls that the sandbox's hooks hand on to it: a
     * provider's authority is answered with the provider on the device (Robolectric's registered
     * one), and a service of the box is bound as Android does, made and asked for its binder,
     * which goes to the caller's connection (a service that is not there binds nothing).
     * Robolectric's answers nothing.
     */
    public static class DeviceActivityManager extends IActivityManager.Default {
        /** Puts this service on the device, before the sandbox hooks it. */
        public static void install() {
            hold(ActivityManager.class, "IActivityManagerSingleton", new DeviceActivityManager());
        }

        /** The last broadcast that reached the device, and the permissions its receivers must hold. */
        static Intent lastBroadcast;
        static String[] lastBroadcastPermissions;

        @Override
        public int broadcastIntentWithFeature(IApplicationThread caller, String callingFeatureId, Intent intent,
                String resolvedType, IIntentReceiver resultTo, int resultCode, String resultData, Bundle map,
                String[] requiredPermissions, String[] excludedPermissions, String[] excludePackages, int appOp,
                Bundle options, boolean serialized, boolean sticky, int userId) {
            lastBroadcast = intent;
            lastBroadcastPermissions = requiredPermissions;
            return 0;
        }

        @Override
        public ContentProviderHolder getContentProvider(IApplicationThread caller, String callingPackage,
                String name, int userId, boolean stable) {
            ContentProvider provider = ShadowContentResolver.getProvider(Uri.parse("content://" + name));
            if (provider == null) {
                return null;
            }
            ContentProviderHolder holder = new ContentProviderHolder(new ProviderInfo());
            holder.info.authority = name;
            holder.provider = provider.getIContentProvider();
            return holder;
        }

        @Override
        public int bindServiceInstance(IApplicationThread caller, IBinder token, Intent service, String resolvedType,
                IServiceConnection connection, long flags, String instanceName, String callingPackage, int userId)
                throws RemoteException {
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
            if (resolved == null) {
                // another app's service, bound where Robolectric keeps it (the test put it there)
                ServiceConnection handOn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        try {
                            connection.connected(name, binder, false);
                        } catch (RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                return ReflectionHelpers.<Boolean>callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                        "bindService", ClassParameter.from(Intent.class, service),
                        ClassParameter.from(ServiceConnection.class, handOn), ClassParameter.from(int.class, (int) flags)) ? 1 : 0;
            }
            connection.connected(service.getComponent(), bind(resolved.serviceInfo.name, service), false);
            return 1;
        }

        /** Makes the box's service of the class, bound with the intent, and answers with its binder. */
        static IBinder bind(String className, Intent intent) {
            try {
                Class<? extends Service> type = RuntimeEnvironment.getApplication().getClassLoader()
                        .loadClass(className).asSubclass(Service.class);
                return Robolectric.buildService(type, intent).create().get().onBind(intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Robolectric binds services itself and never asks the activity manager. Once the sandbox has
     * hooked the activity manager, this one binds as Android's ContextImpl does, through it.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowHookedContextImpl extends ShadowContextImpl {
        @RealObject
        private Context context;

        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            if (!hooked(ActivityManager.getService())) {
                return super.bindService(service, connection, flags);
            }
            return Shadow.directlyOn(context, "android.app.ContextImpl", "bindService",
                    ClassParameter.from(Intent.class, service), ClassParameter.from(ServiceConnection.class, connection),
                    ClassParameter.from(int.class, flags));
        }

        /**
         * Robolectric delivers broadcasts itself. Once the sandbox has hooked the activity
         * manager, this one sends as Android's ContextImpl does, through it.
         */
        @Implementation
        protected void sendBroadcast(Intent intent) {
            if (!reaches(ActivityManager.getService())) {
                super.sendBroadcast(intent);
                return;
            }
            serve(() -> Shadow.directlyOn(context, "android.app.ContextImpl", "sendBroadcast",
                    ClassParameter.from(Intent.class, intent)));
        }

        @Implementation
        protected void sendBroadcast(Intent intent, String receiverPermission) {
            if (!reaches(ActivityManager.getService())) {
                super.sendBroadcast(intent, receiverPermission);
                return;
            }
            serve(() -> Shadow.directlyOn(context, "android.app.ContextImpl", "sendBroadcast",
                    ClassParameter.from(Intent.class, intent), ClassParameter.from(String.class, receiverPermission)));
        }
    }

    /** Whether the sandbox has put its proxy in place of a manager's service. */
    private static boolean hooked(Object service) {
        return service != null && Proxy.isProxyClass(service.getClass())
                && Proxy.getInvocationHandler(service) instanceof BinderHookHandler;
    }

    /**
     * Set while a call goes through a sandbox hook. The calls that the sandbox makes meanwhile come
     * from its server side, which on a device runs in a process of its own, where nothing is
     * hooked; they reach the device as they are.
     */
    private static final ThreadLocal<Boolean> SERVING = new ThreadLocal<>();

    /** A manager's call on its service. */
    private interface ServiceCall<T> {
        T call() throws RemoteException;
    }

    /** Whether a manager's call goes to its service: the sandbox has hooked it and is not serving. */
    private static boolean reaches(Object service) {
        return hooked(service) && SERVING.get() == null;
    }

    /** Makes a manager's call on its hooked service, as serving a hooked call. */
    private static <T> T serve(ServiceCall<T> call) {
        SERVING.set(true);
        try {
            return call.call();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        } finally {
            SERVING.remove();
        }
    }

    /**
     * Robolectric's package manager answers from its own list and never calls its service. Once
     * the sandbox has hooked that service, this one lets a question about a package in the sandbox,
     * and the question for the providers a process installs, take Android's own way, through the
     * service.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowHookedPackageManager extends ShadowApplicationPackageManager {
        @RealObject
        private ApplicationPackageManager manager;

        @Implementation
        protected PackageInfo getPackageInfo(String packageName, int flags)
                throws PackageManager.NameNotFoundException {
            Object service = ReflectionHelpers.getField(manager, "mPM");
            if (!reaches(service) || !AppUtils.isSandboxPackage(packageName)) {
                return super.getPackageInfo(packageName, flags);
            }
            PackageInfo info = serve(() -> ((IPackageManager) service).getPackageInfo(packageName, flags,
                    manager.getUserId()));
            if (info == null) {
                throw new PackageManager.NameNotFoundException(packageName);
            }
            return info;
        }

        @Implementation
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            Object service = ReflectionHelpers.getField(manager, "mPM");
            if (!reaches(service)) {
                return super.queryContentProviders(processName, uid, flags);
            }
            return serve(() -> ((IPackageManager) service).queryContentProviders(processName, uid, flags, null))
                    .getList();
        }
    }

    /**
     * Robolectric's notification manager keeps notifications of its own and never calls its
     * service. Once the sandbox has hooked that service, this one makes the call that Android's
     * NotificationManager makes.
     */
    @Implements(value = NotificationManager.class, isInAndroidSdk = false)
    public static class ShadowHookedNotificationManager extends ShadowNotificationManager {
        @RealObject
        private NotificationManager manager;

        @Implementation
        protected void notify(int id, Notification notification) {
            notify(null, id, notification);
        }

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            Object service = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
            if (!reaches(service)) {
                super.notify(tag, id, notification);
                return;
            }
            Context context = ReflectionHelpers.getField(manager, "mContext");
            serve(() -> {
                ((INotificationManager) service).enqueueNotificationWithTag(context.getPackageName(),
                        context.getOpPackageName(), tag, id, notification, UserHandle.myUserId());
                return null;
            });
        }
    }

    /**
     * Puts the device's content service in place, which Robolectric lacks, before the sandbox
     * hooks it: plain, it answers nothing (the sandbox answers the game's sync calls itself).
     */
    public static void installContentService() {
        ShadowServiceManager.addBinderService("content", IContentService.class, new IContentService.Default());
    }

    /**
     * The device's job service, which Robolectric answers with nothing: a job handed to it is
     * scheduled with the box's job scheduler, whose jobs Robolectric keeps.
     */
    public static class DeviceJobService extends IJobScheduler.Default {
        /** Puts this service on the device, before the sandbox hooks it. */
        public static void install() {
            ShadowServiceManager.addBinderService(Context.JOB_SCHEDULER_SERVICE, IJobScheduler.class,
                    new DeviceJobService());
        }

        @Override
        public int schedule(String namespace, JobInfo job) {
            return ((JobScheduler) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        }

        /** The box's job service, bound once: the device keeps it up while it runs jobs. */
        private static IBinder boxJobService;

        /** Runs a job as the device does: binds its service and starts the job. */
        public static void run(JobInfo job) throws RemoteException {
            Binder callback = new Binder();
            callback.attachInterface(new IJobCallback.Default(), IJobCallback.class.getName());
            if (boxJobService == null) {
                boxJobService = DeviceActivityManager.bind(job.getService().getClassName(),
                        new Intent().setComponent(job.getService()));
            }
            IJobService service = IJobService.Stub.asInterface(boxJobService);
            service.startJob(new JobParameters(callback, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, true, false, false, null, null, null));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Robolectric's job service only notes that a job finished; Android's tells the one who
     * started the job, as this one does.
     */
    @Implements(JobService.class)
    public static class ShadowReportingJobService extends ShadowJobService {
        @RealObject
        private JobService service;

        @Implementation
        protected void jobFinished(JobParameters params, boolean needsReschedule) {
            Shadow.directlyOn(service, JobService.class, "jobFinished",
                    ClassParameter.from(JobParameters.class, params), ClassParameter.from(boolean.class, needsReschedule));
        }
    }

    /**
     * Robolectric's job scheduler keeps jobs of its own and never calls its service. Once the
     * sandbox has hooked that service, this one makes the call that Android's JobScheduler makes.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowHookedJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @RealObject
        private JobScheduler scheduler;

        @Override
        @Implementation
        public int schedule(JobInfo job) {
            Object service = ReflectionHelpers.getField(scheduler, "mBinder");
            if (!reaches(service)) {
                return super.schedule(job);
            }
            return serve(() -> ((IJobScheduler) service).schedule(
                    ReflectionHelpers.<String>getField(scheduler, "mNamespace"), job));
        }
    }

    /**
     * Robolectric's account manager keeps accounts of its own and never calls its service. Once
     * the sandbox has hooked that service, this one makes the calls that Android's AccountManager
     * makes, for the box's package, whose process the game runs in.
     */
    @Implements(value = AccountManager.class, isInAndroidSdk = false)
    public static class ShadowHookedAccountManager extends ShadowAccountManager {
        @RealObject
        private AccountManager manager;

        /**
         * Robolectric makes its account managers without a service; Android's is the one that
         * ServiceManager answers with.
         */
        private static IAccountManager service() {
            return IAccountManager.Stub.asInterface(ServiceManager.getService(Context.ACCOUNT_SERVICE));
        }

        @Implementation
        protected Account[] getAccountsByType(String type) {
            IAccountManager service = service();
            if (!reaches(service)) {
                return super.getAccountsByType(type);
            }
            return serve(() -> service.getAccountsAsUser(type, UserHandle.myUserId(),
                    RuntimeEnvironment.getApplication().getOpPackageName()));
        }

        @Implementation
        protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
            IAccountManager service = service();
            if (!reaches(service)) {
                return super.addAccountExplicitly(account, password, userdata);
            }
            return serve(() -> service.addAccountExplicitly(account, password, userdata,
                    RuntimeEnvironment.getApplication().getOpPackageName()));
        }
    }

    /**
     * Robolectric keeps sync settings of its own and never calls the content service, and answers
     * for providers from its own list. Once the sandbox has hooked those services, these make the
     * calls that Android's ContentResolver makes.
     */
    @Implements(value = ContentResolver.class, isInAndroidSdk = false)
    public static class ShadowHookedContentResolver extends ShadowContentResolver {
        @RealObject
        private ContentResolver resolver;

        /**
         * Robolectric makes a provider of its own for an authority. Android's answers first with
         * the provider installed in this process (as the sandbox installs the game's).
         */
        @Implementation
        protected ContentProviderClient acquireUnstableContentProviderClient(String name) {
            IContentProvider installed = ((ActivityThread) RuntimeEnvironment.getActivityThread())
                    .acquireExistingProvider(RuntimeEnvironment.getApplication(), name, UserHandle.myUserId(), false);
            return installed != null ? new ContentProviderClient(resolver, installed, name, false)
                    : super.acquireUnstableContentProviderClient(name);
        }

        /**
         * Robolectric inserts in the provider it holds. Once the sandbox has hooked the activity
         * manager, this one asks the activity manager for the provider, as Android's
         * ContentResolver does through ActivityThread, and inserts there.
         */
        @Implementation
        protected Uri insert(Uri uri, ContentValues values) {
            IActivityManager manager = ActivityManager.getService();
            if (!reaches(manager)) {
                return super.insert(uri, values);
            }
            ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
            return serve(() -> {
                ContentProviderHolder holder = manager.getContentProvider(thread.getApplicationThread(),
                        resolver.getPackageName(), uri.getAuthority(), UserHandle.myUserId(), true);
                return holder == null ? null : holder.provider.insert(resolver.getAttributionSource(), uri, values, null);
            });
        }

        private static IContentService service() {
            return ReflectionHelpers.getStaticField(ContentResolver.class, "sContentService");
        }

        @Implementation
        protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
            IContentService service = service();
            if (!reaches(service)) {
                ShadowContentResolver.setSyncAutomatically(account, authority, sync);
                return;
            }
            serve(() -> {
                service.setSyncAutomaticallyAsUser(account, authority, sync, UserHandle.myUserId());
                return null;
            });
        }

        @Implementation
        protected static boolean getSyncAutomatically(Account account, String authority) {
            IContentService service = service();
            return !reaches(service) ? ShadowContentResolver.getSyncAutomatically(account, authority)
                    : serve(() -> service.getSyncAutomaticallyAsUser(account, authority, UserHandle.myUserId()));
        }
    }

    /**
     * The device's alarm service, which Robolectric answers with nothing: it keeps the package that
     * each alarm is set for.
     */
    public static class DeviceAlarmService extends IAlarmManager.Default {
        public final List<String> packages = new ArrayList<>();

        /** Puts this service on the device, before the sandbox hooks it. */
        public static DeviceAlarmService install() {
            DeviceAlarmService service = new DeviceAlarmService();
            ShadowServiceManager.addBinderService(Context.ALARM_SERVICE, IAlarmManager.class, service);
            return service;
        }

        @Override
        public void set(String callingPackage, int type, long triggerAtTime, long windowLength,
                long interval, int flags, PendingIntent operation, IAlarmListener listener,
                String listenerTag, WorkSource workSource, AlarmManager.AlarmClockInfo alarmClock) {
            packages.add(callingPackage);
        }
    }

    /**
     * Robolectric's alarm manager keeps alarms of its own and never calls its service. Once the
     * sandbox has hooked that service, this one makes the call that Android's AlarmManager makes
     * for an inexact alarm.
     */
    @Implements(value = AlarmManager.class, isInAndroidSdk = false)
    public static class ShadowHookedAlarmManager extends ShadowAlarmManager {
        @RealObject
        private AlarmManager manager;

        @Implementation
        protected void set(int type, long triggerAtTime, PendingIntent operation) {
            Object service = IAlarmManager.Stub.asInterface(ServiceManager.getService(Context.ALARM_SERVICE));
            if (!reaches(service)) {
                super.set(type, triggerAtTime, operation);
                return;
            }
            serve(() -> {
                ((IAlarmManager) service).set(ReflectionHelpers.<String>getField(manager, "mPackageName"), type,
                        triggerAtTime, AlarmManager.WINDOW_HEURISTIC, 0, 0, operation, null, null, null, null);
                return null;
            });
        }
    }

    /**
     * The device's location service, which Robolectric answers with nothing: it answers where the
     * device is ({@code location}, set by the caller) and keeps the package of each who asks.
     */
    public static class DeviceLocationService extends ILocationManager.Default {
        public final List<String> packages = new ArrayList<>();
        public Location location;

        /** Puts this service on the device, before the sandbox hooks it. */
        public static DeviceLocationService install() {
            DeviceLocationService service = new DeviceLocationService();
            ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, service);
            return service;
        }

        @Override
        public Location getLastLocation(String provider, LastLocationRequest request, String packageName,
                String attributionTag) {
            packages.add(packageName);
            return location;
        }
    }

    /**
     * Robolectric's location manager keeps locations of its own and never calls its service. Once
     * the sandbox has hooked that service, this one makes the call that Android's LocationManager
     * makes.
     */
    @Implements(value = LocationManager.class, isInAndroidSdk = false)
    public static class ShadowHookedLocationManager extends ShadowLocationManager {
        @RealObject
        private LocationManager manager;

        @Implementation
        protected Location getLastKnownLocation(String provider) {
            Object service = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
            if (!reaches(service)) {
                return super.getLastKnownLocation(provider);
            }
            Context context = ReflectionHelpers.getField(manager, "mContext");
            return serve(() -> ((ILocationManager) service).getLastLocation(provider,
                    new LastLocationRequest.Builder().build(), context.getPackageName(), context.getAttributionTag()));
        }
    }

    /**
     * Robolectric's download manager keeps downloads of its own. Once the sandbox has hooked the
     * activity manager, this one enqueues as Android's DownloadManager does, in the download
     * provider.
     */
    @Implements(value = DownloadManager.class, isInAndroidSdk = false)
    public static class ShadowHookedDownloadManager extends ShadowDownloadManager {
        @RealObject
        private DownloadManager manager;

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            if (!reaches(ActivityManager.getService())) {
                return super.enqueue(request);
            }
            return Shadow.directlyOn(manager, DownloadManager.class, "enqueue",
                    ClassParameter.from(DownloadManager.Request.class, request));
        }
    }

    /** A provider of the device, which Robolectric lacks: it keeps the rows inserted in it. */
    public static class DeviceProvider extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<>();

        /** Puts a provider of this type on the device under the authority. */
        public static <T extends DeviceProvider> T install(Class<T> type, String authority) {
            return Robolectric.setupContentProvider(type, authority);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The device's download provider ("downloads"): a download inserted in it is fetched at once
     * from its address (column uri) into the file its destination names (column hint).
     */
    public static class DeviceDownloadProvider extends DeviceProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try (InputStream in = new URL(values.getAsString("uri")).openStream()) {
                Files.copy(in, new File(Uri.parse(values.getAsString("hint")).getPath()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return super.insert(uri, values);
        }
    }
}
