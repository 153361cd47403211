/*
 * Runs inside each sandboxed client process and ties the guest app's runtime to a remote manager
 * service, reached through the service field. init installs a shutdown hook, a native crash
 * handler, an Instrumentation delegate and a callback on the ActivityThread's main handler, and
 * moves every thread group under a crash-handling group. After that, launch messages on the main
 * thread pass through HandlerCallback into handleLaunchActivity, which unwraps sandbox intents,
 * records the activity token and makes loadApplication build the target package's Application
 * before the platform goes on. Shared state is the applications map keyed by package,
 * activityRecords keyed by token, pendingResults and receiverProxies. Most other public methods
 * forward to the service with the virtual uid and print any RemoteException, returning a default.
 */
package com.ixtatec.assistant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.alt.client.BroadcastReceiverDelegate;
import com.melvabex.sandbox.hook.AltActivityStarter;
import com.melvabex.sandbox.hook.HookManager;
import com.melvabex.sandbox.p.PluginHelper;
import com.melvabex.sandbox.p.PluginManagerImpl;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.android.app.ActivityManagerNative;
import com.melvabex.sandbox.r.android.app.ActivityThread;
import com.melvabex.sandbox.r.android.app.ContextImpl;
import com.melvabex.sandbox.r.android.app.ContextImplDirsKitkat;
import com.melvabex.sandbox.r.android.app.ContextImplICS;
import com.melvabex.sandbox.r.android.app.ContextImplKitkat;
import com.melvabex.sandbox.r.android.app.ContextImplNougat;
import com.melvabex.sandbox.r.android.app.IActivityManager;
import com.melvabex.sandbox.r.android.app.IActivityManagerICS;
import com.melvabex.sandbox.r.android.app.IActivityManagerL;
import com.melvabex.sandbox.r.android.app.IActivityManagerNougat;
import com.melvabex.sandbox.r.android.app.LoadedApk;
import com.melvabex.sandbox.r.android.app.LoadedApkICS;
import com.melvabex.sandbox.r.android.app.LoadedApkKitkat;
import com.melvabex.sandbox.r.android.app.servertransaction.ClientTransaction;
import com.melvabex.sandbox.r.android.app.servertransaction.LaunchActivityItem;
import com.melvabex.sandbox.r.android.content.ContentProviderNative;
import com.melvabex.sandbox.r.android.content.ContentResolverJBMR2;
import com.melvabex.sandbox.r.android.content.res.CompatibilityInfo;
import com.melvabex.sandbox.r.android.os.MessageL;
import com.melvabex.sandbox.r.android.provider.Settings;
import com.melvabex.sandbox.r.android.renderscript.RenderScript;
import com.melvabex.sandbox.r.android.renderscript.RenderScriptCacheDir;
import com.melvabex.sandbox.r.android.view.CompatibilityInfoHolder;
import com.melvabex.sandbox.r.android.view.DisplayAdjustments;
import com.melvabex.sandbox.r.android.view.HardwareRenderer;
import com.melvabex.sandbox.r.android.view.ThreadedRenderer;
import com.melvabex.sandbox.r.com.android.internal.R_ALT;
import com.melvabex.sandbox.r.com.android.internal.content.ReferrerIntent;
import com.melvabex.sandbox.r.dalvik.system.VMRuntime;
import com.melvabex.sandbox.r.java.lang.ThreadGroupN;
import com.melvabex.sandbox.service.AltActivityManager2;
import com.melvabex.sandbox.service.AltNotificationRecord;
import com.melvabex.sandbox.service.AltPackage;
import com.melvabex.sandbox.service.PendingIntentData;
import com.melvabex.sandbox.service.PendingResultInfo;
import com.melvabex.sandbox.utilities.ContentProviderHelper;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.SandboxConstants;
import com.melvabex.sandbox.utilities.SandboxIntents;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * 维护上下文信息
 */
public class ContextHolder {
    /**
     * Subdirectories that loadApplication creates under the per-user internal app directory of
     * each package it loads.
     */
    private static final String[] appDirNames = new String[]{"cache", "databases", "files", "shared_prefs"};
    /**
     * Subdirectories that loadApplication creates under the per-user external app directory.
     */
    private static final String[] pluginDirNames = new String[]{"cache", "files",};
    /**
     * Set by CrashThreadGroup just before it calls System.exit.
     */
    private static boolean crashed = false;
    /**
     * getProviderBinder splits a provider's authority list on this and uses only the first entry,
     * so "a.one;a.two" resolves through "a.one".
     */
    private static final Pattern semicolon = Pattern.compile(";");
    /**
     * Read once at class load. HandlerCallback compares every main-thread message against this
     * code; -1, which no message has, where the platform has no LAUNCH_ACTIVITY (Android 9 on).
     */
    private static int launchActivityCode = ActivityThread.H.LAUNCH_ACTIVITY != null ? ActivityThread.H.LAUNCH_ACTIVITY.get() : -1;
    /**
     * From Android 9 on, a launch comes as a LaunchActivityItem in the transaction this message
     * carries; -1 before.
     */
    private static int executeTransactionCode = ActivityThread.H.EXECUTE_TRANSACTION != null ? ActivityThread.H.EXECUTE_TRANSACTION.get() : -1;

    /**
     * Draws a drawable centred in a square bitmap whose side is the platform app-icon dimension w.
     * Icons larger than w are shrunk keeping their aspect ratio: with w=48 and a 96x64 icon, ratio
     * is 1.5, so height becomes (int)(48/1.5)=32 and width 48, drawn at x=0, y=(48-32)/2=8.
     * Smaller icons keep their size and are only centred.
     */
    public static Bitmap createIcon(Drawable icon, Context context) {
        Resources res = context.getResources();
        int w = (int) res.getDimension(android.R.dimen.app_icon_size);
        int h = w;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // Giving a PaintDrawable the full target size as its intrinsic size makes it fill the
        // whole square in the sizing step below.
        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(w);
            painter.setIntrinsicHeight(h);
        } else if (icon instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
            Bitmap source = bitmapDrawable.getBitmap();
            int density = source.getDensity();
            // A bitmap with no density would otherwise report its raw pixel size; setting the
            // display metrics as target density makes getIntrinsicWidth/Height scale to the
            // screen.
            if (density == Bitmap.DENSITY_NONE) {
                bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
            }
        }
        int intrinsicWidth = icon.getIntrinsicWidth();
        int intrinsicHeight = icon.getIntrinsicHeight();

        // Drawables without an intrinsic size report zero or a negative value; they are stretched
        // to the full w x w square.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            intrinsicWidth = w;
            intrinsicHeight = h;
        } else if (intrinsicWidth > w || intrinsicHeight > h) {
            float ratio = ((float) intrinsicWidth) / intrinsicHeight;
            if (intrinsicWidth > intrinsicHeight) {
                intrinsicHeight = (int) (w / ratio);
                intrinsicWidth = w;
            } else if (intrinsicHeight > intrinsicWidth) {
                intrinsicWidth = (int) (w * ratio);
                intrinsicHeight = w;
            } else {
                intrinsicWidth = intrinsicHeight = w;
            }
        } else if (intrinsicWidth >= w || intrinsicHeight >= h) {
            intrinsicWidth = intrinsicHeight = w;
        }
        int x = (w - intrinsicWidth) / 2;
        int y = (h - intrinsicHeight) / 2;
        // The drawable's bounds are saved and put back after drawing so the caller's drawable
        // keeps its layout.
        Rect oldBounds = new Rect();
        oldBounds.set(icon.getBounds());
        icon.setBounds(x, y, x + intrinsicWidth, y + intrinsicHeight);
        icon.draw(canvas);
        icon.setBounds(oldBounds);
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Callbacks around application creation: loadApplication calls onPackageLoaded on
     * PluginManagerImpl.beforeApplicationMade with the LoadedApk and native library dir just
     * before makeApplication, and onApplicationLoaded with the result right after, before any
     * fallback, so the application there may be null.
     */
    public interface PluginListener {
        // 包加载时触发
        public void onPackageLoaded(Object packageInfo, String nativeLibraryDir);

        // 应用加载时触发
        public void onApplicationLoaded(Object packageInfo, Application application);
    }

    /**
     * Posted on the main handler by handleNewIntent; hands one intent to the platform's
     * performNewIntents for the activity identified by binder. Reflection errors are printed and
     * swallowed, so the intent is then not delivered.
     */
    private static class NewIntentTask implements Runnable {
        private IBinder binder;
        private Intent intent;
        private Object target;

        public NewIntentTask(IBinder binder, Intent intent, Object target) {
            this.binder = binder;
            this.intent = intent;
            this.target = target;
        }

        @Override
        public void run() {
            // Expects a record with an attached activity for the token. Extras are merged with the
            // activity's class loader so parcelables defined by the guest app's classes can be
            // read.
            ActivityRecord record = getInstance().activityRecords.get(binder);
            SandboxIntents.mergePendingIntentExtras(intent, record.activity.getClassLoader());
            List<Intent> intents = new ArrayList<>();
            intents.add(intent);
            try {
                Class<?> clazz = Class.forName("android.app.ActivityThread");
                // From API 25 performNewIntents takes a third boolean, passed here as true;
                // earlier releases take only the token and the list.
                if (Build.VERSION.SDK_INT >= 25) {
                    Method method = clazz.getDeclaredMethod("performNewIntents", IBinder.class,
                            List.class, boolean.class);
                    method.invoke(clazz, binder, intents, true);
                } else {
                    Method method = clazz.getDeclaredMethod("performNewIntents", IBinder.class,
                            List.class);
                    method.invoke(clazz, binder, intents);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Per-token bookkeeping: handleLaunchActivity creates it before the activity object exists,
     * passing the resolved intent's callerPackage and callerActivity as userId and pluginKey, and
     * LifecycleCallback.preCreate calls attach once the activity is built. postDestroy removes it.
     */
    public static class ActivityRecord {
        public ActivityRecord(String userId, String pluginKey) {
            super();

            this.userId = userId;
            this.pluginKey = pluginKey;
        }

        public Activity activity;
        public ActivityInfo info;
        public int launchFlags = 0;
        public long startTime = 0;
        public String userId;
        public String pluginKey;
        boolean finishing = false;

        public void attach(Activity activity, ActivityInfo info) {
            this.activity = activity;
            this.info = info;
        }
    }

    /**
     * Forwards every IBinder call to the wrapped binder; getContentProvider uses it only on API 15
     * and below. It remembers just one death recipient, so linking a second one replaces the
     * first.
     */
    private static class BinderWrapper implements IBinder {
        private IBinder delegate;
        private DeathRecipient recipient;

        public BinderWrapper(IBinder delegate) {
            super();

            this.delegate = delegate;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return delegate.queryLocalInterface(descriptor);
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            this.recipient = recipient;
            delegate.linkToDeath(recipient, flags);
        }

        /**
         * Unlinks only when the recipient passed in is the one most recently linked; any other
         * recipient returns false without reaching the wrapped binder.
         */
        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            boolean result = false;
            if (this.recipient == recipient) {
                this.recipient = null;
                result = delegate.unlinkToDeath(recipient, flags);
            }
            return result;
        }

        @Override
        public boolean isBinderAlive() {
            return delegate.isBinderAlive();
        }

        @Override
        public String getInterfaceDescriptor() throws RemoteException {
            return delegate.getInterfaceDescriptor();
        }

        @Override
        public boolean pingBinder() {
            return delegate.pingBinder();
        }

        @Override
        public void dump(FileDescriptor fd, String[] args) throws RemoteException {
            delegate.dump(fd, args);
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return delegate.transact(code, data, reply, flags);
        }

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
            delegate.dumpAsync(fd, args);
        }

        @Override
        public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                                 android.os.ShellCallback shellCallback, android.os.ResultReceiver resultReceiver)
                throws RemoteException {
            delegate.shellCommand(in, out, err, args, shellCallback, resultReceiver);
        }
    }

    /**
     * Installed by hookThreadGroup as the sole child of the root thread group, so an uncaught
     * exception in a thread with no handler of its own ends up here. It counts a crash for the
     * init package, reports the stack text as app state 0, finishes that package's task and exits
     * the process with status 0, which also runs ShutdownThread.
     */
    private class CrashThreadGroup extends ThreadGroup {
        public CrashThreadGroup(ThreadGroup parent) {
            super(parent, SandboxConstants.DEFAULT_SANDBOX_TAG);
        }

        private String stackTraceToString(Throwable throwable) {
            StringWriter info = new StringWriter();
            PrintWriter printWriter = new PrintWriter(info);
            throwable.printStackTrace(printWriter);
            return info.toString();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            MyLog.e("<LocalActivityService> uncaughtException thread id=%d sysTid=%d >>> %s <<<",
                    t.getId(), android.os.Process.myTid(), t.getName());
            PluginHelper.increaseCrashRecord(AltClientProcess.getVuid(),
                    AltClientProcess.getInitPackage());
            e.printStackTrace();
            String stack = stackTraceToString(e);
            setAppState(AltClientProcess.getInitPackage(), stack, 0);
            finishTasksForPackage(AltClientProcess.getInitPackage());
            crashed = true;
            System.exit(0);
        }
    }

    /**
     * Posted on the main handler by handleActivityFinish. Does nothing when no record or no
     * attached activity exists for the token; otherwise it picks the finishActivity variant whose
     * trailing argument matches the platform: an int on API 24+, a boolean on 21 to 23, none
     * before.
     */
    private class FinishActivityTask implements Runnable {
        private IBinder token;

        public FinishActivityTask(IBinder token) {
            this.token = token;
        }

        @Override
        public void run() {
            ActivityRecord record = getActivityRecord(token);
            if (record != null && record.activity != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    finishActivityNougat(token, record);
                } else if (Build.VERSION.SDK_INT >= 21) {
                    finishActivityLollipop(token, record);
                } else {
                    finishActivityIcs(token, record);
                }
            }
        }
    }

    /**
     * Lets a background thread have an Application built on the main thread and wait for it.
     * loadApplication opens ready once providers are installed, before onCreate; run opens it
     * again so a waiter is released even when loadApplication returns early. Opening twice has no
     * further effect.
     */
    private class ApplicationLoader implements Runnable {
        private ConditionVariable ready;
        private String packageName;

        public ApplicationLoader(String packageName) {
            this.packageName = packageName;
            ready = new ConditionVariable(false);
        }

        /**
         * Blocks until ready is opened; if the posted loader never runs, the caller stays blocked.
         */
        public void await() {
            ready.block();
        }

        @Override
        public void run() {
            loadApplication(packageName, ready);
            ready.open();
        }
    }

    /**
     * Set as mCallback of the ActivityThread's main handler by installHandlerCallback, so it sees
     * each main-thread message before the handler does; returning true swallows the message.
     */
    private class HandlerCallback implements Handler.Callback {
        private boolean handling = false;

        private Handler.Callback delegate;

        public void setDelegate(Handler.Callback delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A nested call while one is in progress returns false at once, letting the handler
            // process that message without the launch rewrite or the saved delegate.
            if (handling) {
                return false;
            }
            handling = true;
            try {
                // Up to Android 8 the launch message's obj is the ActivityClientRecord itself.
                if (msg.what == launchActivityCode && msg.obj != null) {
                    if (handleLaunchActivity(msg, msg.obj)) {
                        return true;
                    }
                }
                // From Android 9 each callback item of the transaction is checked; the first
                // LaunchActivityItem that handleLaunchActivity consumes ends the dispatch.
                if (msg.what == executeTransactionCode && msg.obj != null) {
                    List<?> items = ClientTransaction.getCallbacks.invoke(msg.obj);
                    if (items != null) {
                        for (Object item : items) {
                            if (LaunchActivityItem.Class.isInstance(item) && handleLaunchActivity(msg, item)) {
                                return true;
                            }
                        }
                    }
                }
                // The callback that was installed before this one, saved by
                // installHandlerCallback, still gets every message not consumed here.
                if (delegate != null) {
                    return delegate.handleMessage(msg);
                }
            } finally {
                // Reset in finally so an exception during handling does not leave the guard set
                // and disable the hook for all later messages.
                handling = false;
            }
            return false;
        }
    }

    /**
     * Listener registered with InstrumentationDelegate by the constructor. Most hooks are empty;
     * the others keep activityRecords, the layout listeners, the analytics traces and the service
     * bindings in step with each activity's lifecycle.
     */
    private class LifecycleCallback implements InstrumentationDelegate.LifecycleListener {
        /**
         * Key pairing the listener added in postResume with its removal in postPause, e.g. class
         * "a.b.Main" with hash code 12345 gives "a.b.Main12345".
         */
        private String getActivityKey(Activity activity) {
            return activity.getClass().getName() + String.valueOf((activity.hashCode()));
        }

        @Override
        public Activity createActivity(String className, Intent intent) {
            // Returns null for every class name and intent.
            return null;
        }

        @Override
        public void postApplicationCreate(Application application) {

        }

        @Override
        public void postCreate(Activity activity, Bundle bundle) {
        }

        @Override
        public void postDestroy(Activity activity) {
            // The token is read from the activity by reflection; a destroyed activity's record is
            // dropped and the service is told through unlinkBinder.
            IBinder token = com.melvabex.sandbox.r.android.app.Activity.mToken.get(activity);
            if (token != null) {
                activityRecords.remove(token);
                unlinkBinder(token);
            }
        }

        @Override
        public void preDestroy(Activity activity) {
        }

        @Override
        public void postNewIntent(Activity activity, Intent intent) {
        }

        @Override
        public void postPause(Activity activity) { // 可能会有异常，异常则忽略掉
            try {
                // remove returns null when postResume failed or never ran for this activity, and
                // nothing is detached then.
                ViewTreeObserver.OnGlobalLayoutListener listener = layoutListeners
                        .remove(getActivityKey(activity));
                if (listener != null) {
                    View view = activity.getWindow().getDecorView();
                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // the deprecated name used below.
                    if (Build.VERSION.SDK_INT >= 16) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                    }
                }
            } catch (Throwable t) {
                MyLog.e("error OnActivityAfterPause ignore");
            }
        }

        @Override
        public void postResume(final Activity activity) { // 可能会有异常，异常则忽略掉
            try {
                final View decorView = activity.getWindow().getDecorView();
                final ComponentName component = activity.getComponentName();
                // On every global layout this listener copies the decor view's on-screen rectangle
                // into its own Rect.
                ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    private Rect rect = new Rect();

                    @Override
                    public void onGlobalLayout() {
                        computeGlobalRect(decorView, rect);
                    }
                };
                decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                layoutListeners.put(getActivityKey(activity), listener);
            } catch (Throwable t) {
                MyLog.e("error OnActivityAfterResume ignore");
            }
        }

        @Override
        public void postStart(Activity activity) {
        }

        @Override
        public void postStop(Activity activity) {
        }

        @Override
        public void preApplicationCreate(Application application) {
        }

        @Override
        public void preCreate(Activity activity, Bundle bundle) {
            // Runs before the activity's onCreate.
            Context context = activity.getBaseContext();
            // getImpl unwraps the base context to its ContextImpl so updateContextPackageName can
            // rewrite the package name fields that system calls read.
            Context appContext = ContextImpl.getImpl.invoke(context);
            updateContextPackageName(appContext, activity.getPackageName());
            ActivityInfo info = com.melvabex.sandbox.r.android.app.Activity.mActivityInfo.get(activity);
            // The theme from the activity's ActivityInfo, which handleLaunchActivity replaced with
            // the guest's, is applied before onCreate inflates any views.
            if (info != null && info.theme != 0) {
                activity.setTheme(info.theme);
            }
            // When the activity's window style sets windowShowWallpaper, the window background
            // becomes the current wallpaper drawable; the attribute array is recycled either way.
            TypedArray styledAttributes = activity
                    .obtainStyledAttributes(R_ALT.styleable.Window.get());
            if (styledAttributes != null) {
                boolean windowShowWallpaper = styledAttributes
                        .getBoolean(
                                R_ALT.styleable.Window_windowShowWallpaper
                                        .get(), false);
                if (windowShowWallpaper) {
                    activity.getWindow().setBackgroundDrawable(
                            WallpaperManager.getInstance(activity).getDrawable());
                }
                styledAttributes.recycle();
            }
            // Only the first activity created in this process reports its component, through
            // stopService, which calls service.reportComponent.
            if (!componentReported) {
                componentReported = true;
                stopService(activity.getComponentName());
            }
            // Links the activity to the record handleLaunchActivity made for its token; activities
            // launched without a sandbox intent have no record and are skipped.
            IBinder token = com.melvabex.sandbox.r.android.app.Activity.mToken.get(activity);
            ActivityRecord record = activityRecords.get(token);
            if (record != null) {
                record.attach(activity, info);
            }
            // On API 21+, a task-root activity gets a TaskDescription with the guest app's icon
            // and no label. The cast expects loadIcon to return a BitmapDrawable.
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = activity.getIntent();
                ApplicationInfo appInfo = appContext.getApplicationInfo();
                if (intent != null && activity.isTaskRoot()) {
                    BitmapDrawable iconDrawable = (BitmapDrawable) appInfo.loadIcon(activity
                            .getPackageManager());
                    Bitmap icon = iconDrawable.getBitmap();
                    ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                            null, icon);
                    activity.setTaskDescription(taskDescription);
                }
            }
        }

        /**
         * Pause ends the analytics trace and asks the service to unbind for the component;
         * preResume below does the opposite pair on resume.
         */
        @Override
        public void prePause(Activity activity) {
            ComponentName component = activity.getComponentName();
            AnalyticsTracker.endGameTrace(component.getPackageName(), component.flattenToString());
            unbindServiceForPackage(component);
        }

        @Override
        public void preResume(Activity activity) {
            ComponentName component = activity.getComponentName();
            AnalyticsTracker.startGameTrace(component.getPackageName(), component.flattenToString());
            bindServiceForPackage(component);
        }

        @Override
        public void preNewIntent(Activity activity, Intent intent) {

        }
    }

    /**
     * Registered as a JVM shutdown hook. The exiting thread calls start, so when the client is not
     * in an orderly stop it logs the process name and a stack trace showing which caller reached
     * System.exit.
     */
    private static class ShutdownThread extends Thread {
        @Override
        public synchronized void start() {
            if (!AltClientProcess.isStopping()) {
                MyLog.e("System.exit invoked %s",
                        AltClientProcess.getInstance() != null ? AltClientProcess.getProcessName()
                                : "sandbox empty");
                new Exception().printStackTrace();
            }
            super.start();
        }
    }

    /**
     * Filled lazily by getSharedUserId and then reused.
     */
    private String sharedUserId;

    /**
     * The ActivityThread's main handler, captured in init; null until init has run.
     */
    private static Handler sMainHandler;

    private Context hostContext;
    private ActivityManager activityManager;
    private AltActivityManager2 service;
    /**
     * Monitor guarding receiverProxies in registerReceiverProxy and unregisterReceiver.
     */
    private Object lock;
    private InstrumentationDelegate instrumentation;
    /**
     * Handler on the main looper, used to run receiver delivery and ApplicationLoader on the main
     * thread.
     */
    private Handler handler;
    private Object activityThread;
    /**
     * Applications by package name, guarded by its own monitor. An entry is added as soon as
     * makeApplication succeeds, before providers are installed and before onCreate runs.
     */
    private Map<String, Application> applications;
    /**
     * One CompatibilityInfo per package, built from the host configuration the first time the
     * package loads and reused afterwards.
     */
    private Map<String, Parcelable> compatInfos;
    /**
     * Receiver proxies keyed by the IIntentReceiver interface they replace, guarded by lock.
     */
    private HashMap<IInterface, ReceiverProxy> receiverProxies;
    /**
     * PendingResults of manifest receivers keyed by the PendingResultInfo token, held while
     * onReceive runs and, after goAsync, until finishPendingReceiver.
     */
    private Map<IBinder, BroadcastReceiver.PendingResult> pendingResults;
    /**
     * ActivityRecords keyed by activity token; getActivityRecord and handleLaunchActivity
     * synchronize on this map.
     */
    private Map<IBinder, ActivityRecord> activityRecords;
    /**
     * Weak keys let the map drop an entry once its binder is no longer referenced elsewhere.
     */
    private WeakHashMap<IBinder, String> pendingCreators = new WeakHashMap<IBinder, String>();
    /**
     * Set by the first preCreate so the first-activity report is sent only once.
     */
    private boolean componentReported;
    /**
     * Layout listeners keyed by getActivityKey, added on resume and removed on pause.
     */
    private Map<String, ViewTreeObserver.OnGlobalLayoutListener> layoutListeners;
    private LifecycleCallback activityCallbacks = new LifecycleCallback();
    /**
     * False until the first Application is made; loadApplication does its process-wide setup only
     * while this is false.
     */
    private boolean initialized;

    private static ContextHolder sInstance;

    /**
     * One instance, so installHandlerCallback can tell by identity whether it is already
     * installed.
     */
    private HandlerCallback callbackHook = new HandlerCallback();

    /**
     * installHandlerCallback must come after activityThread is set, since it reads the main
     * handler from it.
     */
    private ContextHolder(Context hostContext, AltActivityManager2 service, Object activityThread) {
        this.service = service;
        this.lock = new Object();
        this.hostContext = hostContext;
        activityManager = (ActivityManager) this.hostContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        applications = new HashMap<String, Application>();
        compatInfos = new HashMap<String, Parcelable>();
        receiverProxies = new HashMap<IInterface, ReceiverProxy>();
        this.activityThread = activityThread;
        this.instrumentation = InstrumentationDelegate.getInstance();
        this.handler = new Handler(Looper.getMainLooper());
        initialized = false;
        pendingResults = new HashMap<IBinder, BroadcastReceiver.PendingResult>();
        activityRecords = new HashMap<IBinder, ActivityRecord>();
        componentReported = false;
        layoutListeners = new ArrayMap<String, ViewTreeObserver.OnGlobalLayoutListener>();
        this.instrumentation.addListener(activityCallbacks);
        installHandlerCallback();
    }

    /**
     * Null until init has run.
     */
    public static ContextHolder getInstance() {
        return sInstance;
    }

    /**
     * Only the first call does anything. hookInstrumentation runs before the constructor because
     * the constructor registers its listener on InstrumentationDelegate.getInstance(). Afterwards
     * the bound application's process name is replaced with the sandbox process name.
     */
    public static void init(Context hostContext, AltActivityManager2 service) {
        if (sInstance == null) {
            addShutdownHook2();
            NativeUtils.nativeRunCrashHandler();
            // Uses the activity thread known to AltClientProcess, or the process's current
            // ActivityThread when that is null.
            Object activityThread = AltClientProcess.getActivityThread();
            if (activityThread == null) {
                activityThread = ActivityThread.currentActivityThread.invoke();
            }
            hookInstrumentation(activityThread);
            sInstance = new ContextHolder(hostContext, service, activityThread);
            sInstance.hookThreadGroup();
            sMainHandler = ActivityThread.getHandler.invoke(activityThread);
            Object data = ActivityThread.mBoundApplication.get(activityThread);
            ActivityThread.AppBindData.processName.set(data, AltClientProcess.getProcessName());
        }
    }

    /**
     * The base and op package names are set to the hosted package whatever packageName is; only
     * the content resolver, on API 18+, takes packageName. The op package field lives in different
     * reflection holders from API 24 and from 19 to 23, and is not set before 19.
     */
    private void updateContextPackageName(Context context, String packageName) {
        MyLog.e("<LocalActivityService> updateContextPackageName %s -> %s", context, packageName);
        ContextImpl.mBasePackageName.set(context, AltClientProcess.getHostedPackage());
        if (Build.VERSION.SDK_INT > 23) {
            ContextImplNougat.mOpPackageName.set(context, AltClientProcess.getHostedPackage());
        } else if (Build.VERSION.SDK_INT >= 19) {
            ContextImplKitkat.mOpPackageName.set(context, AltClientProcess.getHostedPackage());
        }
        if (Build.VERSION.SDK_INT >= 18) {
            ContentResolver resolver = context.getContentResolver();
            ContentResolverJBMR2.mPackageName.set(resolver, packageName);
        }
    }

    /**
     * Used below API 16: wraps each cached provider through HookManager.wrapProvider. It skips
     * authorities starting with the sandbox name, records without a provider, and providers that
     * already are a wrapper created earlier in this pass.
     */
    private void replaceProviders(Context context, Map<?, ?> providers) {
        Set<Object> processed = new HashSet<Object>();
        for (Object value : providers.values()) {
            String authority = ActivityThread.ProviderClientRecord.mName.get(value);
            IInterface provider = ActivityThread.ProviderClientRecord.mProvider.get(value);
            if (authority.startsWith(SandboxConstants.DEFAULT_SANDBOX_NAME) || provider == null
                    || processed.contains(provider)) {
                continue;
            }
            IInterface newProvider = HookManager.wrapProvider(context, authority, provider);
            ActivityThread.ProviderClientRecord.mProvider.set(value, newProvider);
            processed.add(newProvider);
            // After the settings provider is wrapped, the provider held by the Settings name-value
            // caches is cleared so they fetch it again from the provider map.
            if ("settings".equals(authority)) {
                clearSettingsCache();
            }
        }
    }

    /**
     * On API 21+, an app targeting below 21 has its target SDK passed to Message's recycle check
     * setting.
     */
    private void checkRecycleFix(ApplicationInfo appInfo) {
        if (Build.VERSION.SDK_INT >= 21 && appInfo != null && appInfo.targetSdkVersion < 21) {
            MessageL.updateCheckRecycle.invoke(appInfo.targetSdkVersion);
        }
    }

    /**
     * Climbs mParent to the top-level activity, stops if it is already finished, reads the result
     * under the activity's monitor (the one Activity.setResult locks) and asks the activity
     * manager to finish the token, then marks the activity finished locally.
     */
    private void finishActivityIcs(IBinder token, ActivityRecord record) {
        Activity activity = record.activity;
        while (true) {
            Activity parent = com.melvabex.sandbox.r.android.app.Activity.mParent.get(activity);
            if (parent == null) {
                break;
            }
            activity = parent;
        }
        if (activity == null || com.melvabex.sandbox.r.android.app.Activity.mFinished.get(activity)) {
            return;
        }
        int resultCode;
        Intent resultData;
        synchronized (activity) {
            resultCode = com.melvabex.sandbox.r.android.app.Activity.mResultCode.get(activity);
            resultData = com.melvabex.sandbox.r.android.app.Activity.mResultData.get(activity);
        }
        IInterface am = ActivityManagerNative.getDefault.invoke();
        IActivityManagerICS.finishActivity.invoke(am, token, resultCode, resultData);
        com.melvabex.sandbox.r.android.app.Activity.mFinished.set(activity, true);
    }

    /**
     * Fills rect with the view's screen position and size; a view at (10,20) that is 100x50 gives
     * (10,20,110,70).
     */
    public static void computeGlobalRect(View view, Rect rect) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1]
                + view.getHeight());
    }

    /**
     * Installs the delegate over the thread's current Instrumentation unless the thread already
     * holds the delegate. loadApplication calls it again after each onCreate, which puts the
     * delegate back if the app swapped it.
     */
    private static void hookInstrumentation(Object activityThread) {
        Instrumentation base = ActivityThread.mInstrumentation.get(activityThread);
        if (InstrumentationDelegate.getInstance() == null || base != InstrumentationDelegate.getInstance()) {
            InstrumentationDelegate.install(base);
            ActivityThread.mInstrumentation.set(activityThread, InstrumentationDelegate.getInstance());
        }
    }

    /**
     * Called with root's child array and the crash group as parent: builds a copy of the array,
     * same length, without the crash group, makes it the crash group's children and points each of
     * the first ngroups entries back at the crash group. Example: root has [main, system, crash,
     * null] with ngroups 3, so remove=1, the crash group gets [main, system, null, null] with
     * ngroups 2, and main and system are re-parented.
     */
    private void removeGroup(ThreadGroup[] groups, ThreadGroup parent, int ngroups) {
        ThreadGroup[] newGroups = new ThreadGroup[groups.length];
        int remove = 0;
        int dst = 0;
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != parent) {
                newGroups[dst] = groups[i];
                dst++;
            } else {
                remove++;
            }
        }
        if (remove <= ngroups) {
            ngroups -= remove;
        }
        ThreadGroupN.groups.set(parent, newGroups);
        ThreadGroupN.ngroups.set(parent, ngroups);
        for (int i = 0; i < ngroups; i++) {
            if (newGroups[i] != null) {
                ThreadGroupN.parent.set(newGroups[i], parent);
            }
        }
    }

    /**
     * Returns true only when the launch message was requeued to wait for the guest's Application;
     * false lets the platform go on, after the intent and ActivityInfo in obj have been replaced
     * with the guest's.
     */
    @SuppressWarnings("ConfusingArgumentToVarargsMethod")
    private boolean handleLaunchActivity(Message message, Object obj) {
        // LaunchActivityItem.Class is null where the platform lacks it, so the
        // ActivityClientRecord fields are used.
        boolean launchItem = LaunchActivityItem.Class != null && LaunchActivityItem.Class.isInstance(obj);
        RefObject<Intent> intentField = launchItem ? LaunchActivityItem.mIntent : ActivityThread.ActivityClientRecord.intent;
        RefObject<ActivityInfo> infoField = launchItem ? LaunchActivityItem.mInfo : ActivityThread.ActivityClientRecord.activityInfo;
        Intent launchIntent = intentField.get(obj);
        if (launchIntent == null) {
            return false;
        }
        // Intents not wrapped by the sandbox decode to null and the launch is left untouched.
        SandboxIntents.ResolvedIntent resolvedIntent = SandboxIntents
                .decodeActivityIntent(launchIntent);
        if (resolvedIntent == null) {
            return false;
        }
        // Only launches aimed at this sandbox process name and virtual uid are rewritten.
        if (!TextUtils.equals(resolvedIntent.info.processName, AltClientProcess.getProcessName())
                || resolvedIntent.uid != AltClientProcess.getVuid()) {
            return false;
        }
        ActivityInfo activityInfo = (ActivityInfo) resolvedIntent.info;
        // The token comes from the ActivityClientRecord before Android 9; from 9, from the item
        // when it has a token field, otherwise from the enclosing transaction.
        IBinder token = !launchItem ? ActivityThread.ActivityClientRecord.token.get(obj)
                : LaunchActivityItem.mActivityToken != null ? LaunchActivityItem.mActivityToken.get(obj)
                : ClientTransaction.mActivityToken.get(message.obj);
        if (token != null) {
            // The first launch of a token creates its record and reports it through
            // startActivityFull, a remote call made while holding the map's monitor; a relaunch
            // with the same token skips both.
            synchronized (activityRecords) {
                if (!activityRecords.containsKey(token)) {
                    ActivityRecord record = new ActivityRecord(resolvedIntent.callerPackage,
                            resolvedIntent.callerActivity);
                    activityRecords.put(token, record);
                    startActivityFull(token, new ComponentName(activityInfo.packageName,
                            activityInfo.name), activityInfo.flags, activityInfo.launchMode,
                            AltActivityStarter.getTaskAffinity(activityInfo), resolvedIntent.affinity,
                            getTaskId(token), resolvedIntent.taskRoot, resolvedIntent.clearTarget,
                            activityInfo.getThemeResource());
                }
            }
        }
        Application application = null;
        // When the package has no Application yet, a copy of the message goes to the front of the
        // main queue and the app is loaded now on this thread. Returning true drops the current
        // message, so the copy runs after loading and finds the Application.
        synchronized (applications) {
            application = applications.get(activityInfo.packageName);
            if (application == null) {
                ActivityThread.mH.get(activityThread).sendMessageAtFrontOfQueue(Message
                        .obtain(message));
                getApplication(activityInfo.packageName);
                return true;
            }
        }
        // Checks the activity class with the app's loader; a missing class in mock mode makes the
        // activity name the mock stub, while any other miss leaves the name as it is.
        ClassLoader loader = application.getClassLoader() != null ? application.getClassLoader()
                : application.getClass().getClassLoader();
        try {
            loader.loadClass(activityInfo.targetActivity != null ? activityInfo.targetActivity
                    : activityInfo.name);
        } catch (ClassNotFoundException lastException) {
            AltPackage altPackage = PackageInfoResolver.getInstance().getAltPackage(
                    activityInfo.packageName);
            if (altPackage != null && altPackage.mockmode) {
                activityInfo.name = "com.mock.MockActivity"; // 替换为Mock类型
            }
        }
        // The unwrapped guest intent, with pending-intent extras merged using the app's class
        // loader, and the guest ActivityInfo are written back so the platform creates the guest
        // activity.
        intentField.set(obj,
                SandboxIntents.mergePendingIntentExtras(resolvedIntent.intent,
                        application.getClassLoader()));
        infoField.set(obj, activityInfo);
        // Any orientation the guest declared other than unspecified is sent to the activity
        // manager for this token.
        int activityOrientation = ((ActivityInfo) resolvedIntent.info).screenOrientation;
        if (activityOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (token != null) {
                IInterface am = ActivityManagerNative.getDefault.invoke();
                IActivityManager.setRequestedOrientation.invoke(am, token, activityOrientation);
            }
        }
        return false;
    }

    /**
     * Draws an icon onto a square of 70dp with 5dp padding. The int from getProcessId is used as a
     * drawable resource id for a background; 0 means no background and no padding. At density 2:
     * padding (int)(10+0.5)=10, side (int)(140+0.5)=140, icon bounds 10..130.
     */
    private Bitmap createShortcutIcon(Drawable icon, Context context) {
        int resId = getProcessId();
        float density = context.getResources().getDisplayMetrics().density;
        int drawablePadding = (int) ((5 * density) + 0.5F);
        int iconWidth = (int) ((70 * density) + 0.5F);
        int iconHeight = iconWidth;
        Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect src;
        Rect dst;
        if (resId != 0) {
            Bitmap background = BitmapFactory.decodeResource(context.getResources(), resId);
            background = Bitmap.createScaledBitmap(background, iconWidth, iconHeight, false);
            src = new Rect(0, 0, iconWidth, iconHeight);
            dst = new Rect(0, 0, iconWidth, iconHeight);
            canvas.drawBitmap(background, src, dst, null);
        } else {
            drawablePadding = 0;
        }
        icon.setBounds(drawablePadding, drawablePadding, iconWidth - drawablePadding, iconHeight
                - drawablePadding);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Null before init.
     */
    public static Handler getHandler() {
        return sMainHandler;
    }

    /**
     * API 16+ variant: reads each record's ProviderInfo from its holder and skips records missing
     * a provider or info, the hosted package's providers, wrappers made earlier in this pass and
     * packages the resolver has cached. Others are wrapped, and the record and its holder both get
     * the same wrapper.
     */
    private void replaceProvidersJB(Context context, Map<?, ?> providers) {
        Set<Object> processed = new HashSet<Object>();
        for (Object value : providers.values()) {
            IInterface provider = ActivityThread.ProviderClientRecordJB.mProvider.get(value);
            Object holder = ActivityThread.ProviderClientRecordJB.mHolder.get(value);
            ProviderInfo info = IActivityManager.ContentProviderHolder.info.get(holder);

            if (provider == null || info == null) {
                continue;
            }

            if (info.packageName.equals(AltClientProcess.getHostedPackage())
                || processed.contains(provider)
                || PackageInfoResolver.getInstance().isPackageCached(info.packageName)) {
                continue;
            }

            IInterface newProvider = HookManager.wrapProvider(context, info.authority, provider);
            ActivityThread.ProviderClientRecordJB.mProvider.set(value, newProvider);
            IActivityManager.ContentProviderHolder.provider.set(holder, newProvider);
            processed.add(newProvider);
            if ("settings".equals(info.authority)) {
                clearSettingsCache();
            }
        }
    }

    /**
     * Same as finishActivityIcs with the trailing boolean used on API 21 to 23, passed as false.
     */
    private void finishActivityLollipop(IBinder token, ActivityRecord record) {
        Activity activity = record.activity;
        while (true) {
            Activity parent = com.melvabex.sandbox.r.android.app.Activity.mParent.get(activity);
            if (parent == null) {
                break;
            }
            activity = parent;
        }
        if (activity == null || com.melvabex.sandbox.r.android.app.Activity.mFinished.get(activity)) {
            return;
        }
        int resultCode;
        Intent resultData;
        synchronized (activity) {
            resultCode = com.melvabex.sandbox.r.android.app.Activity.mResultCode.get(activity);
            resultData = com.melvabex.sandbox.r.android.app.Activity.mResultData.get(activity);
        }
        IInterface am = ActivityManagerNative.getDefault.invoke();
        IActivityManagerL.finishActivity.invoke(am, token, resultCode, resultData, false);
        com.melvabex.sandbox.r.android.app.Activity.mFinished.set(activity, true);
    }

    /**
     * Same as finishActivityIcs with the trailing int used from API 24, passed as 0.
     */
    private void finishActivityNougat(IBinder token, ActivityRecord record) {
        Activity activity = record.activity;
        while (true) {
            Activity parent = com.melvabex.sandbox.r.android.app.Activity.mParent.get(activity);
            if (parent == null) {
                break;
            }
            activity = parent;
        }
        if (activity == null || com.melvabex.sandbox.r.android.app.Activity.mFinished.get(activity)) {
            return;
        }
        int resultCode;
        Intent resultData;
        synchronized (activity) {
            resultCode = com.melvabex.sandbox.r.android.app.Activity.mResultCode.get(activity);
            resultData = com.melvabex.sandbox.r.android.app.Activity.mResultData.get(activity);
        }
        IInterface am = ActivityManagerNative.getDefault.invoke();
        IActivityManagerNougat.finishActivity.invoke(am, token, resultCode, resultData, 0);
        com.melvabex.sandbox.r.android.app.Activity.mFinished.set(activity, true);
    }

    /**
     * Builds a context for the package with its code loaded into this process and security checks
     * ignored; returns null when the package is not installed on the device.
     */
    private Context createPluginContext(String packageName) {
        Context pluginContext = null;
        try {
            pluginContext = hostContext.getApplicationContext().createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return pluginContext;
    }

    /**
     * Returns the cached Application or builds it. Creation runs under the applications monitor,
     * so a concurrent caller waits and then gets the cached one. Provider installation and
     * onCreate run after the lock is released, so another caller can already get the Application
     * before its onCreate has finished. Returns null when no package context or LoadedApk exists,
     * or when both makeApplication attempts return null.
     */
    private Application loadApplication(String packageName, ConditionVariable ready) {
        Application application;
        List<ProviderInfo> providerInfos;
        synchronized (applications) {
            application = applications.get(packageName);
            if (application != null) {
                return application;
            }
            Context pluginContext = createPluginContext(packageName);
            if (pluginContext == null) {
                MyLog.e("<getApplication> no pluginContext return null");
                return null;
            }
            // pkg is dereferenced below without a null check, so the resolver must know the
            // package.
            AltPackage pkg = PackageInfoResolver.getInstance().getAltPackage(packageName);
            checkRecycleFix(pluginContext.getApplicationInfo());
            Object packageInfo = ContextImpl.mPackageInfo.get(pluginContext);
            if (packageInfo == null) {
                MyLog.e("<getApplication> no LoadedApk return null");
                return null;
            }

            // The plugin path needs both the package's plugin flag and the hardened mode for the
            // init package.
            boolean isPlugin = pkg.isPlugin && PluginHelper.getHardenMode(AltClientProcess.getVuid(),
                    AltClientProcess.getInitPackage());

            MyLog.e("<getApplication> ****** start new application (%s)******", packageName);
            // Dex overrides go to native code before makeApplication loads any guest code.
            NativeUtils.startDexOverride(PackageInfoResolver.getInstance().getDexOverrides(
                    packageName));

            ApplicationInfo appInfo = LoadedApk.mApplicationInfo.get(packageInfo);
            String nativeLibDir = appInfo.nativeLibraryDir;

            // appInfo is the LoadedApk's own object, so changes made here and below are what the
            // platform uses when it makes the application.
            PackageInfoResolver.prepareAppInfo(AltClientProcess.getVuid(), appInfo, pkg);
            // Saved so the real class name can be restored after a mock-mode build.
            String className = appInfo.className;
            // Mock mode builds the mock application class in place of the guest's.
            if (pkg.mockmode) {
                appInfo.className = "com.mock.MockApplication";
            } else if (isPlugin) {
                String realApk = PackageInfoResolver.getPrivateApkPath(appInfo.packageName);

                String stubApk = hostContext.getPackageResourcePath();
                stubApk = stubApk.replace(hostContext.getPackageName(), packageName);
                // Plugin mode points the LoadedApk and appInfo at a path of the form
                // /data/app/<package>-1/base.apk (or /data/app/<package>-1.apk before API 21); the
                // native IO redirect then serves reads of that path from the private APK.
                if (Build.VERSION.SDK_INT >= 21) {
                    stubApk = String.format("/data/app/%s-1/base.apk", appInfo.packageName);
                } else {
                    stubApk = String.format("/data/app/%s-1.apk", appInfo.packageName);
                }
                appInfo.publicSourceDir = stubApk;
                appInfo.sourceDir = stubApk;
                LoadedApk.mAppDir.set(packageInfo, stubApk);
                LoadedApk.mResDir.set(packageInfo, stubApk);
                NativeUtils.nativeIORedirect(stubApk, realApk);

                MyLog.w("<getApplication> redirect:%s --> %s(%d)", stubApk, realApk, new File(
                        realApk).length());
            }

            // The VM's target SDK is set to the guest's so runtime checks follow its target.
            setTargetSdk(appInfo.targetSdkVersion);
            String userDir = PackageInfoResolver.getUserAppDir(AltClientProcess.getVuid(),
                    packageName);
            String externalDir = PackageInfoResolver.getExternalAppDir(AltClientProcess.getVuid(),
                    packageName);

            // mkdirs leaves existing directories as they are, so repeated loads are harmless.
            new File(userDir).mkdirs();
            new File(externalDir).mkdirs();

            for (String item : appDirNames) {
                new File(userDir, item).mkdirs();
            }
            for (String item : pluginDirNames) {
                new File(externalDir, item).mkdirs();
            }

            // From API 24 the per-user device-protected data directory is created as well.
            if (Build.VERSION.SDK_INT >= 24) {
                String deDir = PackageInfoResolver.getUserDeDir(AltClientProcess.getVuid(),
                        packageName);
                new File(deDir).mkdirs();
            }

            // Done only for the first package loaded in the process: the bound application data
            // takes this package's info, uid handling and the native sandbox are set up, and
            // tmpdir and renderer caches point at this package's directories.
            if (!initialized) {
                Object appBindData = ActivityThread.mBoundApplication.get(activityThread);
                ActivityThread.AppBindData.appInfo.set(appBindData,
                        pluginContext.getApplicationInfo());
                ActivityThread.AppBindData.info.set(appBindData, packageInfo);

                // The reflected Binder.getCallingUid method goes to native code; forge mode wins,
                // otherwise normalization runs only when pid2 is positive.
                int pid2 = AltClientProcess.getPid2();
                try {
                    @SuppressWarnings("rawtypes")
                    Class[] types = new Class[0];
                    Method getCallingUid = Binder.class.getDeclaredMethod("getCallingUid", types);
                    if (PackageInfoResolver.getCapabilities().isForgeUid()) {
                        NativeUtils.startForgeUid(pid2, getCallingUid);
                    } else if (pid2 > 0) {
                        NativeUtils.startNormalizeUid(pid2, getCallingUid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NativeUtils.setupSandbox(pluginContext, pkg != null && pkg.customLibraries);

                File cache = null;
                // Renderer caches use the code cache dir on API 23+ and the cache dir before;
                // java.io.tmpdir always uses the cache dir.
                if (Build.VERSION.SDK_INT >= 23) {
                    cache = pluginContext.getCodeCacheDir();
                } else {
                    cache = pluginContext.getCacheDir();
                }
                if (pluginContext.getCacheDir() != null) {
                    System.setProperty("java.io.tmpdir", pluginContext.getCacheDir()
                            .getAbsolutePath());
                }
                // The graphics disk cache lives in ThreadedRenderer after API 23 and in
                // HardwareRenderer up to 23.
                if (Build.VERSION.SDK_INT > 23) {
                    ThreadedRenderer.setupDiskCache.invoke(cache);
                } else {
                    HardwareRenderer.setupDiskCache.invoke(cache);
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    RenderScriptCacheDir.setupDiskCache.invoke(cache);
                } else if (Build.VERSION.SDK_INT >= 16) {
                    RenderScript.setupDiskCache.invoke(cache);
                }
            }

            // Both external dirs sit under the sandbox's per-user external app dir.
            File externalFilesDir = new File(PackageInfoResolver.getExternalAppDir(
                    AltClientProcess.getVuid(), packageName), "files");
            File externalCacheDir = new File(PackageInfoResolver.getExternalAppDir(
                    AltClientProcess.getVuid(), packageName), "cache");

            // External dirs are set under the context's own lock, so they replace any the context
            // computed itself, pointing at the sandbox's per-user external dir. Android 10 on
            // keeps neither the lock nor the dirs.
            if (ContextImpl.mSync != null) synchronized (ContextImpl.mSync.get(pluginContext)) {
                if (Build.VERSION.SDK_INT >= 19) {
                    if (ContextImplDirsKitkat.Class != null) {
                        ContextImplDirsKitkat.mExternalFilesDirs.set(pluginContext, new File[]{
                                externalFilesDir });
                        ContextImplDirsKitkat.mExternalCacheDirs.set(pluginContext, new File[]{
                                externalCacheDir });
                    }
                } else {
                    ContextImplICS.mExternalFilesDir.set(pluginContext, externalFilesDir);
                    ContextImplICS.mExternalCacheDir.set(pluginContext, externalCacheDir);
                }
            }

            // Apps targeting 9 or lower get network access allowed in the current thread's
            // StrictMode policy.
            if (appInfo.targetSdkVersion <= 9) {
                allowNetworkOnMain();
            }

            // The CompatibilityInfo is built once from the host's screenLayout and
            // smallestScreenWidthDp, then reused on later loads of the package.
            Parcelable compatInfo = compatInfos.get(packageName);

            if (compatInfo == null) {
                Configuration configuration = hostContext.getResources().getConfiguration();
                compatInfo = CompatibilityInfo.ctor.newInstance(appInfo,
                        configuration.screenLayout, configuration.smallestScreenWidthDp, false);
                compatInfos.put(packageName, compatInfo);
            }
            // API 19 to 23 sets it on both the context's and the LoadedApk's DisplayAdjustments,
            // 24+ only on the LoadedApk, and earlier releases through the LoadedApk's
            // compatibility holder.
            if (Build.VERSION.SDK_INT >= 19) {
                if (Build.VERSION.SDK_INT < 24) {
                    Object displayAdjustments = ContextImplKitkat.mDisplayAdjustments
                            .get(pluginContext);
                    DisplayAdjustments.setCompatibilityInfo.invoke(displayAdjustments, compatInfo);
                }
                Object displayAdjustments = LoadedApkKitkat.mDisplayAdjustments.get(packageInfo);
                DisplayAdjustments.setCompatibilityInfo.invoke(displayAdjustments, compatInfo);
            } else {
                Object compatInfoHolder = LoadedApkICS.mCompatibilityInfo.get(packageInfo);
                CompatibilityInfoHolder.set.invoke(compatInfoHolder, compatInfo);
            }

            PluginManagerImpl.beforeApplicationMade.onPackageLoaded(packageInfo, nativeLibDir);

            // For one hard-coded package, the LoadedApk's class loader becomes a PathClassLoader
            // over a cached classes.jar and lib dir in the package's per-user data, with the
            // loader built by getClassLoader as parent.
            if ("com.newbility.monsterbook.aligames".equals(appInfo.packageName)) {
                AltClientProcess.getHostedPackage();
                ApplicationInfo loadedAppInfo = LoadedApk.mApplicationInfo.get(packageInfo);
                String dexpath = PackageInfoResolver.getAppSubPath(loadedAppInfo.packageName, AltClientProcess.getVuid(), true
                        , ".cache/classes.jar");
                ClassLoader classLoader = new PathClassLoader(dexpath, PackageInfoResolver
                        .getAppSubPath(loadedAppInfo.packageName, AltClientProcess.getVuid(), true, "lib"),
                        LoadedApk.getClassLoader.invoke(packageInfo));
                LoadedApk.mClassLoader.set(packageInfo, classLoader);

                LoadedApk.getClassLoader.invoke(packageInfo);
            }

            // Per the platform's makeApplication, false lets the manifest's application class be
            // used and null instrumentation means onCreate is not called here;
            // callApplicationOnCreate does that below.
            application = LoadedApk.makeApplication.invoke(packageInfo, false, null);

            PluginManagerImpl.beforeApplicationMade.onApplicationLoaded(packageInfo, application);
            // Restores the class name changed for mock mode.
            if (pkg.mockmode) {
                appInfo.className = className; // 恢复类名
            }

            // If makeApplication returned null, a crash is counted and the hosted package's own
            // application is built in its place.
            if (application == null) {
                PluginHelper.increaseCrashRecord(AltClientProcess.getVuid(),
                        AltClientProcess.getInitPackage());
                MyLog.e("<getApplication> makeApplication fail ... use fake application goto ANR");
                pluginContext = createPluginContext(AltClientProcess.getHostedPackage());
                packageInfo = ContextImpl.mPackageInfo.get(pluginContext);
                application = LoadedApk.makeApplication.invoke(packageInfo, false,
                        null);
            }
            if (application == null) {
                return null;
            }

            // The first Application made becomes the thread's initial application, which
            // getInitialApplication, getPendingJobs and clearAppData read.
            if (!initialized) {
                initialized = true;
                ActivityThread.mInitialApplication.set(activityThread, application);
            }
            applications.put(packageName, application);

            // The new Application's base context gets the same package name rewrite as activities
            // and services.
            updateContextPackageName(application.getBaseContext(), packageName);

            providerInfos = null;
        }
        // Providers are queried for this process name and uid; on any failure nothing is installed
        // and loading carries on.
        try {
            PackageManager pm = application.getPackageManager();
            providerInfos = pm.queryContentProviders(AltClientProcess.getProcessName(),
                    application.getApplicationInfo().uid, PackageManager.GET_SHARED_LIBRARY_FILES
                            | PackageManager.GET_URI_PERMISSION_PATTERNS);
        } catch (Throwable t) {
            MyLog.e("query package content providers failed");
        }

        if (providerInfos != null) {
            for (ProviderInfo info : providerInfos) {
                // Only providers from the same package or from a package with a matching signature
                // are installed.
                if (!TextUtils.equals(packageName, info.packageName)
                        && !PackageInfoResolver.getInstance().verifySignature(packageName,
                                info.packageName)) {
                    continue;
                }
                ActivityThread.invokeInstallProvider(activityThread, application, info);
            }
        }
        // The waiter is released before onCreate, so a thread in getProviderBinder goes on once
        // providers exist.
        if (ready != null) {
            ready.open();
        }
        // After onCreate the handler callback and Instrumentation delegate are put back in case
        // the app replaced them.
        instrumentation.callApplicationOnCreate(application);
        installHandlerCallback();
        hookInstrumentation(activityThread);

        return application;
    }

    private void setTargetSdk(int targetVersion) {
        Object runtime = VMRuntime.getRuntime.invoke();
        VMRuntime.setTargetSdkVersion.invoke(runtime, targetVersion);
    }

    /**
     * Asks the activity manager which task holds the token.
     */
    private int getTaskId(IBinder token) {
        IInterface am = ActivityManagerNative.getDefault.invoke();
        return IActivityManager.getTaskForActivity.invoke(am, token, false);
    }

    /**
     * Clears the cached provider in each of the System, Secure and Global name-value caches that
     * exist on this platform.
     */
    private void clearSettingsCache() {
        if (Settings.System.Class != null) {
            Object cache = Settings.System.sNameValueCache.get();
            if (cache != null) {
                Settings.NameValueCache.mContentProvider.set(cache, null);
            }
        }
        if (Settings.Secure.Class != null) {
            Object cache = Settings.Secure.sNameValueCache.get();
            if (cache != null) {
                Settings.NameValueCache.mContentProvider.set(cache, null);
            }
        }
        if (Settings.Global.Class != null) {
            Object cache = Settings.Global.sNameValueCache.get();
            if (cache != null) {
                Settings.NameValueCache.mContentProvider.set(cache, null);
            }
        }
    }

    /**
     * Adds permitNetwork to the current thread's StrictMode policy and keeps its other settings.
     */
    private void allowNetworkOnMain() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
                .permitNetwork().build());
    }

    /**
     * Finds the root group and creates a CrashThreadGroup under it; the constructor already adds
     * it to root's children. The existing children then move under the crash group, so root's only
     * child is the crash group and uncaught exceptions reach it.
     */
    private void hookThreadGroup() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        ThreadGroup myGroup = new CrashThreadGroup(root);
        // From API 24 ThreadGroup keeps its children in an array with a count; earlier releases
        // use a list.
        if (Build.VERSION.SDK_INT > 23) { // 针对Android 7.0修改
            ThreadGroup[] groups = ThreadGroupN.groups.get(root);
            int ngroups = ThreadGroupN.ngroups.get(root);
            synchronized (groups) {
                if (groups != null && groups.length > 0) {
                    removeGroup(groups, myGroup, ngroups);
                    // Root gets a fresh array of capacity 4 holding only the crash group, with a
                    // count of 1.
                    groups = new ThreadGroup[4];
                    groups[0] = myGroup;
                    ThreadGroupN.groups.set(root, groups);
                    ThreadGroupN.ngroups.set(root, 1);
                }
            }
        } else {
            List<ThreadGroup> groups = com.melvabex.sandbox.r.java.lang.ThreadGroup.groups.get(root);
            synchronized (groups) {
                // The copy of root's children without the crash group becomes the crash group's
                // list, root's list is emptied to hold only the crash group, and each moved
                // group's parent is pointed at it.
                ArrayList<ThreadGroup> newGroups = new ArrayList<ThreadGroup>(groups);
                newGroups.remove(myGroup);
                com.melvabex.sandbox.r.java.lang.ThreadGroup.groups.set(myGroup, newGroups);
                groups.clear();
                groups.add(myGroup);
                com.melvabex.sandbox.r.java.lang.ThreadGroup.groups.set(root, groups);

                for (ThreadGroup group : newGroups) {
                    com.melvabex.sandbox.r.java.lang.ThreadGroup.parent.set(group, myGroup);
                }
            }
        }
    }

    private static void addShutdownHook2() {
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    /**
     * Returns the service's result, or -1 when the remote call fails.
     */
    public int handleActivityStop(int taskId, IBinder binder, int flags, boolean finishSelf) {
        int result = -1;
        try {
            result = service.setTaskState(taskId, binder, flags, finishSelf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A pid equal to this process's virtual pid is checked locally by ServiceConnectionManager;
     * any other pid asks the service. Returns 0 when the remote call fails.
     */
    public int resolvePackageUid(int pid, String packageName, String permissionName, String billing) {
        int result = 0;
        try {
            if (pid == AltClientProcess.getVpid()) {
                result = ServiceConnectionManager.getInstance().checkPermission(billing);
            } else {
                result = service.checkPermissionFor(AltClientProcess.getVuid(), packageName,
                        permissionName, billing);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * -1 when the pending intent has no target binder, otherwise the pid the service reports for
     * it.
     */
    public int getIntentUid(PendingIntent intent) {
        int result;
        IBinder targetBinder = PendingIntentData.getTargetBinder(intent);
        if (targetBinder != null) {
            result = getBinderPid(targetBinder);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Returns the id the service assigns, or the job's own id when the remote call fails.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int scheduleJob(JobInfo job) {
        int jobId = job.getId();
        String packageName = job.getService().getPackageName();
        String className = job.getService().getClassName();
        PersistableBundle bundle = job.getExtras();
        try {
            jobId = service.setJobSchedule(AltClientProcess.getVuid(), packageName, jobId,
                    className, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return jobId;
    }

    /**
     * The billing permission returns -1 without asking the service. A service result of 0 returns
     * at once and any other result is logged; if the call throws, the return is whatever result
     * held, 0 unless the service had already answered.
     */
    public int checkPermission(String permission, int vuid, int vcid) {
        int result = 0;
        try {
            if ("com.android.vending.BILLING".equals(permission)) {
                MyLog.e("<checkPermission> skip %s(%d,%d) ", permission, vuid, vcid);
                return -1;
            }
            result = service.checkOperation(AltClientProcess.getVuid(), permission, vuid, vcid);
            if (result == 0) {
                return result;
            }
            MyLog.w("<checkPermission> %s(%d,%d) == %d", permission, vuid, vcid, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A result of -4 kills every process of this client through AltClientProcess.
     */
    public int updatePermissionState(String packageName, String permissionName,
            boolean permissionGranted, String onDemand) {
        int result = -1;
        try {
            result = service.queryPermission(AltClientProcess.getVuid(), packageName, permissionName,
                    permissionGranted, onDemand);
            if (result == -4) {
                AltClientProcess.getInstance().getPid();
                AltClientProcess.getInstance().killAll();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public PendingIntent getPendingIntent(String pkgName, int requestCode, String action,
            PendingIntent intent) {
        PendingIntent result = null;
        try {
            result = service.getActivityIntent(AltClientProcess.getVuid(), pkgName, requestCode,
                    action, intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a Service for the component inside this process: loads the package's Application,
     * creates the class with its loader (a stub in mock mode if the class is missing), attaches it
     * to a ServiceToken, gives it a fresh package context with rewritten package names and calls
     * Service.attach by reflection. Returns null when any setup step fails. onCreate runs outside
     * the try, so its exceptions reach the caller.
     */
    public Service createService2(ComponentName component, IBinder token) {
        Service service = null;
        MyLog.w("<LocalActivityService> createService(%s,%s)", component, token);
        Application application = getApplication(component.getPackageName());
        if (application == null) {
            return null;
        }
        try {
            ClassLoader cl = application.getClassLoader() != null ? application.getClassLoader()
                    : application.getClass().getClassLoader();
            try {
                service = (Service) cl.loadClass(component.getClassName()).newInstance();
            } catch (ClassNotFoundException e) {
                AltPackage pkgState = PackageInfoResolver.getInstance().getAltPackage(
                        application.getPackageName());
                if (pkgState == null || !pkgState.mockmode) {
                    throw e;
                }
                service = ComponentStubs.createStubService();
            }
            if ((token instanceof ServiceConnectionManager.ServiceToken)) {
                ServiceConnectionManager.ServiceToken serviceToken = (ServiceConnectionManager.ServiceToken) token;
                if (serviceToken != null) {
                    serviceToken.attachService(service);
                }
            }

            Context context = hostContext.createPackageContext(component.getPackageName(),
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Context appContext = ContextImpl.getImpl.invoke(context);
            updateContextPackageName(appContext, component.getPackageName());
            ContextImpl.setOuterContext.invoke(appContext, service);
            com.melvabex.sandbox.r.android.app.Service.attach.invoke(service, appContext,
                    activityThread, component.getClassName(), token, application,
                    ActivityManagerNative.getDefault.invoke());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        service.onCreate();
        return service;
    }

    /**
     * Returns the intent the service rewrites for launching, or null when the remote call fails.
     */
    public Intent resolveActivityIntent(IBinder token, Intent intent, ActivityInfo info,
            Bundle extras, int launchedFromPid) {
        Intent launchIntent = null;
        try {
            launchIntent = service.redirectActivity(AltClientProcess.getVuid(),
                    AltClientProcess.getInstance(), token, intent, info, extras, launchedFromPid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return launchIntent;
    }

    /**
     * A sandbox-wrapped receiver intent is unwrapped only when its uid is this virtual uid and its
     * creator is null or equals packageName; otherwise null is returned. Intents not wrapped by
     * the sandbox come back unchanged.
     */
    public Intent filterIntent(String packageName, Intent intent) {
        SandboxIntents.ReceiverIntent receiverIntent = SandboxIntents.decodeReceiverIntent(intent);
        if (receiverIntent != null) {
            if (receiverIntent.uid != AltClientProcess.getVuid()) {
                return null;
            } else if (receiverIntent.creator != null
                    && !receiverIntent.creator.equals(packageName)) {
                return null;
            } else {
                return receiverIntent.intent;
            }
        }
        return intent;
    }

    /**
     * On API 15 and below the service binder is wrapped in BinderWrapper before being turned into
     * a provider interface. Returns null when the remote call fails.
     */
    public IInterface getContentProvider(ProviderInfo info) {
        IInterface provider = null;
        try {
            IBinder binder = service.getContentProvider(AltClientProcess.getVuid(), info);
            if (binder != null && Build.VERSION.SDK_INT <= 15) {
                binder = new BinderWrapper(binder);
            }
            provider = ContentProviderNative.asInterface.invoke(binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return provider;
    }

    public AltNotificationRecord getNotificationRecord(String pkg, int id, String tag) {
        AltNotificationRecord notificationRecordParcel = null;
        try {
            notificationRecordParcel = service.getActiveNotification(AltClientProcess.getVuid(),
                    pkg, id, tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return notificationRecordParcel;
    }

    public AltNotificationRecord enqueueNotification(String packageName, int uid, String type,
            Notification notif, ComponentName name, IBinder token) {
        AltNotificationRecord record = null;
        try {
            record = service.enqueueNotification(AltClientProcess.getVuid(), packageName, uid, type,
                    notif, name, token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * An empty package name returns null without a remote call.
     */
    public String getPackageLabel(int pid, String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                return service.getPackageForUid(AltClientProcess.getVuid(), pid,
                        packageName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty list when the remote call fails.
     */
    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int max) {
        List<ActivityManager.RunningTaskInfo> infos;
        try {
            infos = service.getRunningTasks2(AltClientProcess.getVuid(), max).getList();
        } catch (RemoteException e) {
            e.printStackTrace();
            infos = new ArrayList<ActivityManager.RunningTaskInfo>();
        }
        return infos;
    }

    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxCount, int flags) {
        List<ActivityManager.RecentTaskInfo> infos;
        try {
            infos = service.getRecentTasks(AltClientProcess.getVuid(), maxCount,
                    flags).getList();
        } catch (RemoteException e) {
            e.printStackTrace();
            infos = new ArrayList<ActivityManager.RecentTaskInfo>();
        }
        return infos;
    }

    /**
     * Nothing is sent when previousPackage is empty.
     */
    public void setTaskPackage(int taskId, String previousPackage, String newPackage) {
        try {
            if (!TextUtils.isEmpty(previousPackage)) {
                service.revokeUriPermission(AltClientProcess.getVuid(), taskId, previousPackage,
                        newPackage);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateTask(int taskId, String extra, String profile, int processState) {
        try {
            service.setProcessState(taskId, extra, profile, processState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelJob(long jobId, String packageName, String reason) {
        try {
            service.setAlarmTime(AltClientProcess.getVuid(), jobId, packageName, reason);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeServiceConnection(IServiceConnection connection) {
        try {
            service.removeServiceConnection(AltClientProcess.getVuid(), AltClientProcess.getInstance(),
                    connection.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void addServiceConnection(IServiceConnection connection, int flags, ComponentName component) {
        try {
            MyLog.e("<addServiceConnection> %s --> %s(%d)", connection, component, flags);
            service.addServiceConnection(AltClientProcess.getVuid(), AltClientProcess.getInstance(),
                    connection.asBinder(), flags, component);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, this reports the component to the service through reportComponent.
     */
    public void stopService(ComponentName component) {
        try {
            service.reportComponent(AltClientProcess.getVuid(), AltClientProcess.getVpid(),
                    component.getPackageName(), component.getClassName());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setComponentState(ComponentName component, int state) {
        try {
            service.setComponentState(component, state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. The receiver is created with the app's class loader, or a stub in
     * mock mode, and its PendingResult is stored under the token while onReceive runs. If the
     * receiver still holds its result afterwards (it did not call goAsync), the entry is removed
     * and the receiver finished at once. After goAsync the entry stays for finishPendingReceiver.
     * An exception finishes with the original info. When the application cannot be loaded nothing
     * is finished.
     */
    public void handleReceiver(final ComponentName component, final PendingResultInfo info,
            final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Application application = getApplication(component.getPackageName());
                if (application != null) {
                    Context context = ContextImpl.getReceiverRestrictedContext.invoke(application
                            .getBaseContext());
                    BroadcastReceiver.PendingResult result = info.toPendingResult();
                    try {
                        ClassLoader classLoader;
                        if (application.getClassLoader() != null) {
                            classLoader = application.getClassLoader();
                        } else {
                            classLoader = application.getClass().getClassLoader();
                        }
                        Intent receiverIntent = SandboxIntents.mergePendingIntentExtras(intent,
                                classLoader);
                        // Extras are read with the guest's class loader so its own parcelable
                        // types can be unparcelled.
                        receiverIntent.setExtrasClassLoader(classLoader);
                        BroadcastReceiver receiver;
                        try {
                            receiver = (BroadcastReceiver) classLoader.loadClass(
                                    component.getClassName()).newInstance();
                        } catch (ClassNotFoundException e) {
                            AltPackage altPackage = PackageInfoResolver.getInstance().getAltPackage(
                                    application.getPackageName());
                            if (altPackage == null || !altPackage.mockmode) {
                                throw e;
                            }
                            receiver = ComponentStubs.createStubReceiver();
                        }
                        com.melvabex.sandbox.r.android.content.BroadcastReceiver.setPendingResult
                                .invoke(receiver, result);
                        synchronized (pendingResults) {
                            pendingResults.put(info.mToken, result);
                        }
                        receiver.onReceive(context, receiverIntent);
                        BroadcastReceiver.PendingResult pending = com.melvabex.sandbox.r.android.content.BroadcastReceiver.getPendingResult
                                .invoke(receiver);
                        if (pending != null) {
                            synchronized (pendingResults) {
                                pendingResults.remove(info.mToken);
                            }
                            finishReceiver(new PendingResultInfo(pending));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishReceiver(info);
                    }
                }
            }
        });
    }

    public void updateServiceState(ComponentName component, boolean state) {
        try {
            service.updateServiceState(AltClientProcess.getVuid(), component, state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces providers while holding the provider map's own monitor, picking the record layout
     * by API level.
     */
    public void hookProviders(Context context) {
        Map providers = ActivityThread.mProviderMap.get(activityThread);
        if (providers != null) {
            synchronized (providers) {
                if (Build.VERSION.SDK_INT < 16) {
                    replaceProviders(context, providers);
                } else {
                    replaceProvidersJB(context, providers);
                }
            }
        }
    }

    /**
     * Despite its name, this unregisters a receiver binder with the service.
     */
    public void finishActivity(IBinder binder) {
        try {
            service.unregisterReceiver(AltClientProcess.getVuid(), AltClientProcess.getInstance(),
                    binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startActivityFull(IBinder token, ComponentName component, int flags,
            int launchMode, String taskAffinity, String affinity, int taskId, Intent intent,
            int clearTarget, int theme) {
        try {
            service.onActivityCreated(AltClientProcess.getVuid(), AltClientProcess.getInstance(),
                    token, component, flags, launchMode, taskAffinity, affinity, taskId, intent,
                    clearTarget, theme);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void registerReceiver(IBinder binder, IntentFilter filter) {
        try {
            service.registerReceiver(AltClientProcess.getVuid(), AltClientProcess.getInstance(),
                    binder, filter);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void vibrate(long... pattern) {
        try {
            service.dispatchTimes(pattern);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setAppOps(IBinder token, String pkgName, int uid) {
        try {
            service.addActivityToken(token, pkgName, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the result through ActivityThread only when the token has a record with an attached
     * activity; otherwise it is dropped.
     */
    public void sendActivityResult(IBinder token, String who, int requestCode, int resultCode,
            Intent data) {
        MyLog.w("<sendActivityResult> token=%s,id=%s,request=%d,result=%d,data=%s", token, who,
                requestCode, resultCode, data);
        ActivityRecord record = getActivityRecord(token);
        if (record == null || record.activity == null) {
            return;
        }
        ActivityThread.sendActivityResult.invoke(activityThread, token, who, requestCode,
                resultCode, data);
    }

    /**
     * Forgets the proxy, then tells the service through finishActivity.
     */
    public void unregisterReceiver(IInterface receiver) {
        synchronized (lock) {
            receiverProxies.remove(receiver);
        }
        finishActivity(receiver.asBinder());
    }

    public void finishReceiver(PendingResultInfo info) {
        try {
            service.finishReceiver(AltClientProcess.getVuid(), AltClientProcess.getInstance(), info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 21+, goes through this app's tasks and finishes and removes the first one whose base
     * intent decodes to a component of packageName, then stops. Tasks without info or a base
     * intent are skipped.
     */
    public void finishTasksForPackage(String packageName) {
        if (Build.VERSION.SDK_INT >= 21) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                Intent baseIntent = null;
                if (info != null) {
                    if (info.baseIntent != null) {
                        baseIntent = info.baseIntent;
                        SandboxIntents.ResolvedIntent resolvedIntent = SandboxIntents
                                .decodeActivityIntent(baseIntent);
                        if (resolvedIntent == null
                                || resolvedIntent.component == null
                                || !TextUtils.equals(resolvedIntent.component.getPackageName(),
                                        packageName)) {
                            continue;
                        }
                        task.finishAndRemoveTask();
                        return;
                    }
                }
            }
        }
    }

    /**
     * On API 22+ the intent is wrapped as a ReferrerIntent carrying the calling package; the task
     * is posted on the main handler.
     */
    public void handleNewIntent(String callingPackage, IBinder token, Intent intent) {
        Object newIntent = null;
        if (Build.VERSION.SDK_INT >= 22) {
            newIntent = ReferrerIntent.ctor.newInstance(intent, callingPackage);
        } else {
            newIntent = intent;
        }
        getHandler().post(new NewIntentTask(token, (Intent) newIntent, activityThread));
    }

    public void setAppState(String packageName, String description, int appStatus) {
        try {
            service.setPackageEnabled(AltClientProcess.getVuid(), packageName, description,
                    appStatus);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isIntentAllowed(Intent intent) {
        boolean allow = false;
        try {
            allow = service.isIntentAllowed(AltClientProcess.getVuid(), intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return allow;
    }

    /**
     * Starts the intent from the recorded activity using its class loader for extras; returns
     * false when there is no attached activity or the start throws, and the exception is dropped.
     */
    public boolean startActivityFromPlugin(IBinder token, Intent intent, Bundle bundle) {
        boolean success = false;
        ActivityRecord record = getActivityRecord(token);
        if (record != null) {
            Activity activity = record.activity;
            try {
                if (activity != null) {
                    intent.setExtrasClassLoader(record.activity.getClassLoader());
                    if (Build.VERSION.SDK_INT >= 16) {
                        record.activity.startActivity(intent, bundle);
                    } else {
                        record.activity.startActivity(intent);
                    }
                    success = true;
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Same as startActivityFromPlugin for several intents, each given the activity's class loader.
     */
    public boolean startActivitiesFromPlugin(IBinder token, Intent[] intents, Bundle bundle) {
        boolean success = false;
        ActivityRecord record = getActivityRecord(token);
        if (record != null) {
            Activity activity = record.activity;
            try {
                if (activity != null) {
                    for (int i = 0; i < intents.length; ++i) {
                        intents[i].setExtrasClassLoader(record.activity.getClassLoader());
                    }
                    if (Build.VERSION.SDK_INT >= 16) {
                        record.activity.startActivities(intents, bundle);
                    } else {
                        record.activity.startActivities(intents);
                    }
                    success = true;
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * On the first call for a receiver interface, searches every live LoadedApk's registered
     * receivers for the dispatcher owning it. If that receiver's class was not loaded by the
     * system class loader, the dispatcher's receiver is swapped for a ReceiverProxy, remembered
     * and registered with the service, returning true. A system-loaded receiver or no match
     * returns false. Later calls just register the filter again.
     */
    public boolean registerReceiverProxy(IInterface receiver, IntentFilter filter) {
        synchronized (lock) {
            if (!receiverProxies.containsKey(receiver)) {
                List<Object> loadedApks = new ArrayList<Object>();
                @SuppressWarnings("unchecked")
                Map<String, WeakReference<?>> loadedApkRefs = (Map<String, WeakReference<?>>) ActivityThread.mPackages
                        .get(activityThread);
                for (WeakReference<?> weakRef : loadedApkRefs.values()) {
                    Object loadedApk = weakRef.get();
                    if (loadedApk != null) {
                        loadedApks.add(loadedApk);
                    }
                }
                for (Object loadedApk : loadedApks) {
                    @SuppressWarnings("unchecked")
                    Map<Context, ?> packageReceivers = (Map<Context, ?>) LoadedApk.mReceivers
                            .get(loadedApk);
                    synchronized (packageReceivers) {
                        for (Map.Entry<Context, ?> entry : packageReceivers.entrySet()) {
                            @SuppressWarnings("unchecked")
                            Map<BroadcastReceiver, Object> receivers = (Map<BroadcastReceiver, Object>) entry
                                    .getValue();
                            for (Map.Entry<BroadcastReceiver, Object> receiverEntry : receivers.entrySet()) {
                                BroadcastReceiver broadcastReceiver = receiverEntry.getKey();
                                Object target = receiverEntry.getValue();
                                IInterface iIntentReceiver = LoadedApk.ReceiverDispatcher.getIIntentReceiver
                                        .invoke(target);
                                if (receiver == iIntentReceiver) {
                                    if (broadcastReceiver.getClass().getClassLoader() != ClassLoader
                                            .getSystemClassLoader()) {
                                        ReceiverProxy proxy = new ReceiverProxy(
                                                entry.getKey(), broadcastReceiver);
                                        LoadedApk.ReceiverDispatcher.mReceiver.set(target, proxy);
                                        receiverProxies.put(receiver, proxy);
                                        registerReceiver(receiver.asBinder(), filter);
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            } else {
                registerReceiver(receiver.asBinder(), filter);
                return true;
            }
        }
    }

    public boolean isServiceRunning(String packageName, ComponentName component, int flags) {
        boolean running = false;
        try {
            running = service.checkComponentEnabled(AltClientProcess.getVuid(), packageName, component,
                    flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return running;
    }

    public Intent[] resolveActivities(IBinder token, Intent[] intents, ActivityInfo[] infos,
            Bundle bundle) {
        Intent[] out = null;
        try {
            out = service.redirectActivities(AltClientProcess.getVuid(),
                    AltClientProcess.getInstance(), token, intents, infos, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Loads on the calling thread; getProviderBinder and handleReceiver reach it on the main
     * thread.
     */
    public Application getApplication(String packageName) {
        return loadApplication(packageName, null);
    }

    /**
     * Handles create, install and uninstall shortcut actions; any other action, or a shortcut
     * missing an icon, a name or its inner intent, returns null. An icon given only as a resource
     * is drawn into a bitmap and replaces it. The inner intent is wrapped with the virtual uid so
     * launching the shortcut goes through the sandbox.
     */
    public Intent processShortcutIntent(Intent intent) {
        Intent result = null;
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())
                || "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())
                || "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(intent.getAction())) { // 创建快捷方式
            Bitmap bitmap = (Bitmap) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            Intent.ShortcutIconResource resource = (Intent.ShortcutIconResource) intent
                    .getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (bitmap == null && resource == null) {
                return null; // no icon
            } else if (intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) == null) {
                return null; // no name
            }
            Intent shortcutIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (shortcutIntent == null) {
                return null; // no intent
            }
            result = intent;
            if (resource != null) {
                if (bitmap == null) { // 设置图标
                    try {
                        Resources res = hostContext.getPackageManager().getResourcesForApplication(
                                resource.packageName);
                        Drawable drawable = res.getDrawable(res.getIdentifier(resource.resourceName,
                                null, null));
                        bitmap = createShortcutIcon(drawable, hostContext);
                        result.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                        result.removeExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    result.removeExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                }
            }
            shortcutIntent = SandboxIntents.wrapProxyIntent(AltClientProcess.getVuid(),
                    shortcutIntent);
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        }
        return result;
    }

    /**
     * Makes sure the provider's package is loaded: directly on the main thread, otherwise by
     * posting an ApplicationLoader and blocking. Then acquires the provider by its first authority
     * from the host context and returns its binder, or null when none is found. The client is
     * released right after reading the provider.
     */
    public IBinder getProviderBinder(ProviderInfo info) {
        boolean isInitialized = false;
        synchronized (applications) {
            isInitialized = applications.containsKey(info.packageName);
        }
        if (!isInitialized) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                getApplication(info.packageName);
            } else {
                ApplicationLoader loader = new ApplicationLoader(info.packageName);
                handler.post(loader);
                loader.await();
            }
        }
        IBinder binder = null;
        String[] authorities = semicolon.split(info.authority);
        String authority = (authorities != null && authorities.length != 0) ? authorities[0]
                : info.authority;
        ContentProviderClient client = ContentProviderHelper.acquireClientByAuthority(hostContext,
                authority);
        if (client != null) {
            IInterface provider = com.melvabex.sandbox.r.android.content.ContentProviderClient.mContentProvider
                    .get(client);
            client.release();
            if (provider != null) {
                binder = provider.asBinder();
            }
        }
        return binder;
    }

    /**
     * Entries with this process's uid whose package is not allowed get their uid rewritten to
     * 99999. Returns an empty list when the service gives nothing.
     */
    public List<ActivityManager.RunningServiceInfo> getRunningServices(int max) {
        List<ActivityManager.RunningServiceInfo> result = null;
        try {
            result = service.getServices(AltClientProcess.getVuid(), max).getList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = new ArrayList<ActivityManager.RunningServiceInfo>();
        }

        for (ActivityManager.RunningServiceInfo info : result) {
            if (info.uid != android.os.Process.myUid()) {
                continue;
            }
            if (!PackageInfoResolver.getCapabilities().isPackageAllowed(info.service.getPackageName())) {
                info.uid = 99999;
            }
        }
        return result;
    }

    public void bindServiceForPackage(ComponentName component) {
        try {
            service.publishService(AltClientProcess.getVuid(), AltClientProcess.getInstance(),
                    component);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unlinkBinder(IBinder binder) {
        try {
            service.finishActivity(binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's answer for the initial application's package, or the pid passed in
     * when there is no initial application or the call fails.
     */
    public int getTaskForApplication(int pid) {
        Application application = ActivityThread.mInitialApplication
                .get(activityThread);
        if (application != null) {
            try {
                pid = service.cancelJob(AltClientProcess.getVuid(), application.getPackageName(),
                        pid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return pid;
    }

    /**
     * Like getRunningServices, entries with this uid whose package list is not allowed get uid
     * 99999.
     */
    public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        try {
            processes = service.getProcesses(AltClientProcess.getVuid()).getList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (processes == null) {
            processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.uid != android.os.Process.myUid()) {
                continue;
            }
            if (!PackageInfoResolver.getCapabilities().isFirstPackageAllowed(process.pkgList)) {
                process.uid = 99999;
            }
        }
        return processes;
    }

    public void unbindServiceForPackage(ComponentName component) {
        try {
            service.unbindService(AltClientProcess.getVuid(), AltClientProcess.getInstance(),
                    component);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void detachBinder(IBinder token) {
        try {
            service.onActivityDestroyed(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removePackage(String packageName) {
        try {
            service.cancelNotification(AltClientProcess.getVuid(), packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getPackageUid(String packageName) {
        int packageUid = 0;
        try {
            packageUid = service.getUidForPackage(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return packageUid;
    }

    /**
     * Answers from the local weak map when the binder is in it, otherwise asks the service; null
     * when the call fails.
     */
    public String getPendingIntentCreator(IBinder binder) {
        String creator = null;
        try {
            synchronized (pendingCreators) {
                MyLog.w("<getPendingIntentCreator> %s", binder);
                if (pendingCreators.containsKey(binder)) {
                    return pendingCreators.get(binder);
                }
            }
            creator = service.getCallingPackage(binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return creator;
    }

    public void clearAppData() {
        Application app = ActivityThread.mInitialApplication.get(activityThread);
        if (app != null) {
            try {
                service.clearPackageData(AltClientProcess.getVuid(), app.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void killProcess(int taskId) {
        try {
            service.killApplication(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getBinderPid(IBinder binder) {
        int pid = -1;
        try {
            pid = service.getActivityPid(binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return pid;
    }

    /**
     * Null when the remote call fails.
     */
    public PendingIntent getPendingIntentById(int id) {
        PendingIntent pendingIntent = null;
        try {
            pendingIntent = service.getPendingIntent(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return pendingIntent;
    }

    /**
     * Returns an empty list when there is no initial application or the call fails.
     */
    public List<JobInfo> getPendingJobs() {
        Application application = ActivityThread.mInitialApplication
                .get(activityThread);
        if (application != null) {
            try {
                return service.getPendingJobs(AltClientProcess.getVuid(),
                        application.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<JobInfo>();
    }

    public void handleActivityFinish(IBinder token) {
        getHandler().post(new FinishActivityTask(token));
    }

    /**
     * Installs callbackHook once, by identity: the handler's current callback becomes its delegate
     * so earlier hooks still run. Returns true only when it was installed by this call.
     */
    public boolean installHandlerCallback() {
        boolean hooked = false;
        Handler mH = ActivityThread.mH.get(activityThread);
        Object currentCallback = com.melvabex.sandbox.r.android.os.Handler.mCallback.get(mH);
        if (currentCallback != callbackHook) {
            callbackHook.setDelegate((Handler.Callback) currentCallback);
            com.melvabex.sandbox.r.android.os.Handler.mCallback.set(mH, callbackHook);
            hooked = true;
        }
        return hooked;
    }

    public String[] getPackagesForUid(int uid) {
        String[] packages = null;
        try {
            packages = service.getPackagesForUid(uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return packages;
    }

    public Application getInitialApplication() {
        return ActivityThread.mInitialApplication.get(activityThread);
    }

    public ActivityRecord getActivityRecord(IBinder token) {
        synchronized (activityRecords) {
            return activityRecords.get(token);
        }
    }

    public void stopUid(int taskId) {
        try {
            service.onUserRemoved(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computed once: the init package's sharedUserId, or the package name when that is empty or
     * the package is not found.
     */
    public String getSharedUserId() {
        if (sharedUserId == null) {
            String packageName = AltClientProcess.getInitPackage();
            try {
                PackageInfo packageInfo = hostContext.getPackageManager().getPackageInfo(
                        packageName, 0);
                String sid = packageInfo.sharedUserId;
                if (TextUtils.isEmpty(sid)) {
                    sid = packageName;
                }
                sharedUserId = sid;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                sharedUserId = packageName;
            }
        }
        return sharedUserId;
    }

    /**
     * Finishes and removes a receiver result kept after goAsync; false when the token has none.
     */
    public boolean finishPendingReceiver(IBinder token) {
        boolean result = false;
        BroadcastReceiver.PendingResult pendingResult = null;
        synchronized (pendingResults) {
            pendingResult = pendingResults.remove(token);
        }
        if (pendingResult != null) {
            finishReceiver(new PendingResultInfo(pendingResult));
            result = true;
        }
        return result;
    }

    /**
     * Returns the service's version number, or 0 when the call fails.
     */
    public int getProcessId() {
        int version = 0;
        try {
            version = service.getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Replaces a dynamically registered receiver in its dispatcher. Weak references mean the proxy
     * does not keep the receiver or its context alive; once either is cleared, intents pass
     * through transformIntent unchanged.
     */
    private class ReceiverProxy extends BroadcastReceiverDelegate {
        private WeakReference<BroadcastReceiver> receiverRef;
        private WeakReference<Context> contextRef;

        public ReceiverProxy(Context context, BroadcastReceiver receiver) {
            this.contextRef = new WeakReference<Context>(context);
            this.receiverRef = new WeakReference<BroadcastReceiver>(receiver);
        }

        @Override
        protected BroadcastReceiver createDelegate(Context context) {
            return receiverRef.get();
        }

        @Override
        protected Context getContext() {
            return contextRef.get();
        }

        /**
         * Returns the intent to deliver, or null to drop it. It unwraps with filterIntent, merges
         * extras with the receiver's class loader, drops actions for which
         * SandboxBlockRules.isGlobalAllowed is true and those shouldBlock rejects, and passes
         * download-complete intents to the remote download manager, keeping the intent when that
         * call fails.
         */
        @Override
        protected Intent transformIntent(Intent intent) {
            Context context = contextRef.get();
            BroadcastReceiver receiver = receiverRef.get();
            if (context != null && receiver != null) {
                intent = filterIntent(context.getPackageName(), intent);
                if (intent != null) {
                    intent = SandboxIntents.mergePendingIntentExtras(intent, receiver.getClass()
                            .getClassLoader());
                    if (intent.getAction() != null
                            && SandboxBlockRules.isGlobalAllowed(intent.getAction())) {
                        intent = null;
                    } else if (shouldBlock(intent, context.getPackageName())) {
                        intent = null;
                    } else if (TextUtils.equals(intent.getAction(),
                            "android.intent.action.DOWNLOAD_COMPLETE")) {
                        try {
                            intent = RemoteServiceHolder
                                    .getInstance()
                                    .getDownloadManager()
                                    .interceptDownloadComplete(AltClientProcess.getVuid(),
                                            intent,
                                            new ComponentName(context.getPackageName(), receiver
                                                    .getClass().getName()));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return intent;
        }

        /**
         * Package added, removed, replaced or restarted broadcasts about the receiving package
         * itself return true. For another cached package that carries a uid extra, the uid becomes
         * this process's uid when the package is allowed and 99999 otherwise, and the intent is
         * delivered. Package-changed or data-cleared broadcasts about any cached package return
         * true.
         */
        @SuppressWarnings("deprecation")
        public boolean shouldBlock(Intent intent, String packageName) {
            boolean result = false;
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (TextUtils.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_RESTARTED, action)) {
                    if (intent.getData() != null) {
                        String realPackageName = intent.getData().getSchemeSpecificPart();
                        if (TextUtils.equals(realPackageName, packageName)) {
                            return true;
                        } else {
                            // 屏蔽调用插件UID的错误
                            if (PackageInfoResolver.getInstance().isPackageCached(realPackageName)
                                    && intent.hasExtra("android.intent.extra.UID")) {
                                if (PackageInfoResolver.getCapabilities().isPackageAllowed(realPackageName)) {
                                    intent.putExtra("android.intent.extra.UID",
                                            android.os.Process.myUid());
                                } else {
                                    intent.putExtra("android.intent.extra.UID", 99999);
                                }
                            }
                            return false;
                        }
                    }
                } else if ((TextUtils.equals(Intent.ACTION_PACKAGE_CHANGED, action) || TextUtils
                        .equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action))
                        && intent.getData() != null) {
                    String realPackageName = intent.getData().getSchemeSpecificPart();
                    if (realPackageName != null
                            && PackageInfoResolver.getInstance().isPackageCached(realPackageName)) {
                        return true;
                    }
                }
            }
            return result;
        }
    }
}
