/*
 * Connects the base package parser to a reflected platform parser whose constructor takes no
 * arguments and whose parsePackage takes the file and the parse flags. initialize sets parser,
 * packageObject, a default user state and this process's user id, then runs the base load. Each
 * generate method hands a parsed component, or the package, to the reflected generator with the
 * user state and, for components, the user id.
 */
package com.melvabex.sandbox.hook;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.melvabex.sandbox.r.android.content.pm.PackageParserLollipop22;
import com.melvabex.sandbox.r.android.content.pm.PackageUserState;
import com.melvabex.sandbox.r.android.os.UserHandle;

public class Lollipop22PackageParser extends PackageParserBase {
    /**
     * Default user state shared by every generate call on this parser.
     */
    Object userState;
    /**
     * User id worked out from this process's uid.
     */
    int userId;
    public Lollipop22PackageParser(String sourceFile, int permissionFlags, int pgid) {
        super(sourceFile, permissionFlags, pgid);
    }
    @Override protected void initialize(int installFlags, int parseFlags) {
        parser = PackageParserLollipop22.ctor.newInstance();
        packageObject = PackageParserLollipop22.parsePackage.invoke(parser, packageFile, parseFlags);
        userState = PackageUserState.ctor.newInstance();

        // Equivalent of UserHandle.myUserId(), done through reflection.
        userId = UserHandle.getUserId.invoke(android.os.Process.myUid());

        // Must stay after the assignments above: generators called from the base load would
        // otherwise see a null parser or user state.
        super.initialize(installFlags, parseFlags);
    }

    /**
     * Fills in the parsed package's signing certificates through the reflected method, passing
     * gfp_flags on as given.
     */
    @Override public void collectCertificates(int gfp_flags) {
        PackageParserLollipop22.collectCertificates.invoke(parser, packageObject, gfp_flags);
    }

    @Override protected ActivityInfo generateActivityInfo(Object component, int gfp_flags) {
        return (ActivityInfo)
                PackageParserLollipop22.generateActivityInfo.invoke(component, gfp_flags, userState, userId);
    }

    /**
     * Receivers are built by the activity generator because they share the ActivityInfo type.
     */
    @Override protected ActivityInfo generateReceiverInfo(Object p, int flags) {
        return (ActivityInfo)
                PackageParserLollipop22.generateActivityInfo.invoke(p, flags, userState, userId);
    }

    @Override protected PackageInfo generatePackageInfo(int flags) {
        // First-install and last-update times both take the file's modification time.
        return (PackageInfo) PackageParserLollipop22.generatePackageInfo.invoke(packageObject, groups, flags,
                packageFile.lastModified(), packageFile.lastModified(), null, userState);
    }

    @Override protected ApplicationInfo generateApplicationInfo(int flags) {
        return (ApplicationInfo) PackageParserLollipop22.generateApplicationInfo.invoke(packageObject, flags, userState);
    }

    @Override protected ServiceInfo generateServiceInfo(Object p, int flags) {
        return (ServiceInfo) PackageParserLollipop22.generateServiceInfo.invoke(p, flags, userState, userId);
    }

    @Override protected ProviderInfo generateProviderInfo(Object p, int flags) {
        return (ProviderInfo) PackageParserLollipop22.generateProviderInfo.invoke(p, flags, userState, userId);
    }
}
