/*
 * Intercepts calls made through the system activity manager binder interface. For each method name
 * it either rewrites the arguments before the real call, edits the reply afterwards, or answers
 * the call from ContextHolder without reaching the system. Most hooks follow one path: find the
 * Intent or caller-package slot, resolve the target with the host package manager (disabled
 * components included), then branch on the target package. A package cached by
 * SandboxPackageManager is redirected to a proxy or container process, a host package is usually
 * refused, and a foreign package is passed on, sometimes with its URIs rewritten. A hook that
 * stores a reply and returns true ends the call there; one that returns false lets the call
 * proceed with whatever it changed in args. Several hooks carry state from beforeInvoke to
 * afterInvoke in fields, and StartActivityHook keeps that state in ThreadLocals instead.
 */
package com.melvabex.sandbox.hook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;

import com.ixtatec.assistant.IntentBlocker;
import com.ixtatec.assistant.NotificationRewriter;
import com.ixtatec.assistant.SandboxBlockRules;
import com.ixtatec.assistant.ContextHolder;
import com.ixtatec.assistant.SandboxPackageManager;
import com.ixtatec.assistant.ServiceConnectionManager;
import com.ixtatec.assistant.UriRedirector;
import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.r.android.app.IActivityManager;
import com.melvabex.sandbox.r.android.content.ParceledListSliceJellyBeanMR2;
import com.melvabex.sandbox.r.android.content.pm.UserInfo;
import com.melvabex.sandbox.r.android.os.UserHandle;
import com.melvabex.sandbox.sync.account.ChooseTypeAndAccountActivity;
import com.melvabex.sandbox.s.proxy.ChooserActivity;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.SandboxConstants;
import com.melvabex.sandbox.utilities.SandboxIntents;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Hook handler for the "activity" binder service. installHooks fills the inherited methodHooks
 * table. The inner hook classes share the static URI and resolution helpers and the two binder
 * maps declared here.
 */
@SuppressWarnings("unused")
public class ActivityManagerHook extends com.melvabex.sandbox.hook.BinderHookHandler {

    /**
     * Static, so every instance shares it. BindServiceHook only checks whether an intent's
     * component is a key here, and a hit sends the bind to the dummy service in the hosted package
     * instead of to a container.
     */
    private static HashMap<ComponentName, IBinder> componentBinders = new HashMap<>();
    /**
     * Maps a pending-intent binder to a package name and is consulted by GetPackageForSenderHook
     * ahead of ContextHolder's answer. Weak keys let an entry go once nothing else references its
     * binder.
     */
    private WeakHashMap<IBinder, String> binderPackageNames = new WeakHashMap<>();

    /**
     * SetTaskDescriptionHook appends this to task labels; a label that already ends with it is
     * left alone, so the suffix is never doubled.
     */
    public static final String TITLE_SUFFIX = SandboxConstants.SANDBOX_LABEL_SUFFIX;

    /**
     * Protected, so instances come from the hook setup code. The fixed service name "activity" is
     * handed to BinderHookHandler along with the base interface to wrap.
     */
    protected ActivityManagerHook(Context hostContext, IInterface base) {
        super(hostContext, base, "activity");
    }

    private static String getNativePath(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            String filePath = uri.getPath();
            if (filePath != null) {
                return NativeUtils.resolvePath(filePath);
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose activity or service is enabled, falling back to the first
     * entry when none is. Example: [disabled A, enabled B] gives B, and [disabled A, disabled B]
     * gives A, so callers still test isEnabled on the result to refuse disabled targets. A null or
     * empty list gives null.
     */
    private static ResolveInfo pickEnabledResolveInfo(List<ResolveInfo> resolveInfoList) {
        if (resolveInfoList == null || resolveInfoList.size() == 0) {
            return null;
        }
        ResolveInfo result = resolveInfoList.get(0);
        for (int i = 0; i < resolveInfoList.size(); i++) {
            ResolveInfo ri = resolveInfoList.get(i);
            if ((ri.activityInfo != null && ri.activityInfo.isEnabled()) || (ri.serviceInfo != null && ri.serviceInfo.isEnabled())) {
                result = ri;
                break;
            }
        }
        return result;
    }

    /**
     * Rewrites the EXTRA_STREAM of an ACTION_SEND intent whose MIME type, lowercased, starts with
     * one of SandboxConstants.MIME_PREFIXES. Any other intent, including a null one, is left
     * untouched.
     */
    private static void fixSendStreamExtra(Intent intent) {
        boolean shouldFix = false;
        if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_SEND)
                && intent.getType() != null) {
            for (String prefix : SandboxConstants.MIME_PREFIXES) {
                // Lowercasing first makes a type such as "Image/PNG" match a prefix the same way
                // "image/png" would.
                if (intent.getType().toLowerCase().startsWith(prefix)) {
                    shouldFix = true;
                    break;
                }
            }
        }
        if (shouldFix) {
            // Only a Uri stream is handled; a non-file stream, or one with no resolved native
            // path, stays as it was.
            Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) {
                String path = getNativePath((Uri) stream);
                if (path != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    // The intent is marked only when its stream was actually replaced.
                    SandboxIntents.markFromInner(intent);
                }
            }
        }
    }

    /**
     * setDataAndType is used because Intent.setData clears the MIME type; passing the current type
     * keeps it. The intent must be non-null. The intent is left unchanged when its data URI is
     * null or not a file URI, or when the resolved path equals the URI's own path.
     */
    private static void fixDataUri(Intent intent) {
        Uri oldUri = intent.getData();
        String path = getNativePath(oldUri);
        if (path != null && !TextUtils.equals(path, oldUri.getPath())) {
            intent.setDataAndType(Uri.fromFile(new File(path)), intent.getType());
        }
    }

    /**
     * For ACTION_IMAGE_CAPTURE only, maps the EXTRA_OUTPUT file URI and each file URI in the
     * ClipData to its resolved native path. Intents with other actions pass through untouched.
     */
    private static void fixImageCaptureUris(Intent intent) {
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            String path = getNativePath(uri);
            if (path != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
            }
            // Intent.getClipData exists from API 16, so on older versions only EXTRA_OUTPUT is
            // rewritten.
            if (Build.VERSION.SDK_INT >= 16) {
                ClipData clipData = intent.getClipData();
                // Only a non-empty clip described as a URI list is rebuilt. Items without a file
                // URI are copied over unchanged, in their original order.
                if (clipData != null && clipData.getItemCount() > 0
                        && clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                    ClipData.Item[] newItems = new ClipData.Item[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        String clipPath = getNativePath(item.getUri());
                        if (clipPath != null) {
                            newItems[i] = new ClipData.Item(item.getText(), item.getHtmlText(), item.getIntent(), Uri.fromFile(new File(clipPath)));
                        } else {
                            newItems[i] = item;
                        }
                    }
                    // ClipData needs a first item at construction, which the item-count check
                    // above guarantees. The original description is reused, and the remaining
                    // items are appended so that index i of the new clip matches index i of the
                    // old.
                    ClipData result = new ClipData(clipData.getDescription(), newItems[0]);
                    for (int i = 1; i < clipData.getItemCount(); i++) {
                        result.addItem(newItems[i]);
                    }
                    intent.setClipData(result);
                }
            }
        }
    }

    /**
     * True when the intent is explicit, its component's package is the host's, and its class name
     * parses to a vuid of zero or more. Callers hand such intents on unchanged, so an intent
     * already aimed at a proxy is not rewritten again.
     */
    private static boolean isProxyComponent(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && SandboxIntents.isHostPackage(component.getPackageName()) && SandboxIntents.parseVuid(component.getClassName()) >= 0;
    }

    /**
     * Always enabled; no configuration or version check turns this handler off.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Each put creates a fresh hook object, even where one class serves two names (broadcastIntent
     * and broadcastIntentWithFeature, bindService and bindServiceInstance, checkPermission and
     * checkPermissionWithToken). Their per-call fields are therefore not shared between those
     * names. A later put under the same name would replace the earlier entry.
     */
    @Override
    protected void installHooks() {
        methodHooks.put("startActivity", new StartActivityHook());
        methodHooks.put("startActivityAsUser", new StartActivityAsUserHook());
        methodHooks.put("startActivityAsCaller", new StartActivityAsCallerHook());
        methodHooks.put("startActivityAndWait", new StartActivityAndWaitHook());
        methodHooks.put("startActivityWithConfig", new StartActivityWithConfigHook());
        methodHooks.put("startActivityIntentSender", new StartActivityIntentSenderHook());
        methodHooks.put("startVoiceActivity", new StartVoiceActivityHook());
        methodHooks.put("startNextMatchingActivity", new StartNextMatchingActivityHook());
        methodHooks.put("startActivityFromRecents", new StartActivityFromRecentsHook());
        methodHooks.put("finishActivity", new FinishActivityHook());
        methodHooks.put("registerReceiver", new RegisterReceiverHook());
        methodHooks.put("unregisterReceiver", new UnregisterReceiverHook());
        methodHooks.put("finishReceiver", new FinishReceiverHook());
        methodHooks.put("broadcastIntent", new BroadcastIntentHook());
        // Android 12's name for the same call, with the caller's feature before the intent.
        methodHooks.put("broadcastIntentWithFeature", new BroadcastIntentHook());
        methodHooks.put("unbroadcastIntent", new UnbroadcastIntentHook());
        methodHooks.put("getCallingPackage", new GetCallingPackageHook());
        methodHooks.put("getCallingActivity", new GetCallingActivityHook());
        methodHooks.put("getAppTasks", new GetAppTasksHook());
        methodHooks.put("addAppTask", new AddAppTaskHook());
        methodHooks.put("getTasks", new GetTasksHook());
        methodHooks.put("getRecentTasks", new GetRecentTasksHook());
        methodHooks.put("getServices", new GetServicesHook());
        methodHooks.put("getProcessesInErrorState", new GetProcessesInErrorStateHook());
        methodHooks.put("getContentProvider", new ContentProviderHook());
        methodHooks.put("getContentProviderExternal", new GetContentProviderExternalHook());
        methodHooks.put("removeContentProvider", new RemoveContentProviderHook());
        methodHooks.put("removeContentProviderExternal", new RemoveContentProviderExternalHook());
        methodHooks.put("publishContentProviders", new PublishContentProvidersHook());
        methodHooks.put("getRunningServiceControlPanel", new GetRunningServiceControlPanelHook());
        methodHooks.put("startService", new StartServiceHook());
        methodHooks.put("stopService", new StopServiceHook());
        methodHooks.put("stopServiceToken", new StopServiceTokenHook());
        methodHooks.put("setServiceForeground", new SetServiceForegroundHook());
        methodHooks.put("bindService", new BindServiceHook());
        // Android 14's name for the same call.
        methodHooks.put("bindServiceInstance", new BindServiceHook());
        methodHooks.put("unbindService", new UnbindServiceHook());
        methodHooks.put("publishService", new PublishServiceHook());
        methodHooks.put("unbindFinished", new UnbindFinishedHook());
        methodHooks.put("peekService", new PeekServiceHook());
        methodHooks.put("bindBackupAgent", new BindBackupAgentHook());
        methodHooks.put("backupAgentCreated", new BackupAgentCreatedHook());
        methodHooks.put("unbindBackupAgent", new UnbindBackupAgentHook());
        methodHooks.put("killApplicationProcess", new KillApplicationProcessHook());
        methodHooks.put("startInstrumentation", new StartInstrumentationHook());
        methodHooks.put("getActivityClassForToken", new GetActivityClassForTokenHook());
        methodHooks.put("getPackageForToken", new PackageForTokenHook());
        methodHooks.put("getIntentSender", new GetIntentSenderHook());
        methodHooks.put("clearApplicationUserData", new ClearAppUserDataHook());
        methodHooks.put("handleIncomingUser", new HandleIncomingUserHook());
        methodHooks.put("grantUriPermission", new GrantUriPermissionHook());
        methodHooks.put("getPersistedUriPermissions", new GetPersistedUriPermissionsHook());
        methodHooks.put("killBackgroundProcesses", new KillBackgroundProcessesHook());
        methodHooks.put("forceStopPackage", new ForceStopPackageHook());
        methodHooks.put("getRunningAppProcesses", new GetRunningAppProcessesHook());
        methodHooks.put("getRunningExternalApplications", new GetRunningExternalAppsHook());
        methodHooks.put("getMyMemoryState", new GetMemoryStateHook());
        methodHooks.put("crashApplication", new CrashApplicationHook());
        methodHooks.put("grantUriPermissionFromOwner", new GrantUriPermissionFromOwnerHook());
        methodHooks.put("checkGrantUriPermission", new CheckGrantUriPermissionHook());
        methodHooks.put("startActivities", new StartActivitiesHook());
        methodHooks.put("getPackageScreenCompatMode", new GetPackageScreenCompatHook());
        methodHooks.put("setPackageScreenCompatMode", new SetPackageScreenCompatHook());
        methodHooks.put("getPackageAskScreenCompat", new GetPackageAskScreenCompatHook());
        methodHooks.put("setPackageAskScreenCompat", new SetPackageAskScreenCompatHook());
        methodHooks.put("navigateUpTo", new NavigateUpToHook());
        methodHooks.put("serviceDoneExecuting", new ServiceDoneHook());
        methodHooks.put("setTaskDescription", new SetTaskDescriptionHook());
        methodHooks.put("getPackageForIntentSender", new GetPackageForSenderHook());
        methodHooks.put("getIntentForIntentSender", new GetIntentFromSenderHook());
        methodHooks.put("checkPermission", new CheckPermissionHook());
        methodHooks.put("checkPermissionWithToken", new CheckPermissionHook());
        methodHooks.put("updateConfiguration", new UpdateConfigurationHook());
        // isUserRunning is only mapped from API 17 and getCurrentUser only from API 16; on older
        // versions those names have no entry here.
        if (Build.VERSION.SDK_INT >= 17) {
            methodHooks.put("isUserRunning", new IsUserRunningHook());
        }
        if (Build.VERSION.SDK_INT >= 16) {
            methodHooks.put("getCurrentUser", new GetCurrentUserHook());
        }
        methodHooks.put("setAppLockedVerifying", new SetAppLockedHook());
        methodHooks.put("handleApplicationCrash", new ApplicationCrashHook());
        // addPackageDependency is only swallowed from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            methodHooks.put("addPackageDependency", new AddPackageDependencyHook());
        }
    }

    /**
     * Ends the process with status 0 as soon as a crash report is about to go out, before the real
     * call is made. System.exit does not return normally, so the stored null and the return value
     * are not used in practice.
     */
    private class ApplicationCrashHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            storeResult(null);
            System.exit(0);
            return true;
        }
    }

    /**
     * Replaces the first String argument (searched from index 0) with the host package name, then
     * defers to the base hook. With no String argument the call goes on unchanged.
     */
    private class SetAppLockedHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            int callerIndex = indexOfInstance(args, String.class, 0);
            if (callerIndex >= 0) {
                args[callerIndex] = hostContext.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Swallows configuration updates: a null reply is stored and the system is never called.
     */
    private class UpdateConfigurationHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            storeResult(null);
            return true;
        }
    }

    /**
     * Answers permission checks from ContextHolder for the (permission, pid, uid) argument form.
     * Any other argument shape falls back to the base hook.
     */
    private class CheckPermissionHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (builder.length() > 0) {
                    builder.append(" , ");
                }
                builder.append(args[i]);
            }
            boolean isHandled;
            // The first three slots must be exactly String, Integer, Integer.
            // checkPermissionWithToken shares this test and passes it whenever its leading slots
            // have that shape.
            if (args != null && args.length > 2 && args[0] instanceof String && args[1] instanceof Integer
                    && args[2] instanceof Integer) {
                String permission = (String) args[0];
                int pid = (Integer) args[1];
                int uid = (Integer) args[2];
                // The int verdict from ContextHolder is stored, boxed, as the reply, so the
                // system's own permission state is not consulted for this call.
                int returnValue = ContextHolder.getInstance().checkPermission(permission, pid, uid);
                storeResult(returnValue);
                isHandled = true;
            } else {
                isHandled = super.beforeInvoke(receiver, method, args, hostContext);
            }
            return isHandled;
        }
    }

    /**
     * After the real call, an Intent that decodes as a pending-intent proxy is replaced by the
     * intent held inside the proxy. Any other result is passed to the base hook.
     */
    private class GetIntentFromSenderHook extends MethodHook {

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, Context hostContext) {
            if (invokeResult instanceof Intent) {
                SandboxIntents.PendingIntentProxy proxy = SandboxIntents.decodePendingIntentProxy((Intent) invokeResult, false);
                if (proxy != null) {
                    return proxy.intent;
                }
            }
            return super.afterInvoke(receiver, method, args, invokeResult, hostContext);
        }
    }

    /**
     * Answers with the creator that ContextHolder records for the pending-intent binder,
     * overridden by a binderPackageNames entry when one exists. When neither gives a name, the
     * call goes to the base hook.
     */
    private class GetPackageForSenderHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IInterface) {
                IInterface sender = (IInterface) args[0];
                IBinder pendingIntentBinder = sender.asBinder();
                String packageName = ContextHolder.getInstance().getPendingIntentCreator(pendingIntentBinder);
                // Testing containsKey rather than null means an entry mapped to null also
                // overrides ContextHolder, and that null name then sends the call on to the base
                // hook.
                if (binderPackageNames.containsKey(pendingIntentBinder)) {
                    packageName = binderPackageNames.get(pendingIntentBinder);
                }
                if (packageName != null) {
                    storeResult(packageName);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Dependency registration is dropped with a null reply; the system never sees it.
     */
    private class AddPackageDependencyHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            storeResult(null);
            return true;
        }
    }

    /**
     * Replies with a UserInfo for user 0 flagged primary, but only when the calling user id is 0
     * and both reflected classes are loaded. Any other user, or missing classes, gets a null
     * reply.
     */
    private class GetCurrentUserHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            Object result = null;
            if (UserInfo.Class != null && UserHandle.Class != null) {
                int userHandle = UserHandle.getCallingUserId.invoke();
                if (userHandle == 0) {
                    // The flags value comes from the reflected FLAG_PRIMARY field rather than a
                    // literal.
                    result = UserInfo.ctor.newInstance(0, "user", UserInfo.FLAG_PRIMARY.get());
                }
            }
            storeResult(result);
            return true;
        }
    }

    /**
     * Reports only user 0 as running. A missing or non-Integer first argument leaves -1, so the
     * reply is false; for example, args [10] gives false and [0] gives true.
     */
    private class IsUserRunningHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            int userHandle = -1;
            if (args.length >= 1 && args[0] instanceof Integer) {
                userHandle = (Integer) args[0];
            }
            storeResult(userHandle == 0);
            return true;
        }
    }

    /**
     * Makes every task description carry the sandbox suffix and an icon, filling gaps from the
     * initial application's label and icon while keeping the primary color. The edited description
     * replaces args[1] before the base hook runs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class SetTaskDescriptionHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 1 && args[0] instanceof IBinder
                    && args[1] instanceof ActivityManager.TaskDescription) {
                IBinder token = (IBinder) args[0];
                ActivityManager.TaskDescription oldDescription = (ActivityManager.TaskDescription) args[1];
                String label = oldDescription.getLabel();
                Bitmap icon = oldDescription.getIcon();
                // Nothing is rebuilt when the label already ends with the suffix and an icon is
                // present, nor when no initial application is available.
                if (label == null || !label.endsWith(TITLE_SUFFIX) || icon == null) {
                    Application app = ContextHolder.getInstance().getInitialApplication();
                    if (app != null) {
                        // Example: a null label with application label "Game" becomes "Game" plus
                        // the suffix, and a label "Level 2" becomes "Level 2" plus the suffix.
                        if (label == null) {
                            CharSequence defaultLabel = app.getApplicationInfo().loadLabel(app.getPackageManager());
                            label = defaultLabel + TITLE_SUFFIX;
                        } else if (!label.endsWith(TITLE_SUFFIX)) {
                            label += TITLE_SUFFIX;
                        }
                        if (icon == null) {
                            Drawable appIcon = app.getApplicationInfo().loadIcon(app.getPackageManager());
                            if (appIcon != null) {
                                // A BitmapDrawable gives its bitmap directly; other drawables go
                                // through ContextHolder.createIcon with the application's base
                                // context. If loadIcon returns null, the icon stays null.
                                if (appIcon instanceof BitmapDrawable) {
                                    icon = ((BitmapDrawable) appIcon).getBitmap();
                                } else {
                                    icon = ContextHolder.createIcon(appIcon, app.getBaseContext());
                                }
                            }
                        }
                        ActivityManager.TaskDescription newDescription = new ActivityManager.TaskDescription(
                                label, icon, oldDescription.getPrimaryColor());
                        args[1] = newDescription;
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Adds nothing to MethodHook, so serviceDoneExecuting gets only the base hook's handling.
     */
    private static class ServiceDoneHook extends MethodHook {
    }

    /**
     * Handles navigate-up for sandbox targets. A cached package's parent activity becomes a launch
     * intent from ContextHolder, host activities are refused, and other packages go through with
     * only their data URI mapped.
     */
    private static class NavigateUpToHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // While the client process is stopping, every navigate-up is answered false without
            // asking the system.
            if (AltClientProcess.isStopping()) {
                return replyFalseAndHandled();
            }
            int intentIndex = indexOfInstance(args, Intent.class, 0);
            if (intentIndex >= 0 && args.length > intentIndex) {
                Intent intent = (Intent) args[intentIndex];
                // An intent already aimed at a host proxy goes through as is.
                if (isProxyComponent(intent)) {
                    return false;
                }
                fixDataUri(intent);
                // GET_DISABLED_COMPONENTS lets a disabled target be found, so the isEnabled test
                // below can refuse it with false.
                ResolveInfo resolveInfo = pickEnabledResolveInfo(hostContext.getPackageManager().queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS));
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    if (SandboxPackageManager.getInstance().isPackageCached(resolveInfo.activityInfo.packageName)) {
                        if (!resolveInfo.activityInfo.isEnabled()) {
                            return replyFalseAndHandled();
                        }
                        // resolveTargetActivity may set the component itself; the ResolveInfo's
                        // activity is only used when it leaves none.
                        SandboxPackageManager.resolveTargetActivity(hostContext, intent, resolveInfo);
                        if (intent.getComponent() == null) {
                            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name));
                        }
                        // The token is the first IBinder found from index 1; with none, null is
                        // passed.
                        int binderIndex = indexOfInstance(args, IBinder.class, 1);
                        IBinder token = (binderIndex >= 0 ? (IBinder) args[binderIndex] : null);
                        // Options are null and the request code is -1. A non-null launch intent
                        // replaces the original and the call proceeds; a null result ends the call
                        // with a true reply.
                        Intent launchIntent = ContextHolder.getInstance().resolveActivityIntent(
                                token, intent,
                                resolveInfo.activityInfo, null, -1);
                        if (launchIntent != null) {
                            args[intentIndex] = launchIntent;
                            return false;
                        }
                        storeResult(true);
                        return true;
                    } else if (SandboxIntents.isHostPackage(resolveInfo.activityInfo.packageName)) {
                        return replyFalseAndHandled();
                    }
                }
            }
            // Foreign packages, unresolved intents and calls without an Intent argument reach the
            // system, with at most the data URI mapped.
            return false;
        }

        /**
         * Shared exit for refusals: store false and report the call handled.
         */
        protected boolean replyFalseAndHandled() {
            storeResult(false);
            return true;
        }
    }

    /**
     * This hook and the three screen-compat hooks below only defer to the base hook; their entries
     * register the method names without extra handling.
     */
    private static class SetPackageAskScreenCompatHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetPackageAskScreenCompatHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class SetPackageScreenCompatHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetPackageScreenCompatHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Launches a stack of activities through ContextHolder.resolveActivities. Each intent is
     * resolved, sandbox targets are bound to their component, and the surviving intents and their
     * ActivityInfo, kept in matching order, replace the arguments.
     */
    private static class StartActivitiesHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // While the process is stopping, the call is answered 0 and nothing starts.
            if (AltClientProcess.isStopping()) {
                storeResult(0);
                return true;
            }
            int intentsIndex = indexOfInstance(args, Intent[].class, 0);
            // The resolved-types array is taken to sit directly after the Intent array.
            int resolvedTypesIndex = intentsIndex + 1;
            if (intentsIndex >= 0 && args.length > resolvedTypesIndex) {
                Intent[] intents = (Intent[]) args[intentsIndex];
                String[] resolvedTypes = (String[]) args[resolvedTypesIndex];
                // Only the first intent decides whether the whole call passes through as a proxy
                // launch.
                if (intents != null && intents.length > 0 && isProxyComponent(intents[0])) {
                    return false;
                }
                int binderIndex = indexOfInstance(args, IBinder.class, 1);
                IBinder resultTo = (binderIndex >= 0 ? (IBinder) args[binderIndex] : null);
                int optionsIndex = indexOfInstance(args, Bundle.class, 1);
                Bundle options = (optionsIndex >= 0 ? (Bundle) args[optionsIndex] : null);
                List<Intent> intentList = new ArrayList<>();
                List<ActivityInfo> activityInfoList = new ArrayList<>();
                // The loop runs only after the Intent array was found. A later proxy intent is
                // skipped here and so left out of the rebuilt list.
                for (int i = 0; i < intents.length; i++) {
                    if (isProxyComponent(intents[i])) continue;
                    // A resolved type is applied to intent i only when the types array has a
                    // non-null entry at i, which assumes both arrays have the same length.
                    if (resolvedTypes != null && resolvedTypes[i] != null) {
                        intents[i].setDataAndType(intents[i].getData(), resolvedTypes[i]);
                    }
                    fixDataUri(intents[i]);
                    ResolveInfo resolveInfo = pickEnabledResolveInfo(hostContext.getPackageManager().queryIntentActivities(
                            intents[i], PackageManager.GET_DISABLED_COMPONENTS));
                    // Disabled sandbox activities, host-package activities and intents that
                    // resolve to nothing are all dropped from the list; foreign activities are
                    // kept unchanged.
                    if (resolveInfo != null && resolveInfo.activityInfo != null) {
                        if (SandboxPackageManager.getInstance().isPackageCached(resolveInfo.activityInfo.packageName)) {
                            if (!resolveInfo.activityInfo.isEnabled()) {
                                continue;
                            }
                            SandboxPackageManager.resolveTargetActivity(hostContext, intents[i], resolveInfo);
                            if (intents[i].getComponent() == null) {
                                ComponentName cn = new ComponentName(
                                        resolveInfo.activityInfo.packageName,
                                        resolveInfo.activityInfo.name
                                );
                                intents[i].setComponent(cn);
                            }
                            intentList.add(intents[i]);
                            activityInfoList.add(resolveInfo.activityInfo);
                        } else if (!SandboxIntents.isHostPackage(resolveInfo.activityInfo.packageName)) {
                            intentList.add(intents[i]);
                            activityInfoList.add(resolveInfo.activityInfo);
                        }
                    }
                }
                // Example: [sandbox A, host H, foreign F] becomes [A, F] together with their two
                // ActivityInfos.
                if (intentList.size() > 0) {
                    Intent[] intentArray = intentList.toArray(new Intent[0]);
                    ActivityInfo[] activityInfoArray = activityInfoList.toArray(new ActivityInfo[0]);
                    intentArray = ContextHolder.getInstance().resolveActivities(
                            resultTo, intentArray, activityInfoArray, options
                    );
                    // On success, resolvedTypes is rebuilt from each returned intent's own type,
                    // so its length matches the new Intent array, and the call proceeds with both
                    // arrays replaced.
                    if (intentArray != null) {
                        resolvedTypes = new String[intentArray.length];
                        for (int i = 0; i < intentArray.length; i++) {
                            resolvedTypes[i] = intentArray[i].getType();
                        }
                        args[intentsIndex] = intentArray;
                        args[resolvedTypesIndex] = resolvedTypes;
                        return false;
                    }
                }
                // An empty list, or a null from resolveActivities, ends the call with reply 0 and
                // no activity started.
                storeResult(0);
                return true;
            }
            // Without an Intent array and a slot after it, the call goes on untouched.
            return false;
        }
    }

    /**
     * When the package in slot 1 is a cached sandbox package, the host's package name takes its
     * place; any other package name is left as given.
     */
    private static class CheckGrantUriPermissionHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 1 && args[1] instanceof String) {
                String packageName = (String) args[1];
                if (SandboxPackageManager.getInstance().isPackageCached(packageName)) {
                    args[1] = hostContext.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Same rewrite as the hook above, but for the package name in slot 2.
     */
    private static class GrantUriPermissionFromOwnerHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 2 && args[2] instanceof String) {
                String packageName = (String) args[2];
                if (SandboxPackageManager.getInstance().isPackageCached(packageName)) {
                    args[2] = hostContext.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Any String in slot 2 becomes the host package name, whether or not it named a sandbox
     * package.
     */
    private static class CrashApplicationHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 2 && args[2] instanceof String) {
                args[2] = hostContext.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Pass-through, like the other hooks whose beforeInvoke only calls super.
     */
    private static class GetMemoryStateHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetRunningExternalAppsHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Replies with ContextHolder's list of running processes; the system's list is never
     * requested, so callers see only what ContextHolder reports.
     */
    private static class GetRunningAppProcessesHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            storeResult(ContextHolder.getInstance().getRunningProcesses());
            return true;
        }
    }

    private static class ForceStopPackageHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class KillBackgroundProcessesHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * A String in slot 0 is always swapped for the host package name, so the query asks for the
     * host's persisted grants.
     */
    private static class GetPersistedUriPermissionsHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = hostContext.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * URI grants are swallowed: null is stored and the system is never called.
     */
    private static class GrantUriPermissionHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            storeResult(null);
            return true;
        }
    }

    /**
     * From API 17, a String in slot 6 is replaced by the host package name; earlier versions leave
     * the arguments alone.
     */
    private static class HandleIncomingUserHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (Build.VERSION.SDK_INT >= 17) {
                if (args != null && args.length > 6 && args[6] instanceof String) {
                    args[6] = hostContext.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Empty subclass: clearApplicationUserData gets only the base hook's handling.
     */
    private static class ClearAppUserDataHook extends MethodHook {
    }

    /**
     * Routes pending-intent creation through the host. The caller package becomes the host's, only
     * the last intent survives (wrapped for the host), and afterInvoke ties the resulting sender
     * token to the original caller.
     */
    public static class GetIntentSenderHook extends MethodHook {
        /**
         * Set in beforeInvoke and read in afterInvoke of the same call. callerPackage is reset to
         * null first, so a call with another argument shape records nothing.
         */
        private int userId;
        private String callerPackage;
        /**
         * Fetched from the host context on first use and kept for later calls.
         */
        private AlarmManager alarmManager;

        /**
         * Calls the real method directly with the current arguments. The returned sender is turned
         * into a PendingIntent by writing its binder into a Parcel and reading it back with
         * PendingIntent.CREATOR. A failed invoke is printed and, like a null sender, yields null.
         */
        private PendingIntent invokeForPendingIntent(Object receiver, Method method, Object[] args) {
            IInterface intentSender = null;
            try {
                intentSender = (IInterface) method.invoke(receiver, args);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            if (intentSender == null) {
                return null;
            }
            PendingIntent result;
            // The Parcel is recycled in finally, so it goes back to the pool even if reading
            // throws.
            Parcel p = Parcel.obtain();
            try {
                p.writeStrongBinder(intentSender.asBinder());
                // Rewinding to position 0 is required; otherwise CREATOR would start reading after
                // the binder just written.
                p.setDataPosition(0);
                result = PendingIntent.CREATOR.createFromParcel(p);
            } finally {
                p.recycle();
            }
            return result;
        }

        /**
         * AlarmManager.cancel removes alarms whose PendingIntent matches the given one; if the
         * alarm service is unavailable this does nothing.
         */
        private void cancelAlarm(Context hostContext, PendingIntent intent) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) hostContext.getSystemService(Context.ALARM_SERVICE);
            }
            if (alarmManager != null) {
                alarmManager.cancel(intent);
            }
        }

        /**
         * Records app-op ownership of the returned sender token for the original caller and user
         * id. Nothing is recorded unless beforeInvoke saw the expected argument shape.
         */
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, Context hostContext) {
            if (invokeResult instanceof IInterface && callerPackage != null) {
                IBinder token = ((IInterface) invokeResult).asBinder();
                ContextHolder.getInstance().setAppOps(token, callerPackage, userId);
            }
            return super.afterInvoke(receiver, method, args, invokeResult, hostContext);
        }

        /**
         * Expected shape: Integer at 0, caller package at 1, Intent[] at 5, String[] or null at 6,
         * Integer flags at 7. Other shapes go to the base hook unchanged.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            callerPackage = null;
            if (args != null && args.length > 7 && args[0] instanceof Integer && args[1] instanceof String
                    && args[5] instanceof Intent[] && (args[6] == null || args[6] instanceof String[])
                    && args[7] instanceof Integer) {
                this.userId = (Integer) args[0];
                Intent[] intents = (Intent[]) args[5];
                String[] resolvedTypes = (String[]) args[6];
                int flags = (Integer) args[7];
                callerPackage = (String) args[1];
                // From here on the system sees the host as the creator; the original name survives
                // only in callerPackage.
                args[1] = hostContext.getPackageName();
                if (intents.length > 0) {
                    // Only the last intent is kept. Its resolved type is applied when the types
                    // array is long enough to hold it.
                    final Intent targetIntent = intents[intents.length - 1];
                    if (resolvedTypes != null && resolvedTypes.length >= intents.length) {
                        targetIntent.setDataAndType(targetIntent.getData(), resolvedTypes[intents.length - 1]);
                    }
                    flags &= ~0x58;
                    // The array becomes a single wrapped intent and the types array a single null
                    // entry, so both stay the same length.
                    args[5] = new Intent[]{
                            SandboxIntents.wrapActionForHost(userId, targetIntent, callerPackage)
                    };
                    args[6] = new String[]{null};
                    // an update request is turned into cancel-and-recreate
                    if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                        // Example: UPDATE_CURRENT | NO_CREATE becomes CANCEL_CURRENT alone, while
                        // flags without UPDATE_CURRENT keep any NO_CREATE bit as given.
                        flags = (flags & ~(PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT))
                                | PendingIntent.FLAG_CANCEL_CURRENT;
                    }
                    // On one manufacturer's devices (matched by Build.MANUFACTURER) from API 21,
                    // when CANCEL_CURRENT is set, a preliminary call with flags set to NO_CREATE
                    // alone fetches any existing sender. Its alarms are cancelled before the real
                    // call replaces it.
                    if ((flags & PendingIntent.FLAG_CANCEL_CURRENT) != 0 &&
                            "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 21) {
                        // look up the existing sender so its alarms can be cancelled first
                        args[7] = PendingIntent.FLAG_NO_CREATE;
                        PendingIntent pendingIntent = invokeForPendingIntent(receiver, method, args);
                        if (pendingIntent != null) {
                            cancelAlarm(hostContext, pendingIntent);
                        }
                    }
                    // Restores the computed flags; without this line the real call would run with
                    // NO_CREATE and only look up a sender instead of creating one.
                    args[7] = flags;
                }
            }
            // Even the rewritten call is handed to the base hook rather than answered here.
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Pass-through entry for getPackageForToken.
     */
    private static class PackageForTokenHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetActivityClassForTokenHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class StartInstrumentationHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class KillApplicationProcessHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class UnbindBackupAgentHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class BackupAgentCreatedHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class BindBackupAgentHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * peekService uses the start-mode argument layout (no connection slot) and answers null
     * whenever the shared flow refuses the service.
     */
    private static class PeekServiceHook extends AbstractStartServiceHook {

        @Override
        protected boolean isBindMode() {
            return false;
        }

        @Override
        protected boolean replyAndHandled() {
            storeResult(null);
            return true;
        }

        /**
         * userId here receives the container pid from AbstractStartServiceHook. A vuid for the
         * service's package, process and class is computed from it before wrapping.
         */
        @Override
        protected Intent createProxyIntent(int userId, Intent originIntent, ServiceInfo serviceInfo) {
            int vuid = ContextHolder.getInstance().resolvePackageUid(
                    userId, serviceInfo.packageName, serviceInfo.processName, serviceInfo.name
            );
            return SandboxIntents.wrapServiceWithType(userId, originIntent, serviceInfo, vuid);
        }
    }

    private static class UnbindFinishedHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class PublishServiceHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * The connection is wrapped by ServiceConnectionManager. That wrapped object is both forwarded
     * to the system and removed from ContextHolder's records.
     */
    private static class UnbindServiceHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IServiceConnection) {
                IServiceConnection innerConnection = (IServiceConnection) args[0];
                if (innerConnection != null) {
                    args[0] = ServiceConnectionManager.getInstance().wrapConnection(innerConnection);
                    ContextHolder.getInstance().removeServiceConnection((IServiceConnection) args[0]);
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * bindService and bindServiceInstance use the bind layout, with the connection two slots after
     * the intent, and reply 0 when the shared flow refuses.
     */
    private static class BindServiceHook extends AbstractStartServiceHook {

        @Override
        protected boolean isBindMode() {
            return true;
        }

        @Override
        protected boolean replyAndHandled() {
            storeResult(0);
            return true;
        }

        @Override
        protected Intent createProxyIntent(int userId, Intent originIntent, ServiceInfo serviceInfo) {
            // A component listed in componentBinders is logged as a warning and sent to the dummy
            // service in the hosted package instead of to a container proxy.
            if (componentBinders.containsKey(originIntent.getComponent())) {
                MyLog.w("<bindService> %s", originIntent.getComponent());
                return new Intent().setComponent(new ComponentName(
                        AltClientProcess.getHostedPackage(),
                        "com.gameassist.ui.proxy.DummyService"
                ));
            } else {
                MyLog.w("<bindService> createProxyIntent for %s", serviceInfo);
            }
            // Otherwise the same vuid-based wrapping as peekService is used, with the container
            // pid arriving as userId.
            int vuid = ContextHolder.getInstance().resolvePackageUid(
                    userId, serviceInfo.packageName, serviceInfo.processName, serviceInfo.name);
            return SandboxIntents.wrapServiceWithType(userId, originIntent, serviceInfo, vuid);
        }
    }

    /**
     * Keeps foreground state away from the system. The notification is rewritten for the host and
     * queued in ServiceConnectionManager, and the call is answered null.
     */
    private static class SetServiceForegroundHook extends MethodHook {

        /**
         * Below API 19 a content view is assumed. From 19 it counts when contentView is set or the
         * extras ask for the view to be rebuilt.
         */
        private boolean hasContentView(Notification notification) {
            return Build.VERSION.SDK_INT < 19 || notification.contentView != null
                    || notification.extras.getBoolean("android.rebuild.contentView");
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Slot 4 must be Boolean or Integer. From API 24 it is read as an int where only 1
            // means remove; below 24 it is read as a Boolean.
            if (args != null && args.length > 4 && args[0] instanceof ComponentName && args[1] instanceof ServiceConnectionManager.ServiceToken
                    && args[2] instanceof Integer && (args[3] == null || args[3] instanceof Notification)
                    && (args[4] instanceof Boolean || args[4] instanceof Integer)) {
                ComponentName name = (ComponentName) args[0];
                int flags = (Integer) args[2];
                Notification notification = (Notification) args[3];
                boolean removeNotification;
                if (Build.VERSION.SDK_INT >= 24) {
                    removeNotification = (Integer) args[4] == 1;
                } else {
                    removeNotification = (Boolean) args[4];
                }
                // Services of the hosted package itself pass through untouched.
                if (TextUtils.equals(name.getPackageName(), AltClientProcess.getHostedPackage())) {
                    return false;
                }
                // True only with non-zero flags, a notification that has a content view, and a
                // non-zero small icon; a null notification always gives false.
                boolean isBindService = flags != 0 && notification != null
                        && hasContentView(notification) && notification.icon != 0;
                if (notification != null) {
                    // ENABLE_PROCESS_HOOK chooses between finishing the notification and a full
                    // rewrite that also takes the flags.
                    if (SandboxConstants.ENABLE_PROCESS_HOOK) {
                        notification = NotificationRewriter.finishNotification(
                                hostContext,
                                name.getPackageName(),
                                notification,
                                true
                        );
                    } else {
                        notification = NotificationRewriter.rewriteNotification(
                                hostContext,
                                name.getPackageName(),
                                flags,
                                null,
                                notification,
                                true
                        );
                    }
                }
                // Queued under the original component name even when the notification is null, so
                // removal requests are queued as well.
                ServiceConnectionManager.getInstance().enqueueNotification(
                        name, isBindService, flags, notification, removeNotification);
                storeResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * For cached sandbox packages the answer comes from ContextHolder.isServiceRunning with the
     * given flags, or false for a disabled service. Host-package services answer false unless the
     * process is stopping. Anything else goes to the base hook.
     */
    private static class StopServiceTokenHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 2 && args[0] instanceof ComponentName && args[1] instanceof ServiceConnectionManager.ServiceToken
                    && args[2] instanceof Integer) {
                ComponentName name = (ComponentName) args[0];
                ServiceConnectionManager.ServiceToken token = (ServiceConnectionManager.ServiceToken) args[1];
                int flags = (Integer) args[2];
                ResolveInfo resolveInfo = pickEnabledResolveInfo(hostContext.getPackageManager().queryIntentServices(new Intent().setComponent(name), PackageManager.GET_DISABLED_COMPONENTS));
                if (resolveInfo != null && resolveInfo.serviceInfo != null) {
                    // The cache test uses the component's package, while the host test below uses
                    // the resolved service's package.
                    if (SandboxPackageManager.getInstance().isPackageCached(name.getPackageName())) {
                        if (resolveInfo.serviceInfo.isEnabled()) {
                            storeResult(ContextHolder.getInstance().isServiceRunning(
                                    resolveInfo.serviceInfo.processName, name, flags));
                        } else {
                            storeResult(false);
                        }
                        return true;
                    } else if (SandboxIntents.isHostPackage(resolveInfo.serviceInfo.packageName)) {
                        // While stopping, host services fall through to the base hook instead of
                        // being answered false.
                        if (!AltClientProcess.isStopping()) {
                            storeResult(false);
                            return true;
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Answers stopService for sandbox services: 1 when ContextHolder reports the service running,
     * 0 when it is not running or is disabled. Host services get -1. The resolved type is applied
     * and the data URI mapped before resolution.
     */
    private static class StopServiceHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 2 && args[1] instanceof Intent
                    && (args[2] == null || args[2] instanceof String)) {
                Intent intent = (Intent) args[1];
                String resolvedType = (String) args[2];
                if (resolvedType != null) {
                    intent.setDataAndType(intent.getData(), resolvedType);
                }
                fixDataUri(intent);
                ResolveInfo resolveInfo = pickEnabledResolveInfo(hostContext.getPackageManager().queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS));
                if (resolveInfo != null && resolveInfo.serviceInfo != null) {
                    if (SandboxPackageManager.getInstance().isPackageCached(resolveInfo.serviceInfo.packageName)) {
                        if (resolveInfo.serviceInfo.isEnabled()) {
                            storeResult(ContextHolder.getInstance().isServiceRunning(
                                    resolveInfo.serviceInfo.processName,
                                    new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name),
                                    -1) ? 1 : 0);
                        } else {
                            storeResult(0);
                        }
                        return true;
                    } else if (SandboxIntents.isHostPackage(resolveInfo.serviceInfo.packageName)) {
                        storeResult(-1);
                        return true;
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * startService replies null when refused, and wraps the intent for the host with the container
     * pid passed as userId.
     */
    private static class StartServiceHook extends AbstractStartServiceHook {

        @Override
        protected boolean isBindMode() {
            return false;
        }

        @Override
        protected boolean replyAndHandled() {
            storeResult(null);
            return true;
        }

        @Override
        protected Intent createProxyIntent(int userId, Intent originIntent, ServiceInfo serviceInfo) {
            return SandboxIntents.wrapServiceForHost(userId, originIntent, serviceInfo);
        }
    }

    /**
     * Shared handling of startService, bindService and peekService: redirects services of sandboxed
     * packages to a container process, or to a proxy service when one is registered.
     */
    private abstract static class AbstractStartServiceHook extends MethodHook {
        /**
         * Reset at the start of every beforeInvoke and again before each reply or deferral there.
         * afterInvoke only changes the reply when this field is non-null.
         */
        private ServiceInfo serviceInfo = null;

        protected abstract Intent createProxyIntent(int userId, Intent originIntent, ServiceInfo serviceInfo);

        /**
         * A ComponentName reply is swapped for serviceInfo's package and class only when
         * serviceInfo is set; every other reply, including null, is returned as is.
         */
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, Context hostContext) {
            return invokeResult instanceof ComponentName && serviceInfo != null
                    ? new ComponentName(serviceInfo.packageName, serviceInfo.name) : invokeResult;
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            serviceInfo = null;
            // While stopping, the subclass reply (null or 0) ends the call.
            if (AltClientProcess.isStopping()) {
                return replyAndHandled();
            }
            if (args != null) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < args.length; i++) {
                    if (builder.length() > 0) {
                        builder.append(" , ");
                    }
                    builder.append(args[i]);
                }
                // All arguments are joined with " , " into one info log line before any parsing.
                MyLog.i("<abstractStartService>(%s)", builder.toString());
                int intentIndex = indexOfInstance(args, Intent.class, 0);
                // Start mode needs the intent and its type slot; bind mode also needs the
                // connection. Example: with the intent at 1, bind mode needs more than 3 arguments
                // and start mode more than 2.
                if (args.length > (isBindMode() ? 2 : 1) + intentIndex
                        && (args[intentIndex + 1] == null || args[intentIndex + 1] instanceof String)) {
                    Intent intent = (Intent) args[intentIndex];
                    String resolvedType = (String) args[intentIndex + 1];
                    if (resolvedType != null) {
                        intent.setDataAndType(intent.getData(), resolvedType);
                    }
                    fixDataUri(intent);
                    // The connection is replaced by its ServiceConnectionManager proxy before any
                    // branch, so both the proxy path and the container path work with the wrapper.
                    if (isBindMode()) {
                        IServiceConnection connection = (IServiceConnection) args[intentIndex + 2];
                        MyLog.d("<abstractStartService> bind service ... %s", connection);
                        if (connection != null) {
                            args[intentIndex + 2] = ServiceConnectionManager.getInstance().proxyConnection(connection);
                        }
                    }
                    // A proxy service registered for the intent takes priority over package
                    // resolution. The intent is retargeted to the dummy service, which is also
                    // stored in the "ComponentName" extra, and its package is set to the hosted
                    // one.
                    IBinder proxy = ServiceConnectionManager.getInstance().findProxyService(intent);
                    MyLog.w("<abstractStartService> proxy = %s", proxy);
                    if (proxy != null) {
                        ComponentName dummyService = new ComponentName(AltClientProcess.getHostedPackage(),
                                "com.gameassist.ui.proxy.DummyService");
                        intent.setComponent(dummyService).putExtra("ComponentName", dummyService);
                        intent.setPackage(AltClientProcess.getHostedPackage());
                        // Only a bind call has a connection in this slot. The proxy binder is
                        // connected to it directly, and the connection is recorded under this
                        // process's vpid with the dummy component.
                        if (args[intentIndex + 2] instanceof IServiceConnection) {
                            MyLog.w("<abstractStartService> use proxy(%s) for %s", proxy, intent);
                            ServiceConnectionManager.getInstance().connectProxy((IServiceConnection) args[intentIndex + 2], proxy);
                            ContextHolder.getInstance().addServiceConnection((IServiceConnection) args[intentIndex + 2],
                                    AltClientProcess.getVpid(), dummyService);
                            // The slot after the connection is read as bind flags. It is only
                            // forwarded when present. A null slot leaves the stored flags
                            // untouched. Android 14 passes them as a long.
                            if (args[intentIndex + 3] != null) {
                                ServiceConnectionManager.getInstance().setServiceFlags(dummyService, ((Number) args[intentIndex + 3]).intValue());
                            }
                        } else {
                            MyLog.w("<abstractStartService> No proxy service connection for %s", intent);
                        }
                    } else {
                        MyLog.w("<abstractStartService> bind(%s), sc(%s),use original[%s]", isBindMode(),
                                args[intentIndex + 2] instanceof IServiceConnection, intent);
                        // Without a proxy, the intent is resolved against the host package
                        // manager, disabled services included.
                        ResolveInfo resolveInfo = pickEnabledResolveInfo(hostContext.getPackageManager().queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS));
                        if (resolveInfo != null && resolveInfo.serviceInfo != null) {
                            serviceInfo = resolveInfo.serviceInfo;
                            if (SandboxPackageManager.getInstance().isPackageCached(serviceInfo.packageName)) {
                                if (!serviceInfo.isEnabled()) {
                                    serviceInfo = null;
                                    return replyAndHandled();
                                }
                                // Asks ContextHolder for the container process, passing a
                                // description of the service. A negative result is logged as a
                                // failure to start it, and the call is refused.
                                int pid = ContextHolder.getInstance().updatePermissionState(serviceInfo.packageName,
                                        serviceInfo.processName, true, SandboxIntents.describeService(serviceInfo, intent));
                                if (pid < 0) {
                                    MyLog.e("Failed to start container process for %s, errorCode = %d",
                                            serviceInfo.processName, pid);
                                    return replyAndHandled();
                                }
                                // The subclass builds the proxy intent from the container pid,
                                // using the original intent as its source.
                                args[intentIndex] = createProxyIntent(pid, intent, serviceInfo);
                                if (isBindMode()) {
                                    ContextHolder.getInstance().addServiceConnection((IServiceConnection) args[intentIndex + 2], pid,
                                            new ComponentName(serviceInfo.packageName, serviceInfo.name));
                                    // Bind flags are stored for the intent's component, or for the
                                    // resolved service when the intent is implicit, before any
                                    // change to the forwarded value.
                                    if (args[intentIndex + 3] != null) {
                                        ComponentName component = intent.getComponent();
                                        ComponentName name = component == null
                                                ? new ComponentName(serviceInfo.packageName, serviceInfo.name) : component;
                                        ServiceConnectionManager.getInstance().setServiceFlags(name, ((Number) args[intentIndex + 3]).intValue());
                                        // Example of the rule below: flags 0x80000021 go to the
                                        // system as 0x00000021, while the stored copy keeps bit
                                        // 31.
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            int flags = ((Number) args[intentIndex + 3]).intValue();
                                            // the top bit is cleared before handing the flags to the system
                                            if ((0x80000000 & flags) != 0) {
                                                args[intentIndex + 3] = flags & 0x7fffffff;
                                            }
                                        }
                                    }
                                } else {
                                    // A started service has flags 1 stored for its component.
                                    ComponentName component = intent.getComponent();
                                    ComponentName name = component == null
                                            ? new ComponentName(serviceInfo.packageName, serviceInfo.name) : component;
                                    ServiceConnectionManager.getInstance().setServiceFlags(name, 1);
                                }
                            } else if (SandboxBlockRules.shouldBlockIntent(serviceInfo.packageName, intent)) {
                                serviceInfo = null;
                                return replyAndHandled();
                            }
                        }
                    }
                }
            }
            serviceInfo = null;
            return super.beforeInvoke(receiver, method, args, hostContext);
        }

        /**
         * Decides the argument layout: true means a connection follows the type slot and bind
         * flags follow that.
         */
        protected abstract boolean isBindMode();

        /**
         * Stores the reply used when a call is refused and returns true.
         */
        protected abstract boolean replyAndHandled();
    }

    private static class GetRunningServiceControlPanelHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class PublishContentProvidersHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class RemoveContentProviderExternalHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class RemoveContentProviderHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Differs only in reading the authority from slot 0; the shared beforeInvoke picks that slot
     * with an instanceof test on this class.
     */
    private static class GetContentProviderExternalHook extends ContentProviderHook {
    }

    /**
     * Redirects provider lookups for cached sandbox packages to a container authority and wraps
     * every returned provider. providerInfo and authority carry the lookup from beforeInvoke to
     * afterInvoke.
     */
    private static class ContentProviderHook extends MethodHook {

        private ProviderInfo providerInfo;
        private String authority;

        /**
         * For a redirected lookup with a returned holder, the holder's provider is replaced by
         * ContextHolder's provider for the real ProviderInfo, wrapped under the init package. Its
         * info is set back to that real ProviderInfo in place of the one returned for the
         * container authority. When the holder has no provider, only the info is replaced.
         * Unredirected lookups get their provider wrapped under the requested authority.
         */
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, Context hostContext) {
            IInterface provider = IActivityManager.ContentProviderHolder.provider.get(invokeResult);
            if (providerInfo != null && invokeResult != null) {
                if (provider != null) {
                    String initPackage = AltClientProcess.getInitPackage();
                    IInterface providerProxy = ContextHolder.getInstance()
                            .getContentProvider(providerInfo);
                    // If ContextHolder has no provider for that info, the holder is returned as
                    // the system filled it.
                    if (providerProxy != null) {
                        providerProxy = HookManager.wrapNamedProvider(
                                hostContext,
                                initPackage,
                                providerProxy
                        );
                        IActivityManager.ContentProviderHolder.provider.set(invokeResult, providerProxy);
                        IActivityManager.ContentProviderHolder.info.set(invokeResult, providerInfo);
                    }
                } else {
                    IActivityManager.ContentProviderHolder.info.set(invokeResult, providerInfo);
                }
            } else {
                if (provider != null) {
                    provider = HookManager.wrapProvider(
                            hostContext,
                            authority,
                            provider
                    );
                    IActivityManager.ContentProviderHolder.provider.set(invokeResult, provider);
                }
            }
            return super.afterInvoke(receiver, method, args, invokeResult, hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Both fields are cleared first, so a refused or unredirected call cannot leave the
            // previous lookup's values for afterInvoke.
            providerInfo = null;
            authority = null;
            if (AltClientProcess.isStopping()) {
                storeResult(null);
                return true;
            }
            // Android 10 put the calling package before the authority.
            int name = this instanceof GetContentProviderExternalHook ? 0 : Build.VERSION.SDK_INT >= 29 ? 2 : 1;
            // Example: getContentProviderExternal reads slot 0, and getContentProvider reads slot
            // 1, or slot 2 from API 29.
            if (args != null && args.length > name && args[name] != null && args[name] instanceof String) {
                authority = (String) args[name];
                // Globally blocked authorities get a null holder without a system call.
                if (SandboxBlockRules.isGlobalBlocked(authority)) {
                    storeResult(null);
                    return true;
                }
                ProviderInfo providerInfo = hostContext.getPackageManager()
                        .resolveContentProvider(authority, PackageManager.GET_DISABLED_COMPONENTS);
                if (providerInfo != null) {
                    if (SandboxPackageManager.getInstance()
                            .isPackageCached(providerInfo.packageName)) {
                        // A disabled sandbox provider, or a container that fails to start, yields
                        // a null holder.
                        if (!providerInfo.isEnabled()) {
                            storeResult(null);
                            return true;
                        }
                        int pid = ContextHolder.getInstance()
                                .updatePermissionState(providerInfo.packageName,
                                        providerInfo.processName, true,
                                        SandboxIntents.describeProvider(providerInfo));
                        if (pid < 0) {
                            MyLog.e("<getContentProvider> Failed to start container "
                                            + "process for %s, errorCode = %d",
                                    providerInfo.processName, pid);
                            storeResult(null);
                            return true;
                        }
                        // Remembered for afterInvoke, and then the authority is replaced by the
                        // container's authority for that pid.
                        this.providerInfo = providerInfo;
                        args[name] = SandboxIntents.getProviderAuthority(pid);
                    } else if (SandboxIntents.isHostPackage(providerInfo.packageName)) {
                        if (TextUtils.isEmpty(providerInfo.authority)) {
                            MyLog.e("<getContentProvider> access proxy provider ,null "
                                    + "auth forbidden");
                            storeResult(null);
                            return true;
                        }
                        if (!providerInfo.authority.startsWith(
                                "com.ixtatec.assistant.")
                                && !providerInfo.authority.startsWith(
                                providerInfo.packageName + ".mod")) {
                            MyLog.e("<getContentProvider> access proxy provider "
                                    + "<%s> is forbidden", providerInfo.authority);
                            storeResult(null);
                            return true;
                        } else {
                            MyLog.e("<getContentProvider> access proxy provider "
                                    + "<%s> is ok ...", providerInfo.authority);
                        }
                    }
                }
            }
            // Lookups not refused above go to the system, with the authority replaced only for
            // sandbox providers.
            return false;
        }
    }

    private static class GetProcessesInErrorStateHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Answers getServices from ContextHolder, using slot 0 as the flag; the system is not asked.
     */
    private static class GetServicesHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            boolean isHandled;
            if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof Integer) {
                int flag = (Integer) args[0];
                int maxNum = (Integer) args[1];
                List<?> result = ContextHolder.getInstance().getRunningServices(flag);
                storeResult(result);
                isHandled = true;
            } else {
                isHandled = super.beforeInvoke(receiver, method, args, hostContext);
            }
            return isHandled;
        }
    }

    /**
     * Answers from ContextHolder. From API 24 the list is wrapped in a ParceledListSlice built by
     * reflection; below that it is returned as a plain list.
     */
    private static class GetRecentTasksHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            boolean isHandled;
            if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof Integer) {
                int maxNum = (Integer) args[0];
                int flag = (Integer) args[1];
                List<ActivityManager.RecentTaskInfo> result
                        = ContextHolder.getInstance().getRecentTasks(maxNum, flag);
                if (Build.VERSION.SDK_INT >= 24) {
                    storeResult(ParceledListSliceJellyBeanMR2.ctor.newInstance(result));
                } else {
                    storeResult(result);
                }
                isHandled = true;
            } else {
                isHandled = super.beforeInvoke(receiver, method, args, hostContext);
            }
            return isHandled;
        }
    }

    /**
     * Answers from ContextHolder with slot 0 as the task limit; the system is not asked.
     */
    private static class GetTasksHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            boolean isHandled;
            if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof Integer) {
                int maxNum = (Integer) args[0];
                int flag = (Integer) args[1];
                List<?> result = ContextHolder.getInstance().getRunningTasks(maxNum);
                storeResult(result);
                isHandled = true;
            } else {
                isHandled = super.beforeInvoke(receiver, method, args, hostContext);
            }
            return isHandled;
        }
    }

    private static class AddAppTaskHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class GetAppTasksHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * For a token ContextHolder knows, replies with a ComponentName built from the record's userId
     * as package and pluginKey as class. Both must be non-null; otherwise the base hook handles
     * the call.
     */
    private static class GetCallingActivityHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                IBinder token = (IBinder) args[0];
                ContextHolder.ActivityRecord r = ContextHolder.getInstance().getActivityRecord(token);
                if (r != null && r.userId != null && r.pluginKey != null) {
                    storeResult(new ComponentName(r.userId, r.pluginKey));
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * A known token is answered with the record's userId string, which may itself be null; unknown
     * tokens go to the base hook.
     */
    private static class GetCallingPackageHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                IBinder token = (IBinder) args[0];
                ContextHolder.ActivityRecord r = ContextHolder.getInstance().getActivityRecord(token);
                if (r != null) {
                    storeResult(r.userId);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Rewrites the intent in slot 1 the same way BroadcastIntentHook rewrites a broadcast, without
     * its blocking steps, and always lets the call proceed.
     */
    private static class UnbroadcastIntentHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 1 && args[1] instanceof Intent) {
                Intent intent = (Intent) args[1];
                fixDataUri(intent);
                // A shortcut intent converted by ContextHolder replaces the original. Otherwise,
                // explicit and package-bound intents for sandbox packages, and allowed implicit
                // intents, are wrapped for the host.
                Intent launchIntent = ContextHolder.getInstance().processShortcutIntent(intent);
                if (launchIntent != null) {
                    args[1] = launchIntent;
                } else {
                    ComponentName component = intent.getComponent();
                    String pkg = intent.getPackage();
                    if (component != null) {
                        if (SandboxPackageManager.getInstance().isPackageCached(component.getPackageName())) {
                            args[1] = SandboxIntents.wrapReceiverForHost(component, intent);
                        }
                    } else if (pkg != null) {
                        if (SandboxPackageManager.getInstance().isPackageCached(pkg)) {
                            args[1] = SandboxIntents.wrapIntentForPackage(pkg, intent);
                        }
                    } else {
                        // For an implicit intent pkg is null here, so the wrap is made without a
                        // package.
                        if (ContextHolder.getInstance().isIntentAllowed(intent)) {
                            args[1] = SandboxIntents.wrapIntentForPackage(pkg, intent);
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Rewrites broadcasts so sandbox receivers are reached through host wrappers, swallows blocked
     * broadcasts and shortcut requests with reply 0, and drops the receiver permission from
     * wrapped broadcasts.
     */
    private static class BroadcastIntentHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (AltClientProcess.isStopping()) {
                storeResult(0);
                return true;
            }
            // At least 1, so a missing Intent (-1) still tests slot 1. Example: broadcastIntent
            // with the intent in slot 1 gives 1, and broadcastIntentWithFeature with the feature
            // in slot 1 and the intent in slot 2 gives 2.
            int at = Math.max(indexOfInstance(args, Intent.class, 0), 1);
            // Six slots after the intent are required, so the permission slot at+6 exists.
            if (args != null && args.length > at + 6 && args[at] instanceof Intent
                    && (args[at + 1] == null || args[at + 1] instanceof String)) {
                Intent intent = (Intent) args[at];
                String resolvedType = (String) args[at + 1];
                IInterface caller = (IInterface) args[at + 2];
                if (resolvedType != null) {
                    intent.setDataAndType(intent.getData(), resolvedType);
                }
                fixDataUri(intent);

                // An intent that IntentBlocker handles is not broadcast; the reply is 0.
                if (!IntentBlocker.handleIntent(intent)) {
                    Intent launchIntent = ContextHolder.getInstance().processShortcutIntent(intent);
                    if (launchIntent != null) {
                        // Shortcut intents are answered 0 without broadcasting unless
                        // FORCE_NATIVE_LOAD is set, in which case the launch intent is broadcast
                        // in their place.
                        if (!SandboxConstants.FORCE_NATIVE_LOAD) {
                            storeResult(0);
                            return true;
                        }
                        args[at] = launchIntent;
                    } else {
                        ComponentName component = intent.getComponent();
                        String pkg = intent.getPackage();
                        if (component != null) {
                            if (SandboxPackageManager.getInstance().isPackageCached(component.getPackageName())) {
                                // When a selector is present, the component's package is set
                                // explicitly before wrapping.
                                if (intent.getSelector() != null) {
                                    intent.setPackage(component.getPackageName());
                                }
                                args[at] = SandboxIntents.wrapReceiverForHost(component, intent);
                            }
                        } else if (pkg != null) {
                            if (SandboxPackageManager.getInstance().isPackageCached(pkg)) {
                                args[at] = SandboxIntents.wrapIntentForPackage(pkg, intent);
                            }
                        } else {
                            // Implicit broadcasts go to the host wrapper only when ContextHolder
                            // allows them. A not-allowed broadcast whose action is globally
                            // allowed is answered 0 and not sent; any other goes out unchanged.
                            if (ContextHolder.getInstance().isIntentAllowed(intent)) {
                                args[at] = SandboxIntents.wrapIntentForPackage(pkg, intent);
                            } else if (intent.getAction() != null
                                    && SandboxBlockRules.isGlobalAllowed(intent.getAction())) {
                                storeResult(0);
                                return true;
                            }
                        }
                    }
                    // A receiver permission (slot 7 of broadcastIntent), as a single String or as
                    // an array, is dropped only from a broadcast wrapped for the host, whose
                    // receivers can't hold the game's permissions; one that goes to the system
                    // unchanged keeps it.
                    if (args[at] != intent && (args[at + 6] instanceof String || args[at + 6] instanceof String[])) {
                        // Reference comparison tells whether a wrapper replaced the intent; for
                        // example, an implicit broadcast that went out unchanged keeps its
                        // permission.
                        args[at + 6] = null;
                    }
                } else {
                    storeResult(0);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A receiver that ContextHolder still holds as pending is finished there and answered null;
     * otherwise the base hook handles the finish.
     */
    private static class FinishReceiverHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                IBinder binder = (IBinder) args[0];
                if (ContextHolder.getInstance().finishPendingReceiver(binder)) {
                    storeResult(null);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * ContextHolder drops its record of the receiver, and the unregister still goes to the base
     * hook.
     */
    private static class UnregisterReceiverHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IInterface) {
                IInterface receiverList = (IInterface) args[0];
                ContextHolder.getInstance().unregisterReceiver(receiverList);
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Registers receivers under the host. The caller package is swapped for the host's,
     * ContextHolder records a proxy for the receiver, the filter's actions pass through
     * SandboxPackageManager, and any returned sticky intent is filtered for the caller.
     */
    private static class RegisterReceiverHook extends MethodHook {

        /**
         * Set in beforeInvoke and read in afterInvoke; it lives on the instance, not per thread.
         */
        private String callerPackage;

        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, Context hostContext) {
            // Any Intent reply is filtered through ContextHolder for the original caller package.
            if (invokeResult instanceof Intent) {
                invokeResult = ContextHolder.getInstance().filterIntent(callerPackage, (Intent) invokeResult);
            }
            return super.afterInvoke(receiver, method, args, invokeResult, hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            IInterface caller = null;
            IntentFilter filter = null;
            // From API 15 the caller package is read at 1, the receiver at 2 and the filter at 3,
            // with slot 4 cleared. Below 15 the receiver is at 1, the filter at 2 and slot 3
            // cleared, and the caller is taken to be the init package.
            if (Build.VERSION.SDK_INT >= 15) {
                if (args != null && args.length > 4) {
                    callerPackage = (String) args[1];
                    args[1] = hostContext.getPackageName();
                    caller = (IInterface) args[2];
                    filter = (IntentFilter) args[3];
                    args[4] = null;
                }
            } else {
                if (args != null && args.length > 3) {
                    callerPackage = AltClientProcess.getInitPackage();
                    caller = (IInterface) args[1];
                    filter = (IntentFilter) args[2];
                    args[3] = null;
                }
            }
            // ContextHolder receives the unfiltered filter. Only the filter sent to the system is
            // rewritten, and only when it has at least one action and the rewrite returns
            // non-null.
            if (caller != null) {
                ContextHolder.getInstance().registerReceiverProxy(caller, filter);
                if (filter.countActions() > 0) {
                    filter = SandboxPackageManager.getInstance().filterIntent(filter);
                    if (filter != null) {
                        if (Build.VERSION.SDK_INT >= 15) {
                            args[3] = filter;
                        } else {
                            args[2] = filter;
                        }
                    }
                }
            }
            // Always lets registration proceed with the edited arguments.
            return false;
        }
    }

    /**
     * Detaches the token in ContextHolder before finishActivity runs, and applies a close
     * animation after it.
     */
    private static class FinishActivityHook extends MethodHook {

        /**
         * Acts when ContextHolder.handleActivityStop returns a theme resource above 0: that
         * theme's window animation style supplies the close enter and exit animations. An
         * unresolved attribute leaves the transition alone, and a missing animation id is read as
         * 0.
         */
        private void applyCloseAnimation(IBinder token) {
            if (token != null) {
                ContextHolder shimManager = ContextHolder.getInstance();
                ContextHolder.ActivityRecord r = shimManager.getActivityRecord(token);
                if (r != null && r.activity != null) {
                    int overrideThemeRes = shimManager.handleActivityStop(
                            r.activity.getTaskId(), token, -1, true);
                    if (overrideThemeRes > 0) {
                        TypedValue tv = new TypedValue();
                        Resources.Theme theme = r.activity.getResources().newTheme();
                        theme.applyStyle(overrideThemeRes, true);
                        if (theme.resolveAttribute(android.R.attr.windowAnimationStyle, tv, true)) {
                            TypedArray ta = theme.obtainStyledAttributes(tv.data, new int[]{
                                    android.R.attr.activityCloseEnterAnimation,
                                    android.R.attr.activityCloseExitAnimation
                            });
                            r.activity.overridePendingTransition(ta.getResourceId(0, 0),
                                    ta.getResourceId(1, 0));
                            ta.recycle();
                        }
                    }
                }
            }
        }

        /**
         * Runs whatever the real call replied.
         */
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                applyCloseAnimation((IBinder) args[0]);
            }
            return super.afterInvoke(receiver, method, args, invokeResult, hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                ContextHolder.getInstance().detachBinder((IBinder) args[0]);
            }
            // Always lets the finish reach the system.
            return false;
        }
    }

    private static class StartActivityFromRecentsHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Always replies false; the system is never asked for the next matching activity.
     */
    private static class StartNextMatchingActivityHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            storeResult(false);
            return true;
        }
    }

    /**
     * Replaces the whole StartActivityHook flow without calling it. Only the String in slot 0
     * becomes the host package name before the call proceeds, and the inherited afterInvoke still
     * runs.
     */
    private static class StartVoiceActivityHook extends StartActivityHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = hostContext.getPackageName();
            }
            return false;
        }
    }

    /**
     * Prepares sender launches. It ensures a fill-in intent exists, supplies open-animation
     * options from the calling activity's theme when none were given, and attaches the caller
     * token and options to the fill-in intent.
     */
    private static class StartActivityIntentSenderHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            if (args != null && args.length > 4 && args[1] instanceof IntentSender
                    && (args[2] == null || args[2] instanceof Intent) && args[4] instanceof IBinder) {
                IBinder resultTo = (IBinder) args[4];
                Intent fillInIntent = (Intent) args[2];
                // A missing fill-in intent is replaced by an empty one, so attachCallerInfo always
                // has an intent to write into.
                if (fillInIntent == null) {
                    fillInIntent = new Intent();
                    args[2] = fillInIntent;
                }
                Bundle options = null;
                // Options sit in slot 9 and are only handled from API 16 with at least 10
                // arguments.
                if (args.length >= 10 && Build.VERSION.SDK_INT >= 16) {
                    if (args[9] == null) {
                        ContextHolder.ActivityRecord r = ContextHolder.getInstance().getActivityRecord(resultTo);
                        if (r != null && r.activity != null) {
                            TypedValue tv = new TypedValue();
                            if (r.activity.getTheme().resolveAttribute(
                                    android.R.attr.windowAnimationStyle, tv, true)) {
                                TypedArray ta = r.activity.getTheme().obtainStyledAttributes(
                                        tv.data, new int[]{
                                                android.R.attr.activityOpenEnterAnimation,
                                                android.R.attr.activityOpenExitAnimation
                                        }
                                );
                                // Built with the initial application's base context and the
                                // resolved open-animation ids, which are 0 when an attribute is
                                // missing.
                                ActivityOptions ao = ActivityOptions.makeCustomAnimation(
                                        ContextHolder.getInstance()
                                                .getInitialApplication().getBaseContext(),
                                        ta.getResourceId(0, 0),
                                        ta.getResourceId(1, 0)
                                );
                                args[9] = ao.toBundle();
                                ta.recycle();
                            }
                        }
                    }
                    // Options given by the caller are kept as they are and passed to
                    // attachCallerInfo.
                    if (args[9] instanceof Bundle) {
                        options = (Bundle) args[9];
                    }
                }
                SandboxIntents.attachCallerInfo(fillInIntent, resultTo, options);
                MyLog.w("<startActivityIntentSender> resultTo:%s", resultTo);
            }
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Like the three subclasses below, it only defers to StartActivityHook, so each method name
     * gets its own instance of that flow.
     */
    private static class StartActivityWithConfigHook extends StartActivityHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class StartActivityAndWaitHook extends StartActivityHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class StartActivityAsCallerHook extends StartActivityHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    private static class StartActivityAsUserHook extends StartActivityHook {

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            return super.beforeInvoke(receiver, method, args, hostContext);
        }
    }

    /**
     * Rewrites activity launches. Sandbox targets become launch intents from ContextHolder, host
     * activities are refused with -1, foreign targets get their file URIs mapped, and a sandbox
     * launch's theme transition is applied afterwards.
     */
    private static class StartActivityHook extends MethodHook {
        /**
         * Per-thread, so a launch on one thread never reads the target of a launch on another.
         * Both values are set only on the sandbox path and cleared at the start of each call.
         */
        private ThreadLocal<IBinder> pendingResultBinder = new ThreadLocal<>();
        private ThreadLocal<ActivityInfo> pendingActivityInfo = new ThreadLocal<>();

        /**
         * Skipped when args is null or its last element is a Bundle. Otherwise, when the result
         * activity belongs to the target's package and the target declares a theme, that theme's
         * open animations override the pending transition. Example: an activity of package P
         * starting another P activity themed T animates with T's animations.
         */
        private void applyThemeTransition(Object[] args) {
            boolean handled = args == null;
            if (args != null) {
                if (args[args.length - 1] instanceof Bundle) {
                    handled = true;
                }
            }
            if (!handled) {
                IBinder r = pendingResultBinder.get();
                ActivityInfo targetInfo = pendingActivityInfo.get();
                if (r != null && targetInfo != null) {
                    ContextHolder.ActivityRecord ar = ContextHolder.getInstance().getActivityRecord(r);
                    if (ar != null && ar.activity != null
                            && TextUtils.equals(targetInfo.packageName, ar.activity.getPackageName())) {
                        if (targetInfo.getThemeResource() > 0) {
                            TypedValue tv = new TypedValue();
                            Resources.Theme theme = ar.activity.getResources().newTheme();
                            theme.applyStyle(targetInfo.getThemeResource(), true);
                            if (theme.resolveAttribute(android.R.attr.windowAnimationStyle, tv, true)) {
                                TypedArray ta = theme.obtainStyledAttributes(tv.data, new int[]{
                                        android.R.attr.activityOpenEnterAnimation,
                                        android.R.attr.activityOpenExitAnimation
                                });
                                ar.activity.overridePendingTransition(ta.getResourceId(0, 0),
                                        ta.getResourceId(1, 0));
                                ta.recycle();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Called after the real call, whatever it returned; with the thread-locals cleared it does
         * nothing.
         */
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, Context hostContext) {
            applyThemeTransition(args);
            return super.afterInvoke(receiver, method, args, invokeResult, hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context hostContext) {
            // Cleared first, so early exits and non-sandbox launches leave nothing for afterInvoke
            // to act on.
            pendingResultBinder.set(null);
            pendingActivityInfo.set(null);
            if (AltClientProcess.isStopping()) {
                return replyMinusOneAndHandled();
            }
            // API 18 and above use the layout with the calling package before the intent; older
            // versions use the legacy layout.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? replaceStartActivityIntentLegacy(args, hostContext)
                    : replaceStartActivityIntent(args, hostContext);
        }

        /**
         * Requires the Intent at index 1 or later, with a String-or-null slot on each side. The
         * slot before is the calling package and becomes the host's name; the slot after is the
         * resolved type.
         */
        @SuppressWarnings("all")
        protected boolean replaceStartActivityIntent(Object[] args, Context context) {
            int intentIndex = indexOfInstance(args, Intent.class, 0);
            if (intentIndex <= 0 || args.length <= intentIndex + 1 ||
                    !(args[intentIndex - 1] == null || args[intentIndex - 1] instanceof String) ||
                    !(args[intentIndex + 1] == null || args[intentIndex + 1] instanceof String)) {
                return false;
            }
            args[intentIndex - 1] = context.getPackageName();
            Intent intent = (Intent) args[intentIndex];
            if (isProxyComponent(intent)) {
                return false;
            }
            // Blocked actions are answered 0 and never launched.
            if (SandboxBlockRules.isBlockedIntentAction(intent)) {
                storeResult(0);
                return true;
            }
            String resolvedType = (String) args[intentIndex + 1];
            if (resolvedType != null) {
                intent.setDataAndType(intent.getData(), resolvedType);
            }
            // The result target is read only when the first IBinder from index 1 is followed by a
            // String-or-null and an Integer. Otherwise the request code stays -1 and nothing is
            // written back.
            int binderIndex = indexOfInstance(args, IBinder.class, 1);
            String resultWho = null;
            IBinder resultTo = null;
            int requestCode = -1;
            int requestCodeIndex = -1;
            if (binderIndex >= 0 && binderIndex + 2 < args.length && (args[binderIndex + 1] == null || args[binderIndex + 1] instanceof String)
                    && args[binderIndex + 2] instanceof Integer) {
                resultTo = (IBinder) args[binderIndex];
                resultWho = (String) args[binderIndex + 1];
                requestCodeIndex = binderIndex + 2;
                requestCode = (Integer) args[requestCodeIndex];
            }
            // An intent naming the platform account chooser class is sent instead to the sandbox's
            // own account chooser, wrapped with the result token.
            if ("android.accounts.ChooseTypeAndAccountActivity".equals((intent.getComponent() != null) ? intent.getComponent().getClassName() : null)) {
                args[intentIndex] = SandboxIntents.wrapActivityCaller(intent, ChooseTypeAndAccountActivity.class.getName(), resultTo);
                return false;
            }
            // Chooser intents go to the sandbox ChooserActivity the same way.
            if (ChooserActivity.isChooserIntent(intent)) {
                args[intentIndex] = SandboxIntents.wrapActivityCaller(intent, ChooserActivity.class.getName(), resultTo);
                return false;
            }
            ResolveInfo resolveInfo = pickEnabledResolveInfo(context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.GET_DISABLED_COMPONENTS));
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                if (SandboxPackageManager.getInstance().isPackageCached(resolveInfo.activityInfo.packageName)) {
                    // A disabled sandbox activity is not launched: the transition is applied and 0
                    // is replied.
                    if (!resolveInfo.activityInfo.isEnabled()) {
                        applyThemeTransition(args);
                        storeResult(0);
                        MyLog.w("<doReplaceIntentForStartActivityAPIHigh> 2.overrideStartActivityPendingTransition(%s)", args);
                        return true;
                    }
                    SandboxPackageManager.resolveTargetActivity(context, intent, resolveInfo);
                    if (intent.getComponent() == null) {
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    }
                    // Saved for the theme transition in afterInvoke.
                    pendingResultBinder.set(resultTo);
                    pendingActivityInfo.set(resolveInfo.activityInfo);
                    int optionsIndex = indexOfInstance(args, Bundle.class, 1);
                    Bundle options = (optionsIndex >= 0 ? (Bundle) args[optionsIndex] : null);
                    MyLog.w("<doReplaceIntentForStartActivityAPIHigh> requestCode = %d", requestCode);
                    // A result requested together with FLAG_ACTIVITY_NEW_TASK is cancelled at once
                    // with RESULT_CANCELED, and the request code becomes -1, so no result is
                    // awaited. Example: requestCode 5 with NEW_TASK sends a cancel for 5, and the
                    // launch continues with -1.
                    if (requestCode >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                        if (resultTo != null) {
                            ContextHolder.getInstance().sendActivityResult(resultTo, resultWho, requestCode, Activity.RESULT_CANCELED, null);
                        }
                        requestCode = -1;
                    }
                    // ContextHolder turns the target into the intent actually sent to the system;
                    // null means no launch.
                    intent = ContextHolder.getInstance().resolveActivityIntent(
                            resultTo, intent, resolveInfo.activityInfo, options, requestCode);
                    // A null launch with a live request code also cancels the caller's pending
                    // result.
                    if (intent == null && requestCode >= 0 && resultTo != null) {
                        ContextHolder.getInstance().sendActivityResult(resultTo, resultWho, requestCode, Activity.RESULT_CANCELED, null);
                        MyLog.w("<doReplaceIntentForStartActivityAPIHigh> sendActivityResult canceled ");
                    }
                    if (intent != null) {
                        args[intentIndex] = intent;
                        // The request code is written back because it may have become -1 above.
                        if (requestCodeIndex > -1) {
                            args[requestCodeIndex] = requestCode;
                        }
                    } else {
                        applyThemeTransition(args);
                        storeResult(0);
                        MyLog.w("<doReplaceIntentForStartActivityAPIHigh> 1.overrideStartActivityPendingTransition(%s)", args);
                        return true;
                    }
                } else {
                    // Host-package activities are refused with -1.
                    if (SandboxIntents.isHostPackage(resolveInfo.activityInfo.packageName)) {
                        return replyMinusOneAndHandled();
                    }
                    // Foreign targets work on a copy, so the URI rewrites that follow leave the
                    // caller's Intent object unchanged.
                    intent = new Intent(intent);
                    fixImageCaptureUris(intent);
                    fixDataUri(intent);
                    fixSendStreamExtra(intent);
                    UriRedirector.fixQQBrowserDocumentIntent(resolveInfo.activityInfo.packageName, intent);
                    // Remaining URIs are redirected for this process's vuid.
                    UriRedirector.redirectIntentUris(AltClientProcess.getVuid(),
                            context, intent);
                    args[intentIndex] = intent;
                }
            }
            return false;
        }

        /**
         * Same flow for versions below API 18, except that the intent may sit at index 0, there is
         * no calling-package slot to rewrite, and the type slot is read as a String without a type
         * check.
         */
        @SuppressWarnings("all")
        protected boolean replaceStartActivityIntentLegacy(Object[] args, Context context) {
            int intentIndex = indexOfInstance(args, Intent.class, 0);
            if (intentIndex < 0 || args.length <= intentIndex + 1) {
                return false;
            }
            Intent intent = (Intent) args[intentIndex];
            if (isProxyComponent(intent)) {
                return false;
            }
            if (SandboxBlockRules.isBlockedIntentAction(intent)) {
                storeResult(0);
                return true;
            }
            String resolvedType = (String) args[intentIndex + 1];
            if (resolvedType != null) {
                intent.setDataAndType(intent.getData(), resolvedType);
            }
            int binderIndex = indexOfInstance(args, IBinder.class, 1);
            String resultWho = null;
            IBinder resultTo = null;
            int requestCode = -1;
            int requestCodeIndex = -1;
            if (binderIndex >= 0 && binderIndex + 2 < args.length &&
                    (args[binderIndex + 1] == null || args[binderIndex + 1] instanceof String) &&
                    args[binderIndex + 2] instanceof Integer) {
                resultTo = (IBinder) args[binderIndex];
                resultWho = (String) args[binderIndex + 1];
                requestCodeIndex = binderIndex + 2;
                requestCode = (Integer) args[requestCodeIndex];
            }
            if ("android.accounts.ChooseTypeAndAccountActivity".equals((intent.getComponent() != null) ? intent.getComponent().getClassName() : null)) {
                args[intentIndex] = SandboxIntents.wrapActivityCaller(intent, ChooseTypeAndAccountActivity.class.getName(), resultTo);
                return false;
            }
            if (ChooserActivity.isChooserIntent(intent)) {
                args[intentIndex] = SandboxIntents.wrapActivityCaller(intent, ChooserActivity.class.getName(), resultTo);
                return false;
            }
            ResolveInfo resolveInfo = pickEnabledResolveInfo(context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS));
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                if (SandboxPackageManager.getInstance().isPackageCached(resolveInfo.activityInfo.packageName)) {
                    if (!resolveInfo.activityInfo.isEnabled()) {
                        applyThemeTransition(args);
                        storeResult(0);
                        return true;
                    }
                    SandboxPackageManager.resolveTargetActivity(context, intent, resolveInfo);
                    if (intent.getComponent() == null) {
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    }
                    pendingResultBinder.set(resultTo);
                    pendingActivityInfo.set(resolveInfo.activityInfo);
                    int optionsIndex = indexOfInstance(args, Bundle.class, 1);
                    Bundle options = (optionsIndex >= 0 ? (Bundle) args[optionsIndex] : null);
                    if (requestCode >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                        if (resultTo != null) {
                            ContextHolder.getInstance().sendActivityResult(resultTo, resultWho, requestCode, Activity.RESULT_CANCELED, null);
                        }
                        requestCode = -1;
                    }
                    intent = ContextHolder.getInstance().resolveActivityIntent(resultTo, intent, resolveInfo.activityInfo, options, requestCode);
                    if (intent == null && requestCode >= 0 && resultTo != null) {
                        ContextHolder.getInstance().sendActivityResult(resultTo, resultWho, requestCode, Activity.RESULT_CANCELED, null);
                    }
                    if (intent != null) {
                        args[intentIndex] = intent;
                        if (requestCodeIndex > -1) {
                            args[requestCodeIndex] = requestCode;
                        }
                    } else {
                        applyThemeTransition(args);
                        storeResult(0);
                        return true;
                    }
                } else {
                    if (SandboxIntents.isHostPackage(resolveInfo.activityInfo.packageName)) {
                        return replyMinusOneAndHandled();
                    }
                    intent = new Intent(intent);
                    fixImageCaptureUris(intent);
                    fixDataUri(intent);
                    fixSendStreamExtra(intent);
                    UriRedirector.fixQQBrowserDocumentIntent(resolveInfo.activityInfo.packageName, intent);
                    UriRedirector.redirectIntentUris(AltClientProcess.getVuid(), context, intent);
                    args[intentIndex] = intent;
                }
            }
            return false;
        }

        /**
         * The -1 reply used for host-package targets and while the process is stopping.
         */
        protected boolean replyMinusOneAndHandled() {
            storeResult(-1);
            return true;
        }
    }
}
