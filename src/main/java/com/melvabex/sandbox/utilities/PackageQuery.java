package com.melvabex.sandbox.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.melvabex.sandbox.r.android.app.ContextImpl;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A PackageManager for one sandbox user: packages installed in the sandbox for that user are
 * answered by the sandbox's package service, every other package by the host's package manager.
 */
public class PackageQuery extends android.app.ApplicationPackageManager {
    private final Context context;
    private final int userId;
    private final AltPackageManager sandboxPackageManager;

    /**
     * For the first sandbox user.
     */
    public PackageQuery(Context context) {
        this(context, 0);
    }

    public PackageQuery(Context context, int userId) {
        // The constructor's ContextImpl type is not visible here: the context is set after it.
        super(null, com.melvabex.sandbox.r.android.app.ApplicationPackageManager.mPM.get(
                context.getPackageManager()));
        com.melvabex.sandbox.r.android.app.ApplicationPackageManager.mContext.set(this,
                ContextImpl.getImpl.invoke(context));
        this.context = context;
        this.userId = userId;
        this.sandboxPackageManager = AltActivityManager.getInstance(context).getPackageManager();
    }

    private boolean isSandboxPackage(String packageName) {
        return sandboxPackageManager.isPackageSandboxed(userId, packageName);
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        if (isSandboxPackage(packageName)) {
            PackageInfo info = sandboxPackageManager.getPackageInfo3(userId, null, packageName, flags);
            if (info == null) {
                throw new NameNotFoundException(packageName);
            }
            return info;
        }
        return super.getPackageInfo(packageName, flags);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
        if (isSandboxPackage(packageName)) {
            ApplicationInfo info = sandboxPackageManager.getApplicationInfo2(userId, null, packageName, flags);
            if (info == null) {
                throw new NameNotFoundException(packageName);
            }
            return info;
        }
        return super.getApplicationInfo(packageName, flags);
    }

    /**
     * The user's sandbox packages, then the host's packages not installed in the sandbox.
     */
    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        List<PackageInfo> result = new ArrayList<>(sandboxPackageManager.getInstalledPackages(userId, null, flags));
        for (PackageInfo info : super.getInstalledPackages(flags)) {
            if (!isSandboxPackage(info.packageName)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * The user's sandbox activities for the intent, then the host's outside the sandbox.
     */
    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        List<ResolveInfo> result = new ArrayList<>();
        List<ResolveInfo> sandboxInfos = sandboxPackageManager.queryIntentActivities(userId, null, intent,
                intent.resolveTypeIfNeeded(context.getContentResolver()), flags);
        if (sandboxInfos != null) {
            result.addAll(sandboxInfos);
        }
        for (ResolveInfo info : super.queryIntentActivities(intent, flags)) {
            if (info.activityInfo == null || !isSandboxPackage(info.activityInfo.packageName)) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public Intent getLaunchIntentForPackage(String packageName) {
        if (!isSandboxPackage(packageName)) {
            return super.getLaunchIntentForPackage(packageName);
        }
        Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory(Intent.CATEGORY_INFO);
        intentToResolve.setPackage(packageName);
        List<ResolveInfo> infos = sandboxPackageManager.queryIntentActivities(userId, null, intentToResolve, null, 0);
        if (infos == null || infos.isEmpty()) {
            intentToResolve.removeCategory(Intent.CATEGORY_INFO);
            intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            intentToResolve.setPackage(packageName);
            infos = sandboxPackageManager.queryIntentActivities(userId, null, intentToResolve, null, 0);
        }
        if (infos == null || infos.isEmpty()) {
            return null;
        }
        Intent intent = new Intent(intentToResolve);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
        return intent;
    }

    /**
     * The device's system applications.
     */
    public List<ApplicationInfo> getSystemApplications() {
        List<ApplicationInfo> result = new ArrayList<>();
        for (ApplicationInfo info : super.getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * The applications installed in the sandbox for the user.
     */
    public List<ApplicationInfo> getUserApplications(int userId, int flags) {
        return sandboxPackageManager.getInstalledApplications(userId, null, flags);
    }
}
