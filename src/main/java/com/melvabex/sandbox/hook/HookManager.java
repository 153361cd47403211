/*
 * Replaces the system-service interfaces this process has cached with java.lang.reflect.Proxy
 * objects whose invocation handlers are per-service hook classes. Most services go through
 * hookService: it looks up the binder in ServiceManager, builds a handler through a
 * ServiceHookFactory, creates a proxy of the service interface, hands that proxy to the handler,
 * and stores the handler's proxy binder in ServiceManager.sCache. The install method then writes
 * the proxy into any manager field that keeps its own reference. installHooks hooks only the
 * activity manager, while registerHooks runs the full list in order. Content providers are wrapped
 * on demand by authority, with proxies cached in proxyCache slots.
 */
package com.melvabex.sandbox.hook;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;
import android.support.v4.util.ArrayMap;
import android.view.inputmethod.InputMethodManager;

import com.ixtatec.assistant.BadgeUpdater;
import com.melvabex.sandbox.r.android.accounts.IAccountManager;
import com.melvabex.sandbox.r.android.app.ActivityManagerNative;
import com.melvabex.sandbox.r.android.app.ActivityManagerOreo;
import com.melvabex.sandbox.r.android.app.ActivityTaskManager;
import com.melvabex.sandbox.r.android.app.ActivityThread;
import com.melvabex.sandbox.r.android.app.ApplicationPackageManager;
import com.melvabex.sandbox.r.android.app.ContextImpl;
import com.melvabex.sandbox.r.android.app.IActivityManager;
import com.melvabex.sandbox.r.android.app.IActivityTaskManager;
import com.melvabex.sandbox.r.android.app.IAlarmManager;
import com.melvabex.sandbox.r.android.app.INotificationManager;
import com.melvabex.sandbox.r.android.app.ISearchManager;
import com.melvabex.sandbox.r.android.app.JobSchedulerImpl;
import com.melvabex.sandbox.r.android.app.NotificationManager;
import com.melvabex.sandbox.r.android.app.admin.IDevicePolicyManager;
import com.melvabex.sandbox.r.android.app.backup.IBackupManager;
import com.melvabex.sandbox.r.android.app.job.IJobScheduler;
import com.melvabex.sandbox.r.android.appwidget.AppWidgetHost;
import com.melvabex.sandbox.r.android.appwidget.AppWidgetManagerLollipop;
import com.melvabex.sandbox.r.android.bluetooth.IBluetooth;
import com.melvabex.sandbox.r.android.bluetooth.IBluetoothManager;
import com.melvabex.sandbox.r.android.content.ContentResolver;
import com.melvabex.sandbox.r.android.content.IClipboard;
import com.melvabex.sandbox.r.android.content.IContentProvider;
import com.melvabex.sandbox.r.android.content.IContentService;
import com.melvabex.sandbox.r.android.content.IRestrictionsManager;
import com.melvabex.sandbox.r.android.content.pm.IPackageManager;
import com.melvabex.sandbox.r.android.hardware.display.DisplayManagerGlobal;
import com.melvabex.sandbox.r.android.hardware.display.IDisplayManager;
import com.melvabex.sandbox.r.android.hardware.location.IContextHubService;
import com.melvabex.sandbox.r.android.location.ILocationManager;
import com.melvabex.sandbox.r.android.media.AudioManager;
import com.melvabex.sandbox.r.android.media.IAudioService;
import com.melvabex.sandbox.r.android.media.IMediaRouterService;
import com.melvabex.sandbox.r.android.media.session.ISessionManager;
import com.melvabex.sandbox.r.android.net.wifi.IWifiManager;
import com.melvabex.sandbox.r.android.os.IPowerManager;
import com.melvabex.sandbox.r.android.os.IUserManager;
import com.melvabex.sandbox.r.android.os.IVibratorService;
import com.melvabex.sandbox.r.android.os.ServiceManager;
import com.melvabex.sandbox.r.android.os.storage.IMountService;
import com.melvabex.sandbox.r.android.service.persistentdata.IPersistentDataBlockService;
import com.melvabex.sandbox.r.android.util.Singleton;
import com.melvabex.sandbox.r.android.view.Display;
import com.melvabex.sandbox.r.android.view.IGraphicsStats;
import com.melvabex.sandbox.r.android.view.IWindowManager;
import com.melvabex.sandbox.r.android.view.WindowManagerGlobal;
import com.melvabex.sandbox.r.android.widget.Toast;
import com.melvabex.sandbox.r.com.android.internal.app.IAppOpsService;
import com.melvabex.sandbox.r.com.android.internal.appwidget.IAppWidgetService;
import com.melvabex.sandbox.r.com.android.internal.os.IDropBoxManagerService;
import com.melvabex.sandbox.r.com.android.internal.policy.PhoneWindow;
import com.melvabex.sandbox.r.com.android.internal.telephony.IMms;
import com.melvabex.sandbox.r.com.android.internal.telephony.IPhoneSubInfo;
import com.melvabex.sandbox.r.com.android.internal.telephony.ISms;
import com.melvabex.sandbox.r.com.android.internal.telephony.ITelephony;
import com.melvabex.sandbox.r.com.android.internal.telephony.ITelephonyRegistry;
import com.melvabex.sandbox.r.com.android.internal.telephony.PhoneConstantsMtk;
import com.melvabex.sandbox.r.com.android.internal.view.IInputMethodManager;
import com.melvabex.sandbox.service.AltClientConfig;
import com.melvabex.sandbox.utilities.MyLog;

import java.lang.reflect.Proxy;

/**
 * 安装所有Binder Hook
 *
 */
public class HookManager {
    /**
     * Incremented once at the end of each registerHooks run that completes.
     */
    private static volatile int version = 1;

    /**
     * Callback that hookService uses to turn a raw service binder into the invocation handler for
     * that service. hookService calls it only when the binder exists and is not already a
     * BinderHookHandler.BinderDelegate. Each implementation below converts the binder with the
     * matching Stub.asInterface before building its handler.
     */
    private interface ServiceHookFactory {
        BinderHookHandler createHook(Context context, IBinder service);
    }

    /**
     * Hooks the job scheduler from Lollipop on. The JobScheduler object returned by
     * getSystemService keeps its own service reference in mBinder, so putting a new entry in
     * sCache alone would not reach it. When hookService returns null, because the service is
     * absent or already delegated, the field is left as it is.
     */
    private static void installJobScheduler(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IInterface jobBinder = hookService(context, "jobscheduler", IJobScheduler.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    // The handler wraps the typed stub, not the raw binder. Calls the proxy
                    // forwards therefore reach the real service through its normal interface.
                    IInterface jobStub = IJobScheduler.Stub.asInterface.invoke(binder);
                    return new JobSchedulerHook(context, jobStub);
                }
            });
            if (jobBinder != null) {
                JobScheduler js = (JobScheduler) context.getSystemService("jobscheduler");
                Object binder = JobSchedulerImpl.mBinder.get(js);
                // The identity check skips the write when mBinder already holds this exact proxy
                // object.
                if (binder != jobBinder)
                    JobSchedulerImpl.mBinder.set(js, jobBinder);
            }
        }
    }

    /**
     * Besides the sCache entry, the app widget proxy goes into AppWidgetHost's static service
     * field and into the manager's reference. On Lollipop and later that reference is the mService
     * field of the AppWidgetManager instance from this context. Before Lollipop it is a static
     * field. Nothing is written when hookService returns null.
     */
    private static void installAppWidget(final Context context) {
        IInterface appWidgetBinder = hookService(context, "appwidget", IAppWidgetService.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface appWidgetStub = IAppWidgetService.Stub.asInterface.invoke(binder);
                return new AppWidgetHook(context, appWidgetStub);
            }
        });
        if (appWidgetBinder != null) {
            AppWidgetHost.sService.set(appWidgetBinder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService("appwidget");
                AppWidgetManagerLollipop.mService.set(appWidgetManager, appWidgetBinder);
            } else {
                com.melvabex.sandbox.r.android.appwidget.AppWidgetManager.sService.set(appWidgetBinder);
            }
        }
    }

    /**
     * Hooks two telephony services independently. If one is missing, hookService returns null for
     * it and the other is still hooked. No manager field is updated here, so only callers that
     * look the service up through ServiceManager see the proxies.
     */
    private static void installTelephony(final Context context) {
        //ITelephony
        hookService(context, "phone", ITelephony.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface phoneStub = ITelephony.Stub.asInterface.invoke(binder);
                return new TelephonyHook(context, phoneStub);
            }
        });

        // IPhoneSubInfo
        hookService(context, "iphonesubinfo", IPhoneSubInfo.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface phoneSubInfoStub = IPhoneSubInfo.Stub.asInterface.invoke(binder);
                return new PhoneSubInfoHook(context, phoneSubInfoStub);
            }
        });
    }

    /**
     * Hooks the SMS service, any extra per-SIM SMS services, and, from Lollipop on, the MMS
     * service. All of them use hookService, so a service that is absent is simply skipped.
     */
    private static void installSms(final Context context) {
        // ISms
        hookService(context, "isms", ISms.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface smsStub = ISms.Stub.asInterface.invoke(binder);
                return new SmsHook(context, smsStub);
            }
        });
        //ISmsX
        installMultiSimSms(context);

        // IMms
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hookService(context, "imms", IMms.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface mmsStub = IMms.Stub.asInterface.invoke(binder);
                    return new MmsHook(context, mmsStub);
                }
            });
        }
    }

    /**
     * Runs only when the PhoneConstantsMtk class resolved and reports more than one SIM. The first
     * SIM is served by plain "isms", which installSms hooks, so the loop starts at the second.
     * Example: GEMINI_SIM_NUM = 3 gives i = 1 and i = 2, which hook "isms2" and "isms3". A value
     * of 1 or less hooks nothing here.
     */
    private static void installMultiSimSms(final Context context) {
        if (PhoneConstantsMtk.Class != null) {
            int simNums = PhoneConstantsMtk.GEMINI_SIM_NUM.get();
            if (simNums > 1) {
                for (int i = 1; i < simNums; i++) {
                    String isms = "isms" + (i + 1);
                    hookService(context, isms, ISms.Class,
                            new ServiceHookFactory() {
                                @Override
                                public BinderHookHandler createHook(Context context, IBinder binder) {
                                    IInterface smsStub = ISms.Stub.asInterface.invoke(binder);
                                    return new SmsHook(context, smsStub);
                                }
                            }
                    );
                }
            }
        }
    }


    /**
     * Wraps the "account" service and writes the result into this context's AccountManager. The
     * write is skipped when hookService returned null.
     */
    private static void installAccount(final Context context) {
        IInterface accountBinder = hookService(context, "account", IAccountManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface accountStub = IAccountManager.Stub.asInterface.invoke(binder);
                return new AccountHook(context, accountStub);
            }
        });
        AccountManager accountManager = (AccountManager) context.getSystemService("account");
        // 替换AccountManager的mService字段
        if (accountBinder != null)
            com.melvabex.sandbox.r.android.accounts.AccountManager.mService.set(accountManager, accountBinder);
    }

    /**
     * UserManager is hooked only from JELLY_BEAN_MR1 on. The manager's service field is set from
     * the hookService result, unless that result is null.
     */
    private static void installUser(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            IInterface userBinder = hookService(context, "user", IUserManager.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface userStub = IUserManager.Stub.asInterface.invoke(binder);
                    return new UserManagerHook(context, userStub);
                }
            });
            UserManager userManager = (UserManager) context.getSystemService("user");
            if (userBinder != null)
                com.melvabex.sandbox.r.android.os.UserManager.mService.set(userManager, userBinder);
        }
    }

    /**
     * RestrictionsManager is hooked only from Lollipop on. Its service field is left as it is
     * when hookService returned null.
     */
    private static void installRestrictions(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IInterface restrictionsBinder = hookService(context, "restrictions", IRestrictionsManager.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface restrictionsStub = IRestrictionsManager.Stub.asInterface.invoke(binder);
                    return new RestrictionsHook(context, restrictionsStub);
                }
            });
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService("restrictions");
            if (restrictionsBinder != null)
                com.melvabex.sandbox.r.android.content.RestrictionsManager.mService.set(restrictionsManager, restrictionsBinder);
        }
    }

    /**
     * Needs JELLY_BEAN_MR2 or later and a resolved IVibratorService class. Otherwise the vibrator
     * is not touched. No manager field is rewritten, only the sCache entry.
     */
    private static void installVibrator(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && IVibratorService.Class != null) {
            hookService(context, "vibrator", IVibratorService.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface vibratorStub = IVibratorService.Stub.asInterface.invoke(binder);
                    return new VibratorHook(context, vibratorStub);
                }
            });
        }
    }


    /**
     * Builds the window manager hook by hand instead of through hookService. Unlike that path, it
     * does not skip a binder that is already a BinderDelegate. When the "window" binder or its
     * stub comes back null, nothing at all is installed.
     */
    private static void installWindowManager(Context context) {
        IBinder windowBinder = ServiceManager.checkService.invoke("window");
        IInterface windowStub = IWindowManager.Stub.asInterface.invoke(windowBinder);
        if (windowStub != null) {
            WindowManagerHook winHook = new WindowManagerHook(context, windowStub);
            // The proxy is defined in the class loader of the real stub's class, so the interface
            // class passed next must be visible from that loader.
            ClassLoader loader = windowStub.getClass().getClassLoader();
            Class[] interfaces = new Class[]{IWindowManager.Class};
            IInterface winHookProxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, winHook);
            // The handler receives its proxy before the proxy binder is published to sCache or
            // written into any static field.
            winHook.replaceBinder(winHookProxy);
            ServiceManager.sCache.get().put("window", winHook.getProxyBinder());
            // The static that holds the window manager depends on the release. From JELLY_BEAN_MR1
            // it is WindowManagerGlobal.sWindowManagerService, and before that it is
            // Display.sWindowManager. Only the field matching the running release is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WindowManagerGlobal.sWindowManagerService.set(winHookProxy);
            } else {
                Display.sWindowManager.set(winHookProxy);
            }

            // PhoneWindow caches the window manager separately. Without this write, windows would
            // keep calling the unwrapped service. The field is final; where the runtime refuses
            // the write, windows keep the service they hold and the other hooks still install.
            try {
                PhoneWindow.WindowManagerHolder.sWindowManager.set(winHookProxy);
            } catch (RuntimeException e) {
                MyLog.w("<HookManager> PhoneWindow keeps its window manager: %s", e);
            }
        }

    }

    /**
     * From KitKat on, reads the display manager interface out of the DisplayManagerGlobal
     * singleton, wraps it, and writes the proxy back into both sCache under "display" and the
     * singleton's mDm field. The singleton is the object that display calls go through, so
     * updating mDm is what redirects them.
     */
    private static void installDisplay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Object global = DisplayManagerGlobal.getInstance.invoke();
            IInterface dwService = DisplayManagerGlobal.mDm.get(global);
            DisplayHook displayHook = new DisplayHook(context, dwService);
            ClassLoader loader = dwService.getClass().getClassLoader();
            Class[] interfaces = new Class[]{IDisplayManager.Class};
            IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, displayHook);
            displayHook.replaceBinder(proxy);
            ServiceManager.sCache.get().put("display", displayHook.getProxyBinder());
            DisplayManagerGlobal.mDm.set(global, proxy);
        }
    }


    /**
     * Hooks app ops from JELLY_BEAN_MR2 on. Only the sCache entry changes; no manager field is
     * rewritten.
     */
    private static void installAppOps(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            hookService(context, "appops", IAppOpsService.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface appOpsStub = IAppOpsService.Stub.asInterface.invoke(binder);
                    return new AppOpsHook(context, appOpsStub);
                }
            });
        }
    }

    /**
     * Wraps the content service and stores the result in ContentResolver's static field. That
     * field is left as it is when the result is null.
     */
    private static void installContent(final Context context) {
        IInterface ciInterface = hookService(context, "content", IContentService.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface contentStub = IContentService.Stub.asInterface.invoke(binder);
                return new ContentHook(context, contentStub);
            }
        });
        if (ciInterface != null)
            ContentResolver.sContentService.set(ciInterface);
    }

    /**
     * Wraps the device policy service. When hookService returns a proxy, it is also written into
     * the mService field of this context's DevicePolicyManager. A null result leaves that field
     * untouched.
     */
    private static void installDevicePolicy(final Context context) {
        IInterface dpInterface = hookService(context, "device_policy", IDevicePolicyManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface dpmsStub = IDevicePolicyManager.Stub.asInterface.invoke(binder);
                return new DevicePolicyHook(context, dpmsStub);
            }
        });
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService("device_policy");
        if (dpInterface != null)
            com.melvabex.sandbox.r.android.app.admin.DevicePolicyManager.mService.set(dpm, dpInterface);
    }


    /**
     * This method checks for JELLY_BEAN_MR2, but registerHooks calls it only from N on, so the
     * hook is installed only on N and later.
     */
    private static void installContextHub(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            hookService(context, "contexthub_service", IContextHubService.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface contextHubStub = IContextHubService.Stub.asInterface.invoke(binder);
                    return new ContextHubHook(context, contextHubStub);
                }
            });
        }
    }

    /**
     * Hooks the telephony registry through hookService alone; no manager field is rewritten.
     */
    private static void installTelephonyRegistry(final Context context) {
        hookService(context, "telephony.registry", ITelephonyRegistry.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface regStub = ITelephonyRegistry.Stub.asInterface.invoke(binder);
                return new TelephonyRegistryHook(context, regStub);
            }
        });
    }

    //------------------------------------------------------------------------------
    //ContentProvider hook
    public static IInterface wrapProvider(Context context, String authority, IInterface provider) {
        // Provider wrapping has two paths. If a CachedHook is registered for the authority, its
        // getOrCreate returns the cached proxy or builds a new one. Otherwise, including when
        // authority is null, a generic ContentProviderHook proxy is built. Example: authority
        // "settings" after registerHooks goes to the settings CachedHook, while an unregistered
        // authority falls through.
        if (authority != null) {
            CachedHook cachedHook = hooksByName.get(authority);
            if (cachedHook != null)
                return cachedHook.getOrCreate(context, provider);
        }

        // This generic path creates a new handler and proxy on every call and caches nothing.
        ContentProviderHook cpHook = new ContentProviderHook(context, provider);
        ClassLoader loader = provider.getClass().getClassLoader();
        Class<?> providerClass = IContentProvider.Class;
        Class<?> infClass = IInterface.class;
        // This proxy implements both IContentProvider and IInterface, so it can be cast to
        // IInterface and used where either type is expected.
        Class[] interfaces = new Class[]{providerClass, infClass};
        IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
        cpHook.replaceBinder(proxy);
        return proxy;
    }

    //ServiceBinder hook
    public static IInterface hookService(Context context, String serviceName, Class service, ServiceHookFactory factory) {
        // checkService returns the registered binder or null. A null binder, or one that is
        // already a BinderHookHandler.BinderDelegate, is not wrapped, and the method returns null.
        // Callers treat that null as a signal to leave their manager fields unchanged. Example: a
        // second registerHooks run finds a BinderDelegate in sCache for services wrapped the first
        // time, and skips them.
        IBinder binder = ServiceManager.checkService.invoke(serviceName);
        IInterface result = null;
        if (binder != null && !(binder instanceof BinderHookHandler.BinderDelegate)) {
            BinderHookHandler handler = factory.createHook(context, binder);
            ClassLoader loader = binder.getClass().getClassLoader();
            Class[] interfaces = new Class[]{service};
            // The proxy implements only the given service interface and is defined in the class
            // loader of the binder's class.
            result = (IInterface) Proxy.newProxyInstance(loader, interfaces, handler);
            // The handler gets the proxy before its proxy binder is placed in sCache under the
            // same service name. Later lookups of that name in this process then receive the
            // hook's binder.
            handler.replaceBinder(result);
            ServiceManager.sCache.get().put(serviceName, handler.getProxyBinder());
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    //安装所有Hooks
    //----------------------------------------------------------------------------------------------------------------------------------------
    public static void installHooks(Context context) {
        // Installs only the ActivityHook on the activity manager; every other service waits for
        // registerHooks.
        installActivityManager(context);
    }

    /**
     * Runs every install step in a fixed order on one context. An exception from a step propagates
     * and stops the remaining ones. Exceptions caught inside installDropBox, the PhoneWindow write
     * and the clipboard lookup are the exceptions to this. Because of that, the proxyCache reset
     * and version increment at the end run only when all steps finish.
     */
    public static void registerHooks(Context context, AltClientConfig config) {
        // getImpl yields the underlying ContextImpl when there is one. A null result keeps the
        // context as passed. All getSystemService and getPackageManager calls in the install steps
        // use the chosen context.
        Context realContext = (Context) ContextImpl.getImpl.invoke(context);
        if (realContext != null)
            context = realContext;

        //PackageManagerService劫持
        installPackageManager(context);

        //AudioService劫持
        installAudio(context);

        //DisplayService劫持
        installDisplay(context);

        //ClipboardService劫持
        installClipboard(context);


        //GraphicsStatsService
        installGraphicsStats(context);

        //InputMethodService劫持
        installInputMethod(context);

        //MediaRouterService劫持
        installMediaRouter(context);

        //MountService劫持
        installMount(context);

        //MediaSessionService劫持
        installMediaSession(context);

        //WifiService劫持
        installWifi(context);

        //WindowManagerService劫持
        installWindowManager(context);

        // App ops and location run here, after the window manager and before the job scheduler, in
        // the same sequence as the other steps.
        installAppOps(context);
        installLocation(context);



        //JobSchedulerService
        installJobScheduler(context);

        //AppWidgetService
        installAppWidget(context);

        //Telephony
        installTelephony(context);

        //TelephonyRegistry
        installTelephonyRegistry(context);

        //Sms
        installSms(context);

        //Account
        installAccount(context);

        //Content
        installContent(context);

        //User
        installUser(context);

        //Restrictions
        installRestrictions(context);

        //Vibrator
        installVibrator(context);

        //Bluetooth
        installBluetooth(context);

        //DropBox
        installDropBox(context);

        //PersitentData
        installPersistentData(context);

        //Backup
        installBackup(context);

        //power
        installPower(context);


        //Alarm
        installAlarm(context);

        //install Search
        installSearch(context);

        //DevicePolicy
        installDevicePolicy(context);

        // installActivityTasks writes the same activity manager singleton and "activity" sCache
        // entry as installActivityManager. Whichever of the two runs last is the one left stored
        // there. installActivityTaskManager then applies the same hook class to the task manager
        // singleton where that class exists.
        installActivityTasks(context);
        installActivityTaskManager(context);

        installNotification(context);

        //ContextHub
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installContextHub(context);
        }

        //Downloads
        installDownloads(context);
        // The provider hooks are only registered here; their proxies are created later, when
        // wrapProvider is called for a matching authority. Six registerHook calls happen per run:
        // downloads, three badge authorities, settings and media.
        installBadgeProviders(context);
        installSettings(context);
        installMedia(context);

        //清空缓存
        proxyCache = new IInterface[nextSlot];
        ++version;
        MyLog.i("<HookManager> registerHooks finished hook all services");
    }

    /**
     * One instance per registered authority. slot indexes this hook's entry in proxyCache.
     * cachedProxy holds the base provider passed in on the last proxy creation, not the proxy, and
     * getOrCreate compares against it.
     */
    private abstract static class CachedHook {
        private final int slot;
        private IInterface cachedProxy;

        public CachedHook() {
            // Slots come from a static counter that only grows, so each instance gets an index
            // that no earlier instance holds.
            slot = nextSlot++;
        }

        public abstract IInterface createProxy(final Context context, IInterface base);

        /**
         * Returns the proxy in this hook's slot when one exists and the base is the same object as
         * last time. Otherwise it builds a new proxy and stores it. Example: provider P first
         * creates X, and P again returns X. A different provider Q creates Y and replaces X. After
         * proxyCache is replaced, the slot is empty, so even P gets a fresh proxy.
         */
        public final IInterface getOrCreate(final Context context, IInterface base) {
            // Reading the field once means the lock, the read and the store all use the same
            // array, even if registerHooks assigns a new one meanwhile.
            IInterface[] cache = proxyCache;
            synchronized (cache) {
                IInterface result = cache[slot];
                if (result == null || (base != cachedProxy)) {
                    cachedProxy = base;
                    result = createProxy(context, cachedProxy);
                    cache[slot] = result;
                }
                return result;
            }
        }
    }

    /**
     * Count of slots handed out so far, and the minimum length proxyCache needs for every
     * registered hook.
     */
    private static int nextSlot = 0;
    /**
     * Per-slot proxy cache shared by all CachedHooks. registerHooks assigns it as its final array
     * step.
     */
    public static IInterface[] proxyCache;
    /**
     * Maps a provider authority to its CachedHook. wrapProvider consults it before falling back to
     * a generic hook.
     */
    public static final ArrayMap<String, CachedHook> hooksByName = new ArrayMap<>();

    /**
     * A later registration for the same authority replaces the earlier hook. The replaced hook's
     * slot is then no longer reachable through this map.
     */
    private static void registerHook(String authority, CachedHook cachedHook) {
        hooksByName.put(authority, cachedHook);
    }

    /**
     * Always creates a new PackageNameProviderHook for the given authority and provider, with no
     * caching. The proxy implements IContentProvider and IInterface.
     */
    public static IInterface wrapNamedProvider(Context context, String authority, IInterface provider) {
        PackageNameProviderHook cpHook = new PackageNameProviderHook(context, provider, authority);
        ClassLoader loader = provider.getClass().getClassLoader();
        Class<?> providerClass = IContentProvider.Class;
        Class infClass = IInterface.class;
        Class[] interfaces = new Class[]{providerClass, infClass};
        IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
        cpHook.replaceBinder(proxy);
        return proxy;
    }

    /**
     * createProxy uses the context passed to getOrCreate, which shadows the installDownloads
     * parameter. The proxy implements both IContentProvider and IInterface.
     */
    private static void installDownloads(final Context context) {
        registerHook("downloads", new CachedHook() {
            @Override
            public IInterface createProxy(Context context, IInterface base) {
                DownloadProviderHook cpHook = new DownloadProviderHook(context, base);
                ClassLoader loader = base.getClass().getClassLoader();
                Class<?> providerClass = IContentProvider.Class;
                Class infClass = IInterface.class;
                Class[] interfaces = new Class[]{providerClass, infClass};
                IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
                cpHook.replaceBinder(proxy);
                return proxy;
            }
        });
    }

    /**
     * Registers three badge authorities, each with its own BadgeUpdater handler, sharing
     * BadgeHook. Each createProxy builds a fresh handler and a proxy that implements only
     * IContentProvider.
     */
    private static void installBadgeProviders(final Context context) {
        registerHook("com.teslacoilsw.notifier", new CachedHook() {
            @Override
            public IInterface createProxy(Context context, IInterface base) {
                BadgeHook cpHook = new BadgeHook(context, base, new BadgeUpdater.TagBadgeHandler());
                ClassLoader loader = base.getClass().getClassLoader();
                Class providerClass = IContentProvider.Class;
                Class[] interfaces = new Class[]{providerClass};
                IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
                cpHook.replaceBinder(proxy);
                return proxy;
            }
        });

        registerHook("com.sec.badge", new CachedHook() {
            @Override
            public IInterface createProxy(Context context, IInterface base) {
                BadgeHook cpHook = new BadgeHook(context, base, new BadgeUpdater.PackageBadgeHandler());
                ClassLoader loader = base.getClass().getClassLoader();
                Class providerClass = IContentProvider.Class;
                Class[] interfaces = new Class[]{providerClass};
                IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
                cpHook.replaceBinder(proxy);
                return proxy;
            }
        });

        registerHook("com.huawei.android.launcher.settings", new CachedHook() {
            @Override
            public IInterface createProxy(Context context, IInterface base) {
                BadgeHook cpHook = new BadgeHook(context, base, new BadgeUpdater.LegacyPackageBadgeHandler());
                ClassLoader loader = base.getClass().getClassLoader();
                Class providerClass = IContentProvider.Class;
                Class[] interfaces = new Class[]{providerClass};
                IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
                cpHook.replaceBinder(proxy);
                return proxy;
            }
        });
    }

    /**
     * The settings provider gets a SettingsHook proxy that implements only IContentProvider,
     * created per base provider through getOrCreate.
     */
    private static void installSettings(final Context context) {
        registerHook("settings", new CachedHook() {
            @Override
            public IInterface createProxy(Context context, IInterface base) {
                SettingsHook cpHook = new SettingsHook(context, base);
                ClassLoader loader = base.getClass().getClassLoader();
                Class providerClass = IContentProvider.Class;
                Class[] interfaces = new Class[]{providerClass};
                IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
                cpHook.replaceBinder(proxy);
                return proxy;
            }
        });
    }

    /**
     * The media provider gets a ContentProviderHook2 proxy that implements only IContentProvider,
     * created the same way as the other cached hooks.
     */
    private static void installMedia(final Context context) {
        registerHook("media", new CachedHook() {
            @Override
            public IInterface createProxy(Context context, IInterface base) {
                ContentProviderHook2 cpHook = new ContentProviderHook2(context, base);
                ClassLoader loader = base.getClass().getClassLoader();
                Class providerClass = IContentProvider.Class;
                Class[] interfaces = new Class[]{providerClass};
                IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, cpHook);
                cpHook.replaceBinder(proxy);
                return proxy;
            }
        });
    }

    //installLocation
    private static void installLocation(final Context context) {
        // Wraps "location" and writes the result into this context's LocationManager. The write
        // is skipped when hookService returned null.
        IInterface locationInterface = hookService(context, "location", ILocationManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface locationStub = ILocationManager.Stub.asInterface.invoke(binder);
                return new LocationHook(context, locationStub);
            }
        });
        LocationManager locationManager = (LocationManager) context.getSystemService("location");
        if (locationInterface != null)
            com.melvabex.sandbox.r.android.location.LocationManager.mService.set(locationManager, locationInterface);
    }


    /**
     * 安装ActivityManagerService的Hook对象<br>
     * 替换ActivityManagerNative.gDefault中的对象，并更新ServiceManager.sCache中的"activity"
     */
    private static void installActivityManager(final Context context) {
        // Nothing is installed when getDefault returns null.
        IInterface amInterface = ActivityManagerNative.getDefault.invoke();
        if (amInterface != null) {
            ActivityHook amhook = new ActivityHook(context, amInterface);
            ClassLoader loader = amInterface.getClass().getClassLoader();
            Class[] interfaces = new Class[]{IActivityManager.Class};
            IInterface amProxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, amhook);
            amhook.replaceBinder(amProxy);
            //替换ActivityManagerNative的gDefault的对象
            if (Build.VERSION.SDK_INT >= 14) {
                // From API 14 the interface is held in a Singleton wrapper. The gDefault field
                // wrapper is used when it resolved; otherwise the singleton comes from
                // ActivityManagerOreo.IActivityManagerSingleton. The proxy is written into that
                // wrapper's mInstance. Before 14, gDefault holds the interface itself.
                Object gDefault = ActivityManagerNative.gDefault != null ? ActivityManagerNative.gDefault.get() : ActivityManagerOreo.IActivityManagerSingleton.get();
                Singleton.mInstance.set(gDefault, amProxy);
            } else {
                ActivityManagerNative.gDefault.set(amProxy);
            }
            ServiceManager.sCache.get().put("activity", amhook.getProxyBinder());
        }
    }


    /**
     * Follows the same steps as installActivityManager but with ActivityManagerHook as the
     * handler, targeting the same singleton and "activity" sCache entry.
     */
    private static void installActivityTasks(final Context context) {
        IInterface amInterface = ActivityManagerNative.getDefault.invoke();
        if (amInterface != null) {
            ActivityManagerHook amhook = new ActivityManagerHook(context, amInterface);
            ClassLoader loader = amInterface.getClass().getClassLoader();
            Class[] interfaces = new Class[]{IActivityManager.Class};
            IInterface amProxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, amhook);
            amhook.replaceBinder(amProxy);
            //替换ActivityManagerNative的gDefault的对象
            if (Build.VERSION.SDK_INT >= 14) {
                Object gDefault = ActivityManagerNative.gDefault != null ? ActivityManagerNative.gDefault.get() : ActivityManagerOreo.IActivityManagerSingleton.get();
                Singleton.mInstance.set(gDefault, amProxy);
            } else {
                ActivityManagerNative.gDefault.set(amProxy);
            }
            ServiceManager.sCache.get().put("activity", amhook.getProxyBinder());
        }
    }


    /**
     * From Android 10 on, activities are started through the activity task manager, which takes
     * the activity manager's start calls: its singleton gets the same hook.
     */
    private static void installActivityTaskManager(final Context context) {
        // ActivityTaskManager.Class is null where that class does not exist, and then nothing is
        // hooked. Unlike the activity manager hooks, no sCache entry is added here; only the
        // singleton's mInstance changes.
        IInterface atmInterface = ActivityTaskManager.Class != null ? ActivityTaskManager.getService.invoke() : null;
        if (atmInterface != null) {
            ActivityManagerHook atmHook = new ActivityManagerHook(context, atmInterface);
            ClassLoader loader = atmInterface.getClass().getClassLoader();
            IInterface atmProxy = (IInterface) Proxy.newProxyInstance(loader, new Class[]{IActivityTaskManager.Class}, atmHook);
            atmHook.replaceBinder(atmProxy);
            Singleton.mInstance.set(ActivityTaskManager.IActivityTaskManagerSingleton.get(), atmProxy);
        }
    }

    /**
     * 安装AudioService的HOOK<br>
     * 替换AudioManager.sService
     */
    private static IInterface installAudio(final Context context) {
        // The getSystemService call and the getService call come first, so that sService is filled
        // before it is read. The method returns the proxy, or null when no audio service was
        // found. registerHooks does not use the return value.
        context.getSystemService("audio");
        //强制初始化audioService
        AudioManager.getService.invoke();
        //audioService
        IInterface audioService = AudioManager.sService.get();
        IInterface amProxy = null;
        if (audioService != null) {
            AudioHook audioHook = new AudioHook(context, audioService);
            ClassLoader loader = audioService.getClass().getClassLoader();
            Class[] interfaces = new Class[]{IAudioService.Class};
            amProxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, audioHook);
            audioHook.replaceBinder(amProxy);
            ServiceManager.sCache.get().put("audio", audioHook.getProxyBinder());
            AudioManager.sService.set(amProxy);
        }
        return amProxy;
    }

    /**
     * 安装ClipboardService的Hook对象
     */
    private static void installClipboard(final Context context) {
        // 在非主线程获取失败时，转到主线程重新安装
        ClipboardManager clipboard = null;
        // If getSystemService throws on a non-main thread, the whole install is posted to the main
        // looper and this call returns. On the main thread, it continues with clipboard still
        // null. Example: a failure on a worker thread leads to one retry on the main thread, while
        // a failure on the main thread tries the static service path.
        try {
            clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        } catch (Throwable e) {
            final Handler handler;
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                handler = null;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        installClipboard(context);
                    }
                });
                return;
            }
        }
        // getService fills the static sService field before it is read below. Where the static
        // service is absent (Android P on), the manager holds it in mService.
        IInterface clipboardService;
        if (com.melvabex.sandbox.r.android.content.ClipboardManager.getService != null) {
            com.melvabex.sandbox.r.android.content.ClipboardManager.getService.invoke();
            clipboardService = com.melvabex.sandbox.r.android.content.ClipboardManager.sService.get();
        } else {
            clipboardService = clipboard != null ? com.melvabex.sandbox.r.android.content.ClipboardManager.mService.get(clipboard) : null;
        }
        if (clipboardService != null) {
            ClipboardHook clipboardHook = new ClipboardHook(context,
                    clipboardService);
            ClassLoader loader = clipboardService.getClass()
                    .getClassLoader();
            Class[] interfaces = new Class[]{IClipboard.Class};
            IInterface amProxy = (IInterface) Proxy.newProxyInstance(loader,
                    interfaces, clipboardHook);
            clipboardHook.replaceBinder(amProxy);
            ServiceManager.sCache.get().put(android.content.Context.CLIPBOARD_SERVICE,
                    clipboardHook.getProxyBinder());
            // The proxy goes back to the same place the service was read from: the static sService
            // when that field wrapper resolved, otherwise the manager's mService.
            if (com.melvabex.sandbox.r.android.content.ClipboardManager.sService != null) {
                com.melvabex.sandbox.r.android.content.ClipboardManager.sService.set(amProxy);
            } else {
                com.melvabex.sandbox.r.android.content.ClipboardManager.mService.set(clipboard, amProxy);
            }
        }
    }


    private static void installGraphicsStats(final Context context) {
        hookService(context, "graphicsstats", IGraphicsStats.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface graphicsStub = IGraphicsStats.Stub.asInterface.invoke(binder);
                return new GraphicsStatsHook(context, graphicsStub);
            }
        });
    }


    /**
     * 安装InputMethodService的Hook对象
     */
    private static void installInputMethod(final Context context) {
        // Takes the service reference held in this context's InputMethodManager and writes the
        // proxy back into the same field, as well as into sCache under "input_method". A null
        // reference leaves both untouched.
        InputMethodManager imManager = (InputMethodManager) context.getSystemService("input_method");
        IInterface imInterface = com.melvabex.sandbox.r.android.view.inputmethod.InputMethodManager.mService.get(imManager);
        if (imInterface != null) {
            InputMethodHook amhook = new InputMethodHook(context, imInterface);
            ClassLoader loader = imInterface.getClass().getClassLoader();
            Class[] interfaces = new Class[]{IInputMethodManager.Class};
            IInterface amProxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, amhook);
            amhook.replaceBinder(amProxy);
            ServiceManager.sCache.get().put("input_method", amhook.getProxyBinder());
            com.melvabex.sandbox.r.android.view.inputmethod.InputMethodManager.mService.set(imManager, amProxy);
        }
    }


    /**
     * 安装MediaRouterService的Hook对象
     */
    private static void installMediaRouter(Context context) {
        // Acts only on Lollipop and later, although the outer check starts at JELLY_BEAN. The
        // getSystemService result is not used; the call comes before sStatic is read. The router
        // service lives in sStatic's mMediaRouterService, so the proxy is written back there and
        // into sCache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaRouter mediaRouterObj = (MediaRouter) context.getSystemService("media_router");
            Object sStatic = com.melvabex.sandbox.r.android.media.MediaRouter.sStatic.get();
            if (sStatic != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    IInterface mediaRouterInterface = com.melvabex.sandbox.r.android.media.MediaRouter.StaticLollipop.mMediaRouterService.get(sStatic);
                    if (mediaRouterInterface != null) {
                        MediaRouterHook hook = new MediaRouterHook(context, mediaRouterInterface);
                        ClassLoader loader = mediaRouterInterface.getClass()
                                .getClassLoader();
                        Class[] interfaces = new Class[]{IMediaRouterService.Class};
                        IInterface amProxy = (IInterface) Proxy.newProxyInstance(loader,
                                interfaces, hook);
                        hook.replaceBinder(amProxy);
                        ServiceManager.sCache.get()
                                .put("media_router", hook.getProxyBinder());
                        com.melvabex.sandbox.r.android.media.MediaRouter.StaticLollipop.mMediaRouterService.set(sStatic, amProxy);
                    }
                }
            }
        }
    }

    /**
     * Hooks the mount service by name alone. When it is not registered, hookService returns null
     * and nothing changes.
     */
    private static void installMount(final Context context) {
        hookService(context, "mount", IMountService.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface mountStub = IMountService.Stub.asInterface.invoke(binder);
                return new MountHook(context, mountStub);
            }
        });
    }


    /**
     * Wraps the interface returned by NotificationManager.getService and stores the proxy in both
     * sCache and NotificationManager.sService. Before Lollipop, Toast keeps its own static
     * reference, so that field is overwritten too.
     */
    private static void installNotification(final Context context) {
        IInterface notifInterface = NotificationManager.getService.invoke();
        if (notifInterface != null) {
            NotificationHook nhook = new NotificationHook(context, notifInterface);
            ClassLoader loader = notifInterface.getClass().getClassLoader();
            Class[] interfaces = new Class[]{INotificationManager.Class};
            IInterface nProxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, nhook);
            nhook.replaceBinder(nProxy);
            ServiceManager.sCache.get().put("notification", nhook.getProxyBinder());
            NotificationManager.sService.set(nProxy);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //Toast
                Toast.sService.set(nProxy);
            }
        }
    }

    /**
     * 安装PackageManagerService的Hook<br>
     * Context.getPackageManager->ContextWrapper.getPackageManager->mBase(ContextImpl).getPackageManager<br>
     * 就是替换ApplicationPackageManager的mPM字段<br>
     * ActivityThread.sPackageManager也要替换
     */
    private static void installPackageManager(final Context context) {
        // Both the instance field of this context's PackageManager and ActivityThread's static
        // sPackageManager receive the proxy. Unlike the other hooks, replaceBinder and the sCache
        // entry come after those field writes.
        PackageManager packageManager = context.getPackageManager();
        IInterface pmInterface = ApplicationPackageManager.mPM.get(packageManager);
        if (pmInterface != null) {
            PackageHook pmHook = new PackageHook(context, pmInterface);
            ClassLoader loader = pmInterface.getClass().getClassLoader();
            Class[] interfaces = new Class[]{IPackageManager.Class};
            IInterface pmProxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, pmHook);
            ApplicationPackageManager.mPM.set(packageManager, pmProxy);

            ActivityThread.sPackageManager.set(pmProxy);

            pmHook.replaceBinder(pmProxy);
            ServiceManager.sCache.get().put("package", pmHook.getProxyBinder());
        }
    }

    /**
     * Hooks the media session service through hookService; only the sCache entry changes.
     */
    private static void installMediaSession(final Context context) {
        hookService(context, "media_session", ISessionManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface mediaStub = ISessionManager.Stub.asInterface.invoke(binder);
                return new MediaSessionHook(context, mediaStub);
            }
        });
    }

    /**
     * 安装WifiService的Hook对象
     */
    private static void installWifi(final Context context) {
        // Hooks the wifi service through hookService; no manager field is rewritten.
        hookService(context, "wifi", IWifiManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface wifiStub = IWifiManager.Stub.asInterface.invoke(binder);
                return new WifiHook(context, wifiStub);
            }
        });
    }

    /**
     * Both branches register under BluetoothHook.serviceName. From JELLY_BEAN_MR1 the proxy
     * implements IBluetoothManager, and before that it implements IBluetooth.
     */
    private static void installBluetooth(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            hookService(context, BluetoothHook.serviceName, IBluetoothManager.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface bluetoothStub = IBluetoothManager.Stub.asInterface.invoke(binder);
                    return new BluetoothHook(context, bluetoothStub);
                }
            });
        } else {
            hookService(context, BluetoothHook.serviceName, IBluetooth.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface bluetoothStub = IBluetooth.Stub.asInterface.invoke(binder);
                    return new BluetoothHook(context, bluetoothStub);
                }
            });
        }
    }

    /**
     * Every step sits inside one catch of Throwable. A failure anywhere, such as a missing manager
     * or a null mService, leaves the dropbox un-hooked and lets registerHooks continue with the
     * next step.
     */
    private static void installDropBox(Context context) {
        try {
            DropBoxManager dropbox = (DropBoxManager) context.getSystemService("dropbox");
            IInterface dstub = com.melvabex.sandbox.r.android.os.DropBoxManager.mService.get(dropbox);
            DropboxHook dropboxHook = new DropboxHook(context, dstub);
            ClassLoader loader = dstub.getClass().getClassLoader();
            Class<?>[] interfaces = new Class[]{IDropBoxManagerService.Class};
            IInterface proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, dropboxHook);
            dropboxHook.replaceBinder(proxy);
            ServiceManager.sCache.get().put("dropbox", dropboxHook.getProxyBinder());
            com.melvabex.sandbox.r.android.os.DropBoxManager.mService.set(dropbox, proxy);
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Hooks the persistent data block service from Lollipop on, by name only.
     */
    private static void installPersistentData(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hookService(context, "persistent_data_block", IPersistentDataBlockService.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface dataStub = IPersistentDataBlockService.Stub.asInterface.invoke(binder);
                    return new PersistentDataHook(context, dataStub);
                }
            });
        }
    }

    /**
     * Hooks the backup service by name only; a missing service yields null and is ignored.
     */
    private static void installBackup(final Context context) {
        hookService(context, "backup", IBackupManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface backupStub = IBackupManager.Stub.asInterface.invoke(binder);
                return new BackupHook(context, backupStub);
            }
        });
    }

    /**
     * When the power service was wrapped, this context's PowerManager also gets the proxy in its
     * mService field. When hookService returns null, getSystemService is not called at all.
     */
    private static void installPower(final Context context) {
        IInterface powerInterface = hookService(context, "power", IPowerManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface powerStub = IPowerManager.Stub.asInterface.invoke(binder);
                return new PowerHook(context, powerStub);
            }
        });
        if (powerInterface != null) {
            PowerManager powerManager = (PowerManager) context.getSystemService("power");
            com.melvabex.sandbox.r.android.os.PowerManager.mService.set(powerManager, powerInterface);
        }
    }

    /**
     * Hooks the alarm service from KitKat on, by name only; no manager field is rewritten.
     */
    private static void installAlarm(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hookService(context, "alarm", IAlarmManager.Class, new ServiceHookFactory() {
                @Override
                public BinderHookHandler createHook(Context context, IBinder binder) {
                    IInterface alarmStub = IAlarmManager.Stub.asInterface.invoke(binder);
                    return new AlarmHook(context, alarmStub);
                }
            });
        }
    }

    /**
     * Hooks the search service by name only, with no version check; a missing service is skipped.
     */
    private static void installSearch(final Context context) {
        hookService(context, "search", ISearchManager.Class, new ServiceHookFactory() {
            @Override
            public BinderHookHandler createHook(Context context, IBinder binder) {
                IInterface searchStub = ISearchManager.Stub.asInterface.invoke(binder);
                return new SearchHook(context, searchStub);
            }
        });
    }
}
