/*
 * Connects the base package parser to a reflected platform parser with a no-argument constructor
 * and a parsePackage that takes the file and the parse flags. initialize builds the parser, the
 * parsed package, a default user state and the user id before the base load runs. Every generate
 * method then hands a parsed component, or the package, to the matching reflected generator with
 * that state.
 */
package com.melvabex.sandbox.hook;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.melvabex.sandbox.r.android.content.pm.PackageParserLollipop;
import com.melvabex.sandbox.r.android.content.pm.PackageUserState;
import com.melvabex.sandbox.r.android.os.UserHandle;

public class LollipopPackageParser extends PackageParserBase {
    /**
     * Default user state created once and reused for every generated info.
     */
    Object userState;
    /**
     * User id of this process, derived from its uid and passed to each component generator.
     */
    int userId;
    public LollipopPackageParser(String sourceFile, int permissionFlags, int pgid) {
        super(sourceFile, permissionFlags, pgid);
    }
    @Override protected void initialize(int installFlags, int parseFlags) {
        parser = PackageParserLollipop.ctor.newInstance();
        packageObject = PackageParserLollipop.parsePackage.invoke(parser, packageFile, parseFlags);
        userState = PackageUserState.ctor.newInstance();

        // Equivalent of UserHandle.myUserId(), done through reflection.
        userId = UserHandle.getUserId.invoke(android.os.Process.myUid());

        // Call the base load only after parser, packageObject, userState and userId are set, because the
        // base may build component infos from them.
        super.initialize(installFlags, parseFlags);
    }

    @Override public void collectCertificates(int gfp_flags) {
        // Signing certificates are gathered into packageObject; gfp_flags passes straight through.
        PackageParserLollipop.collectCertificates.invoke(parser, packageObject, gfp_flags);
    }

    @Override protected ActivityInfo generateActivityInfo(Object component, int gfp_flags) {
        return (ActivityInfo)
                PackageParserLollipop.generateActivityInfo.invoke(component, gfp_flags, userState, userId);
    }

    /**
     * Receivers use the activity generator since both are described by ActivityInfo.
     */
    @Override protected ActivityInfo generateReceiverInfo(Object p, int flags) {
        return (ActivityInfo)
                PackageParserLollipop.generateActivityInfo.invoke(p, flags, userState, userId);
    }

    @Override protected PackageInfo generatePackageInfo(int flags) {
        // The file's last-modified time serves as both time arguments, and groups is the base
        // class's field.
        return (PackageInfo) PackageParserLollipop.generatePackageInfo.invoke(packageObject, groups, flags,
                packageFile.lastModified(), packageFile.lastModified(), null, userState);
    }

    @Override protected ApplicationInfo generateApplicationInfo(int flags) {
        return (ApplicationInfo) PackageParserLollipop.generateApplicationInfo.invoke(packageObject, flags, userState);
    }

    @Override protected ServiceInfo generateServiceInfo(Object p, int flags) {
        // Services and providers take the user id as well; only the package and application
        // generators omit it.
        return (ServiceInfo) PackageParserLollipop.generateServiceInfo.invoke(p, flags, userState, userId);
    }

    @Override protected ProviderInfo generateProviderInfo(Object p, int flags) {
        return (ProviderInfo) PackageParserLollipop.generateProviderInfo.invoke(p, flags, userState, userId);
    }
}
