/*
 * Holds process-wide settings for the sandbox: class names of proxy components, default names and
 * tags, and switches that other code reads. Most fields are public static and not final, so they
 * can be changed at run time. A field initialised from another, such as PROVIDER_AUTHORITY, keeps
 * the value it copied when the class loaded and does not follow later changes.
 */
package com.melvabex.sandbox.utilities;

import com.melvabex.sandbox.b.HostAppIds;
import com.melvabex.sandbox.c.proxy.ActivityProxy;
import com.melvabex.sandbox.c.proxy.DialogProxy;
import com.melvabex.sandbox.c.proxy.ServiceProxy;
import com.melvabex.sandbox.s.proxy.JobProxy;
import com.melvabex.sandbox.s.proxy.PendingIntentActivityProxy;
import com.melvabex.sandbox.s.proxy.PendingIntentReceiverProxy;
import com.melvabex.sandbox.s.proxy.PendingIntentServiceProxy;
import com.melvabex.sandbox.s.proxy.ShortcutProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SandboxConstants {

    /**
     * Appending $P gives the binary name of a nested class P inside each proxy class, which is the
     * form used when naming a class by string.
     */
    public static final String ACTIVITY_PROXY_CLASS = ActivityProxy.class.getName()+"$P";
    public static final String DIALOG_PROXY_CLASS = DialogProxy.class.getName()+"$P";
    public static final String SERVICE_PROXY_CLASS = ServiceProxy.class.getName()+"$P";

    /**
     * Holds the same string as SERVICE_PROXY_CLASS.
     */
    public static final String SERVICE_PROXY_ALIAS = SERVICE_PROXY_CLASS;


    public static String DEFAULT_SANDBOX_NAME = "sandbox";
    /**
     * Authority of the sandbox provider that PluginHelper calls; it is InitializeProvider's.
     */
    public static String PROVIDER_AUTHORITY = DEFAULT_SANDBOX_NAME;

    public static final String JOB_PROXY_CLASS = JobProxy.class.getName();
    public static final String PENDING_ACTIVITY_PROXY_CLASS = PendingIntentActivityProxy.class.getName();
    public static final String PENDING_SERVICE_PROXY_CLASS = PendingIntentServiceProxy.class.getName();
    public static final String PENDING_RECEIVER_PROXY_CLASS = PendingIntentReceiverProxy.class.getName();
    public static final String SHORTCUT_PROXY_CLASS = ShortcutProxy.class.getName();


    public static String DEFAULT_SANDBOX_TAG = "sandbox";
    public static String DEFAULT_SANDBOX_PREFIX = "sandbox";
    /**
     * Eight hours, which is 28,800,000 ms.
     */
    public static final long CACHE_EXPIRY_MS = TimeUnit.HOURS.toMillis(8);

    /**
     * Maps a package name to an id from HostAppIds. It is filled once in the static block below
     * and stays mutable afterwards.
     */
    public static Map<String, Integer> PACKAGE_THEME_IDS = new HashMap<>();

    static {
        PACKAGE_THEME_IDS.put("com.tencent.mm", HostAppIds.WECHAT);
        PACKAGE_THEME_IDS.put("com.tencent.mobileqq", HostAppIds.MOBILE_QQ);
    }


    /**
     * Each prefix ends in a slash, so a full MIME type such as image/png starts with exactly one
     * of them.
     */
    public static Set<String> MIME_PREFIXES = new HashSet<>();

    static {
        MIME_PREFIXES.add("image/");
        MIME_PREFIXES.add("video/");
        MIME_PREFIXES.add("audio/");
    }



    public static boolean SHOW_DEBUG_LOG = false;


    public static boolean ALLOW_EXTERNAL_STORAGE = false;
    public static boolean ENABLE_PROCESS_HOOK = true;
    public static boolean FORCE_NATIVE_LOAD = false;

    /**
     * A plain int limit of 16, not final, so code that reads it sees any run-time change.
     */
    public static int MAX_SANDBOX_COUNT = 16;

    public static boolean IS_64_BIT_HOST = false;
    public static String SANDBOX_LABEL_SUFFIX = "(sandbox)";


    public static String SANDBOX64_PACKAGE = "com.melvabex.sandbox64";
    public static String SANDBOX64_HELPER_NAME = "sandbox64Helper";


    public static boolean USE_FILE_PROVIDER = false;
    /**
     * A user id of -1 marks no valid user, and it differs from DEFAULT_USER_ID, which is 1.
     */
    public static int INVALID_USER_ID = -1;
    public static int DEFAULT_USER_ID = 1;
}
