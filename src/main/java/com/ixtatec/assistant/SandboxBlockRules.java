package com.ixtatec.assistant;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.utilities.MyLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 防跳转规则集合
 */
public class SandboxBlockRules {
    /**
     * Targets every sandboxed app may never be sent to, whoever the source is. Consulted by
     * shouldBlockPackage after the host and self-launch exemptions.
     */
    private static Set<String> blockedPackagesGlobal = new HashSet<>();
    /**
     * Keyed by the source package (the app running in this process), each value being the set of
     * target packages that source may not reach.
     */
    private static Map<String, Set<String>> blockedPackagesPerApp = new HashMap<>();

    private static Set<String> hiddenPackagesGlobal = new HashSet<>();
    private static Map<String, Set<String>> hiddenPackagesPerApp = new HashMap<>();

    private static Set<String> restrictedPackagesGlobal = new HashSet<>();
    private static Set<String> globalAllowSet = new HashSet<>();
    /**
     * Per-app bit flags, tested by hasPackageFlag against the current process's package. A value
     * of 5 sets bits 1 and 4, so hasPackageFlag(1) and hasPackageFlag(4) are true and
     * hasPackageFlag(2) is false.
     */
    private static Map<String, Integer> perAppFlagMap = new HashMap<>();
    private static Set<String> skippedPackages = new HashSet<>();

    private static Set<String> blockedIntentActions = new HashSet<>();
    private static Map<String, Set<String>> perAppBlockedActions = new HashMap<>();
    private static Set<String> blockedLaunchPackages = new HashSet<>();
    private static Set<String> gallerySkipPackages = new HashSet<>();

    static {
        SandboxBlockRules.addPerAppBlockList("com.xiaomi.gamecenter.sdk.service", "com.xiaomi.channel");
        SandboxBlockRules.addPerAppHiddenPackages("com.xiaomi.gamecenter.sdk.service", "com.xiaomi");
        SandboxBlockRules.addPerAppBlockList("com.meizu.gamecenter.service", "com.meizu.account");
        SandboxBlockRules.addPerAppHiddenPackages("com.meizu.gamecenter.service", "com.meizu.account");

        // Android Wear
        if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            SandboxBlockRules.addPerAppBlockList("com.google.android.gms", "com.google.android.wearable.app");
            SandboxBlockRules.addPerAppBlockList("com.google.android.gms", "com.google.android.wearable.app.cn");
        }

        // 华为相关
        addGlobalBlockedPackages("com.huawei.hwid", "com.wandoujia.phoenix2", "com.facebook.system", "com.facebook.appmanager");
        addGlobalHiddenPackages("com.huawei.hwid", "com.wandoujia");
        SandboxBlockRules.addRestrictedPackages("com.sec.knox.provider", "com.sec.knox.provider2");

        // Each package given a flag here is also listed in addSkippedPackages below. Keep the two
        // lists in step when adding or removing an entry.
        perAppFlagMap.put("com.tencent.mm", 5); // 微信
        perAppFlagMap.put("com.baidu.tieba", 5); // 百度贴吧
        perAppFlagMap.put("com.duoyi.shenwu", 5);
        perAppFlagMap.put("com.dimoo.renrenpinapp", 5);
        perAppFlagMap.put("com.funplus.familyfarm", 5); // 家庭农场

        blockedLaunchPackages.add("jp.naver.line.android");

        addSkippedPackages("com.tencent.mm", "com.baidu.tieba", "com.duoyi.shenwu", "com.dimoo.renrenpinapp", "com.funplus.familyfarm");
        // Reads PackageSets.allGooglePackages, so PackageSets' static block runs first and fills
        // that set before it is copied here.
        SandboxBlockRules.addSkippedPackages(PackageSets.allGooglePackages.toArray(new String[0]));

        blockedIntentActions.add("com.google.android.gms.settings.SECURITY_SETTINGS");
        blockedIntentActions.add("android.app.action.ADD_DEVICE_ADMIN");
        blockedIntentActions.add("com.google.android.apps.plus.PRIVACY_SETTINGS");
        SandboxBlockRules.addPerAppBlockedActions("com.xiaomi.account", "android.intent.action.XIAOMI_ACCOUNT_AUTHORIZE"); // 小米账号

        gallerySkipPackages.add("com.sec.android.gallery3d");
    }

    /**
     * add Per Application BlockList
     */
    public static void addPerAppBlockedActions(String packageName, String... actions) {
        addToMap(perAppBlockedActions, packageName, actions);
    }

    /**
     * Merges into the set already stored under packageName, creating it on first use, so repeated
     * calls add to it rather than replace it. A null array leaves the map untouched, including not
     * creating an empty entry.
     */
    private static void addToMap(Map<String, Set<String>> map, String packageName, String... packages) {
        if (packages != null) {
            Set<String> set = map.get(packageName);
            if (set == null) {
                set = new HashSet<>();
                map.put(packageName, set);
            }
            for (String pkg : packages) {
                set.add(pkg);
            }
        }
    }

    /**
     * A null varargs array is ignored. Duplicates collapse because the target is a set.
     */
    private static void addToSet(Set<String> set, String... actions) {
        if (actions != null) {
            for (String value : actions) {
                set.add(value);
            }
        }
    }

    /**
     *  Global block list
     */
    public static void addGlobalBlockedPackages(String ... packages) {
        addToSet(blockedPackagesGlobal, packages);
    }

    /**
     * Without a ContextHolder instance, launching is always allowed. Otherwise only packages in
     * blockedLaunchPackages are refused.
     */
    public static boolean isLaunchAllowed() {
        boolean result = true;
        if (ContextHolder.getInstance() != null) {
            String pkgName = AltClientProcess.getInitPackage();
            result = !blockedLaunchPackages.contains(pkgName);
        }
        return result;
    }

    /**
     * Returns true if any bit of flag is set in the current package's entry. Returns false when
     * there is no context or the package has no entry.
     */
    public static boolean hasPackageFlag(int flag) {
        if (ContextHolder.getInstance() != null) {
            String pkgName = AltClientProcess.getInitPackage();
            Integer flags = perAppFlagMap.get(pkgName);
            return flags != null && (flags & flag) != 0;
        }
        return false;
    }
    
    public static boolean isBlockedIntentAction(Intent intent) {
        return intent != null && intent.getAction() != null && blockedIntentActions.contains(intent.getAction());
    }

    /**
     * Source is the package this process was started for. A source equal to the hosted package, or
     * equal to the target, is never blocked.
     */
    public static boolean shouldBlockPackage(String dstPackageName) {
        String sourcePakcageName = AltClientProcess.getInitPackage();
        if (TextUtils.equals(sourcePakcageName, AltClientProcess.getHostedPackage())
                || TextUtils.equals(sourcePakcageName, dstPackageName)) {
            // 宿主APP跳转到其他APP永远不block
            // 自己和自己也不block
            return false;
        }
        return matchesBlockList(blockedPackagesGlobal, blockedPackagesPerApp, dstPackageName);
    }

    /**
     * A null action never blocks. The per-app action set is looked up by the destination package,
     * unlike the per-app package lists, which are keyed by source.
     */
    public static boolean shouldBlockIntent(String dstPackageName, Intent intent) {
        if (intent.getAction() == null) {
            return false;
        }
        String sourcePakcageName = AltClientProcess.getInitPackage();
        if (TextUtils.equals(sourcePakcageName, AltClientProcess.getHostedPackage())
                || TextUtils.equals(sourcePakcageName, dstPackageName)) {
            // 宿主APP跳转到其他APP永远不block
            // 自己和自己也不block
            return false;
        }
        Set<String> set = perAppBlockedActions.get(dstPackageName);
        return set != null && set.contains(intent.getAction());
    }

    /**
     * Null or empty targets are never hidden, and callers can switch hiding off with
     * needPackageFlags false.
     */
    public static boolean shouldHidePackage(String dstPackageName, boolean needPackageFlags) {
        if (!needPackageFlags || TextUtils.isEmpty(dstPackageName)) { // 允许外部关闭
            return false;
        }
        // 宿主APP相关不隐藏
        String sourcePakcageName = AltClientProcess.getInitPackage();
        return !TextUtils.equals(sourcePakcageName, AltClientProcess.getHostedPackage()) && matchesBlockList(hiddenPackagesGlobal, hiddenPackagesPerApp, dstPackageName);
    }

    /**
     * A global hit wins. Otherwise, if the source package has a per-app entry, that set's answer
     * is final. A source with no entry means no match. Passing null for either container skips
     * that stage.
     */
    private static boolean matchesBlockList(Set<String> blockSetGlobal, Map<String, Set<String>> blockMapPerApp, String value) {
        if (blockSetGlobal != null) {
            if(blockSetGlobal.contains(value)) {
                MyLog.w("<shouldBlockPackage> block by global(%s)", value);
                return true;
            }
        }
        if (blockMapPerApp != null) {
            String sourcePakcageName = AltClientProcess.getInitPackage();
            Set<String> set = blockMapPerApp.get(sourcePakcageName);
            if (set != null) {
                MyLog.w("<shouldBlockPackage> block by per app (%s = %s)", value, set.contains(value));
                return set.contains(value);
            }
        }
        return false;
    }

    /**
     * Only reports a skip when the current package is in skippedPackages. The key check applies
     * only when checkShouldSkip is true, and a pkgName that is a Settings.System key then yields
     * false.
     */
    public static boolean shouldSkipCurrentApp(boolean checkShouldSkip, String pkgName){
        if (!checkShouldSkip || !SystemSettingKeys.isSystemSettingKey(pkgName)) {
            if (null != ContextHolder.getInstance()) {
                String currentPkg = AltClientProcess.getInitPackage();
                return skippedPackages.contains(currentPkg);
            }
        }
        return false;
    }

    /**
     * add global skipped packages
     */
    public static void addSkippedPackages(String ... packages) {
        addToSet(skippedPackages, packages);
    }

    public static void blockGoogleServices() {
        addGlobalBlockedPackages("com.google.android.gms");
    }

    public static void addPerAppBlockList(String sourcePkg, String... packages) {
        addToMap(blockedPackagesPerApp, sourcePkg, packages);
    }

    public static void addGlobalHiddenPackages(String ... packages) {
        addToSet(hiddenPackagesGlobal, packages);
    }

    public static boolean isGlobalBlocked(String packageName) {
        return matchesBlockList(restrictedPackagesGlobal, null, packageName);
    }

    public static void addPerAppHiddenPackages(String sourcePkg, String ... packages) {
        addToMap(hiddenPackagesPerApp, sourcePkg, packages);
    }

    public static void addRestrictedPackages(String ... packages) {
        addToSet(restrictedPackagesGlobal, packages);
    }

    public static boolean isGlobalAllowed(String packageName) {
        return matchesBlockList(globalAllowSet, null, packageName);
    }

}
