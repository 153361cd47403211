/*
 * Connects the base package parser to a reflected platform parser, with the same initialize order
 * as the other version parsers: parser, parsed package, user state and user id first, then the
 * base load. Certificate collection picks between two reflected forms based on the running SDK
 * level. generatePackageInfo also fills in the receiver and activity arrays from the base class's
 * component lists whenever the platform result leaves them null.
 */
package com.melvabex.sandbox.hook;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.melvabex.sandbox.r.android.content.pm.PackageParserMarshmallow;
import com.melvabex.sandbox.r.android.content.pm.PackageUserState;
import com.melvabex.sandbox.r.android.os.UserHandle;

public class MarshmallowPackageParser extends PackageParserBase {
    /**
     * Default user state passed to every generator.
     */
    Object userState;
    /**
     * User id derived from this process's uid.
     */
    int userId;
    public MarshmallowPackageParser(String sourceFile, int permissionFlags, int pgid) {
        super(sourceFile, permissionFlags, pgid);
    }
    @Override protected void initialize(int installFlags, int parseFlags) {
        parser = PackageParserMarshmallow.ctor.newInstance();
        packageObject = PackageParserMarshmallow.parsePackage.invoke(parser, packageFile, parseFlags);
        userState = PackageUserState.ctor.newInstance();

        // Equivalent of UserHandle.myUserId(), done through reflection.
        userId = UserHandle.getUserId.invoke(android.os.Process.myUid());

        // Runs after the fields above are set, because the base load may call the generators,
        // which read them.
        super.initialize(installFlags, parseFlags);
    }

    @Override public void collectCertificates(int gfp_flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9 has only the static form, which verifies unless told to skip.
            PackageParserMarshmallow.collectCertificates.invoke(packageObject, false);
        } else {
            // Below Android 9, the instance form takes the parser, the package and the flags.
            PackageParserMarshmallow.collectCertificates.invoke(parser, packageObject, gfp_flags);
        }
    }

    @Override protected ActivityInfo generateActivityInfo(Object component, int gfp_flags) {
        return (ActivityInfo)
                PackageParserMarshmallow.generateActivityInfo.invoke(component, gfp_flags, userState, userId);
    }

    @Override protected ActivityInfo generateReceiverInfo(Object p, int flags) {
        // Receivers are built by the activity generator, as they are ActivityInfo objects.
        return (ActivityInfo)
                PackageParserMarshmallow.generateActivityInfo.invoke(p, flags, userState, userId);
    }

    @Override protected PackageInfo generatePackageInfo(int flags) {
        PackageInfo pi = (PackageInfo) PackageParserMarshmallow.generatePackageInfo.invoke(packageObject, groups, flags,
                packageFile.lastModified(), packageFile.lastModified(), null, userState);
        // Each array is filled only when the caller asked for it, the platform result left it
        // null and the base has components to list.
        if (((flags & PackageManager.GET_RECEIVERS) != 0) &&
                (pi.receivers == null) && (getReceivers() != null) &&
                (getReceivers().size() > 0)) {
            // The array is sized from the same list the loop walks, so with 3 receivers idx runs
            // 0, 1, 2 and stays in bounds.
            pi.receivers = new ActivityInfo[getReceivers().size()];
            int idx = 0;
            for (Object c : getReceivers()) {
                // Like the other generate calls, this one passes userId in the last argument.
                pi.receivers[idx++] = (ActivityInfo)
                        PackageParserMarshmallow.generateActivityInfo.invoke(
                                c, flags, userState, userId);
            }
        }
        // As with receivers, this condition also depends on the caller asking for activities.
        if (((flags & PackageManager.GET_ACTIVITIES) != 0) &&
                (pi.activities == null) && (getActivities() != null) &&
                (getActivities().size() > 0)) {
            // Same sizing as receivers: one slot per listed activity, each filled from its
            // component by the reflected generator.
            pi.activities = new ActivityInfo[getActivities().size()];
            int idx = 0;
            for (Object c : getActivities()) {
                pi.activities[idx++] = (ActivityInfo)
                        PackageParserMarshmallow.generateActivityInfo.invoke(
                                c, flags, userState, userId);
            }
        }
        // Arrays the platform already filled are returned as produced.
        return pi;
    }

    @Override protected ApplicationInfo generateApplicationInfo(int flags) {
        return (ApplicationInfo) PackageParserMarshmallow.generateApplicationInfo.invoke(packageObject, flags, userState);
    }

    @Override protected ServiceInfo generateServiceInfo(Object p, int flags) {
        return (ServiceInfo) PackageParserMarshmallow.generateServiceInfo.invoke(p, flags, userState, userId);
    }

    @Override protected ProviderInfo generateProviderInfo(Object p, int flags) {
        return (ProviderInfo) PackageParserMarshmallow.generateProviderInfo.invoke(p, flags, userState, userId);
    }
}
