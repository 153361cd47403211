package com.ixtatec.assistant;

import com.melvabex.sandbox.utilities.SandboxConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PackageSets {

    public static Map<String, Boolean> packageStateMap = new HashMap<>();
    public static Set<String> blockedAppPackages = new HashSet<>();
    public static Set<String> sharedUidPackages = new HashSet<>();
    public static Set<String> qqPackages = new HashSet<>();
    public static Set<String> restrictedPackages = new HashSet<>();

    public static Set<String> googlePlayPackages = new HashSet<>();
    public static Set<String> googleServicePackages = new HashSet<>();
    public static Set<String> allGooglePackages = new HashSet<>();

    public static Set<String> packageEventActions = new HashSet<>();

    static {
        // Entries map a package name to a boolean state. The two game-center services start as
        // false, and the Google packages are added by initGooglePackages.
        packageStateMap.put("com.xiaomi.gamecenter.sdk.service", false);
        packageStateMap.put("com.meizu.gamecenter.service", false);
        initGooglePackages();

        blockedAppPackages.add("com.dewmobile.kuaiya");
        blockedAppPackages.add("com.qihoo.appstore");
        blockedAppPackages.add("com.feiniu.market");
        blockedAppPackages.add("com.hcg.cok.ewan");
        blockedAppPackages.add("jp.naver.line.android");
        blockedAppPackages.add("com.whatsapp");
        blockedAppPackages.add("com.ea.gp.fifamobile");

        sharedUidPackages.add("com.google.uid.shared");

        qqPackages.add("com.tencent.mobileqq");

        restrictedPackages.add("com.tencent.mobileqq");
        restrictedPackages.add("com.tencent.mm");
        restrictedPackages.add("com.immomo.momo");
        restrictedPackages.add("com.tencent.qqlite");
        restrictedPackages.add("com.whatsapp");
        restrictedPackages.add("com.facebook.katana");
        restrictedPackages.add("com.tencent.minihd.qq");
        restrictedPackages.add("jp.naver.line.android");
        restrictedPackages.add("com.alibaba.android.rimet");
        restrictedPackages.add("com.tencent.mobileqqi");
        restrictedPackages.add("com.xiaomi.shop");



        packageEventActions.add("android.intent.action.PACKAGE_ADDED");
        packageEventActions.add("android.intent.action.PACKAGE_REMOVED");
        packageEventActions.add("android.intent.action.PACKAGE_FIRST_LAUNCH");
    }

    /**
     * Must run before allGooglePackages is read elsewhere. SandboxBlockRules copies it during its
     * own static initialization.
     */
    private static void initGooglePackages() {

        googlePlayPackages.add("com.android.vending");
        googlePlayPackages.add("com.google.android.play.games");
        googlePlayPackages.add("com.google.android.gms");


        googlePlayPackages.add("com.google.android.wearable.app");
        // Several names appear in both the play and service sets, and the union below keeps each
        // name once.
        googlePlayPackages.add("com.google.android.wearable.app.cn");

        googleServicePackages.add("com.google.android.gsf");
        googleServicePackages.add("com.google.android.play.games");
        googleServicePackages.add("com.google.android.gms");
        googleServicePackages.add("com.google.android.gsf.login");
        googleServicePackages.add("com.google.android.backuptransport");
        googleServicePackages.add("com.google.android.backup");
        googleServicePackages.add("com.google.android.configupdater");
        googleServicePackages.add("com.google.android.syncadapters.contacts");
        googleServicePackages.add("com.google.android.feedback");
        googleServicePackages.add("com.google.android.onetimeinitializer");
        googleServicePackages.add("com.google.android.partnersetup");
        googleServicePackages.add("com.google.android.setupwizard");
        googleServicePackages.add("com.google.android.syncadapters.calendar");

        // The union of both Google sets. It is built once here and is not updated by later changes
        // to either source set.
        allGooglePackages.addAll(googleServicePackages);
        allGooglePackages.addAll(googlePlayPackages);

        setGooglePackagesEnabled(true);
    }


    /**
     * Enabling marks the service packages false, and marks the play packages true only when debug
     * logging is on. Disabling removes the same keys under the same condition, so the map ends as
     * it was before enabling, provided the keys had no prior entries.
     */
    public static void setGooglePackagesEnabled(boolean enabled) {
        if (enabled) {
            for (String pkgName : googleServicePackages) {
                packageStateMap.put(pkgName, false);
            }
            if (SandboxConstants.SHOW_DEBUG_LOG) {
                for (String pkgName : googlePlayPackages) {
                    packageStateMap.put(pkgName, true);
                }
            }
        } else {
            for (String  pkgName : googleServicePackages) {
                packageStateMap.remove(pkgName);
            }
            if (SandboxConstants.SHOW_DEBUG_LOG) {
                for (String pkgName : googlePlayPackages) {
                    packageStateMap.remove(pkgName);
                }
            }
        }
    }

    public static boolean isGooglePackage(String packageName) {
        return allGooglePackages.contains(packageName);
    }


    /**
     * Always false on a 64-bit host, whatever the set holds.
     */
    public static boolean isRestrictedPackage(String packageName) {
        return SandboxConstants.IS_64_BIT_HOST? false : restrictedPackages.contains(packageName);
    }

}
