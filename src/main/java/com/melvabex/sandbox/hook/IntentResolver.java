/*
 * Resolves an intent against the components of one parsed package and appends a ResolveInfo for
 * each filter that matches. The four query methods follow the same steps. Each lists one kind of
 * component from the package, fetches each component's filters by ComponentName and tests every
 * filter with IntentFilter.match. For a match, it regenerates the component info with the caller's
 * flags and wraps it together with that filter. The three create helpers fill the same ResolveInfo
 * fields and differ only in which info slot they set. Results are added to the caller's list,
 * which nothing here clears.
 */
package com.melvabex.sandbox.hook;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.List;

public class IntentResolver {
    /**
     * Copies the package name, label and icon from the component and the priority from the filter;
     * specificIndex is always 1 and preferredOrder always 0. match and isDefault are left for the
     * caller to set.
     */
    private static ResolveInfo createActivityResolveInfo(ActivityInfo info,
                                                        IntentFilter filter) {
        ResolveInfo res = new ResolveInfo();
        res.activityInfo = info;
        res.filter = filter;
        res.resolvePackageName = info.packageName;
        res.labelRes = info.labelRes;
        res.icon = info.icon;
        res.specificIndex = 1;
        res.priority = filter.getPriority();
        res.preferredOrder = 0;
        return res;
    }

    /**
     * Same fields as the activity form, stored in providerInfo, which ResolveInfo has only from
     * KitKat on, as the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static ResolveInfo createProviderResolveInfo(ProviderInfo info,
                                                      IntentFilter filter) {
        ResolveInfo res = new ResolveInfo();
        res.providerInfo = info;
        res.filter = filter;
        res.resolvePackageName = info.packageName;
        res.labelRes = info.labelRes;
        res.icon = info.icon;
        res.specificIndex = 1;
        res.priority = filter.getPriority();
        res.preferredOrder = 0;
        return res;
    }

    private static ResolveInfo createServiceResolveInfo(ServiceInfo info,
                                                      IntentFilter filter) {
        ResolveInfo res = new ResolveInfo();
        res.serviceInfo = info;
        res.filter = filter;
        res.resolvePackageName = info.packageName;
        res.labelRes = info.labelRes;
        res.icon = info.icon;
        res.specificIndex = 1;
        res.priority = filter.getPriority();
        res.preferredOrder = 0;
        return res;
    }

    /**
     * A component with several matching filters adds one entry per filter, so the same activity
     * can appear more than once in result.
     */
    public static void queryActivities(Context context, PackageParserBase pkg, Intent intent,
                                    int flags, List<ResolveInfo> result) {
        List<ActivityInfo> activities = pkg.getActivities();
        if (activities == null || activities.size() < 0)
            return;
        for (ActivityInfo a : activities) {
            ComponentName full = new ComponentName(a.packageName, a.name);
            List<IntentFilter> filters = pkg.getActivityFilters(full);
            // A component with no filters is skipped, so it never appears in these results.
            if (filters == null || filters.size() <= 0)
                continue;
            for (IntentFilter intentFilter : filters) {
                // match returns a negative code when the action, categories, data or type reject
                // the intent, and otherwise a positive value combining match category and quality;
                // passing true resolves content URIs to their MIME type through the resolver.
                int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                if (match < 0)
                    continue;
                // The info is regenerated with the caller's flags for every matching filter rather
                // than reusing the listed object.
                ActivityInfo info = pkg.getActivityInfo(pkg.getActivity(full), flags);
                // Example: with flags set to MATCH_DEFAULT_ONLY, a filter that matches the intent
                // but lacks CATEGORY_DEFAULT adds nothing; without that flag, the same filter adds
                // an entry with isDefault false.
                if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                    // Only components whose matching filter is in the default category
                    if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                        ResolveInfo resolveInfo = createActivityResolveInfo(info, intentFilter);
                        resolveInfo.match = match;
                        resolveInfo.isDefault = true;
                        result.add(resolveInfo);
                    }
                } else {
                    ResolveInfo resolveInfo = createActivityResolveInfo(info, intentFilter);
                    resolveInfo.match = match;
                    resolveInfo.isDefault = false;
                    result.add(resolveInfo);
                }
            }
        }
    }

    /**
     * Same steps as queryActivities; receivers are ActivityInfo objects, so their entries are
     * built by the activity helper and carry the info in activityInfo.
     */
    public static void queryReceivers(Context context, PackageParserBase pkg, Intent intent,
                                    int flags, List<ResolveInfo> result) {
        List<ActivityInfo> receivers = pkg.getReceivers();
        if (receivers == null || receivers.size() < 0)
            return;
        for (ActivityInfo receiver : receivers) {
            ComponentName full = new ComponentName(receiver.packageName, receiver.name);
            List<IntentFilter> filters = pkg.getReceiverFilters(full);
            if (filters == null || filters.size() <= 0)
                continue;
            for (IntentFilter intentFilter : filters) {
                int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                if (match < 0)
                    continue;
                // Info comes from the package's receiver generator, not its activity generator,
                // even though the type is the same.
                ActivityInfo info = pkg.getReceiverInfo(pkg.getReceiver(full), flags);
                if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                    // Only components whose matching filter is in the default category
                    if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                        ResolveInfo resolveInfo = createActivityResolveInfo(info, intentFilter);
                        resolveInfo.match = match;
                        resolveInfo.isDefault = true;
                        result.add(resolveInfo);
                    }
                } else {
                    ResolveInfo resolveInfo = createActivityResolveInfo(info, intentFilter);
                    resolveInfo.match = match;
                    resolveInfo.isDefault = false;
                    result.add(resolveInfo);
                }
            }
        }
    }

    /**
     * Same steps for services; entries carry the info in serviceInfo, and the MATCH_DEFAULT_ONLY
     * rule applies as it does for activities.
     */
    public static void queryServices(Context context, PackageParserBase pkg, Intent intent,
                                   int flags, List<ResolveInfo> result) {
        List<ServiceInfo> services = pkg.getServices();
        if (services == null || services.size() < 0)
            return;
        for (ServiceInfo service : services) {
            ComponentName full = new ComponentName(service.packageName, service.name);
            List<IntentFilter> filters = pkg.getServiceFilters(full);
            if (filters == null || filters.size() <= 0)
                continue;

            for (IntentFilter intentFilter : filters) {
                int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                if (match < 0)
                    continue;
                // Regenerated per matching filter with the caller's flags, as in the other
                // queries.
                ServiceInfo info = pkg.getServiceInfo(pkg.getService(full), flags);
                if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                    // Only components whose matching filter is in the default category
                    if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                        ResolveInfo resolveInfo = createServiceResolveInfo(info, intentFilter);
                        resolveInfo.match = match;
                        resolveInfo.isDefault = true;
                        result.add(resolveInfo);
                    }
                } else {
                    ResolveInfo resolveInfo = createServiceResolveInfo(info, intentFilter);
                    resolveInfo.match = match;
                    resolveInfo.isDefault = false;
                    result.add(resolveInfo);
                }
            }
        }
    }

    /**
     * Same steps for content providers, using the package's provider filters and putting the info
     * in providerInfo through the KitKat-only helper.
     */
    public static void queryProviders(Context context, PackageParserBase pkg, Intent intent,
                                    int flags, List<ResolveInfo> result) {
        List<ProviderInfo> providers = pkg.getProviders();
        if (providers == null || providers.size() < 0)
            return;
        for (ProviderInfo p : providers) {
            ComponentName full = new ComponentName(p.packageName, p.name);
            List<IntentFilter> filters = pkg.getProviderFilters(full);
            if (filters == null || filters.size() <= 0)
                continue;
            for (IntentFilter intentFilter : filters) {
                int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                if (match < 0)
                    continue;
                // A provider with two matching filters yields two ResolveInfo objects, each with
                // its own regenerated info and filter priority.
                ProviderInfo info = pkg.getProviderInfo(pkg.getProvider(full), flags);
                if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                    // Only components whose matching filter is in the default category
                    if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                        ResolveInfo resolveInfo = createProviderResolveInfo(info, intentFilter);
                        resolveInfo.match = match;
                        resolveInfo.isDefault = true;
                        result.add(resolveInfo);
                    }
                } else {
                    ResolveInfo resolveInfo = createProviderResolveInfo(info, intentFilter);
                    resolveInfo.match = match;
                    resolveInfo.isDefault = false;
                    result.add(resolveInfo);
                }
            }
        }
    }
}
