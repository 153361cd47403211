/*
 * Connects the base package parser to a reflected platform parser whose constructor takes the
 * archive path and whose parsePackage also takes a DisplayMetrics. initialize parses the file and
 * builds a default user state and this process's user id, then runs the base load. Each generate
 * method passes a parsed component, or the whole package, to the matching reflected generator,
 * together with that state and, for components, the user id.
 */
package com.melvabex.sandbox.hook;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;

import com.melvabex.sandbox.r.android.content.pm.PackageParserJellyBean17;
import com.melvabex.sandbox.r.android.content.pm.PackageUserState;
import com.melvabex.sandbox.r.android.os.UserHandle;

public class JellyBeanPackageParser extends PackageParserBase {
    /**
     * Default per-user package state built once in initialize and passed to every generator.
     */
    Object userState;
    /**
     * User id worked out from this process's uid; component generators take it as their last
     * argument.
     */
    int userId;
    protected JellyBeanPackageParser(String sourceFile, int permissionFlags, int pgid) {
        super(sourceFile, permissionFlags, pgid);
    }
    @Override protected void initialize(int installFlags, int parseFlags) {
        parser = PackageParserJellyBean17.ctor.newInstance(packageFile.getAbsolutePath());
        packageObject = PackageParserJellyBean17.parsePackage.invoke(
                parser, packageFile, null, new DisplayMetrics(), parseFlags);

        userState = PackageUserState.ctor.newInstance();

        // Equivalent of UserHandle.myUserId(), done through reflection.
        userId = UserHandle.getUserId.invoke(android.os.Process.myUid());

        // The base load runs last because it may call the getters below, which read parser, packageObject,
        // userState and userId.
        super.initialize(installFlags, parseFlags);
    }

    /**
     * Collects signing certificates into the parsed package through the reflected platform method;
     * gfp_flags is passed on unchanged.
     */
    @Override public void collectCertificates(int gfp_flags) {
        PackageParserJellyBean17.collectCertificates.invoke(
                parser, packageObject, gfp_flags);
    }

    @Override protected ActivityInfo generateActivityInfo(Object component, int gfp_flags) {
        return (ActivityInfo)
                PackageParserJellyBean17.generateActivityInfo.invoke(
                        component, gfp_flags, userState, userId);
    }

    /**
     * Receivers are ActivityInfo objects too, so they go through the same reflected activity
     * generator.
     */
    @Override protected ActivityInfo generateReceiverInfo(Object p, int flags) {
        return (ActivityInfo)
                PackageParserJellyBean17.generateActivityInfo.invoke(
                        p, flags, userState, userId);
    }

    @Override protected PackageInfo generatePackageInfo(int flags) {
        // Both time arguments take the file's last-modified time; groups comes from the base
        // class.
        return (PackageInfo) PackageParserJellyBean17.generatePackageInfo.invoke(
                packageObject, groups, flags, packageFile.lastModified(), packageFile.lastModified(),
                null, userState);
    }

    @Override protected ApplicationInfo generateApplicationInfo(int flags) {
        return (ApplicationInfo)
                PackageParserJellyBean17.generateApplicationInfo.invoke(packageObject, flags, userState);
    }

    @Override protected ServiceInfo generateServiceInfo(Object p, int flags) {
        return (ServiceInfo) PackageParserJellyBean17.generateServiceInfo.invoke(
                p, flags, userState, userId);
    }

    @Override protected ProviderInfo generateProviderInfo(Object p, int flags) {
        return (ProviderInfo) PackageParserJellyBean17.generateProviderInfo.invoke(
                p, flags, userState, userId);
    }
}
