/*
 * Keeps a per-package summary that the sandbox stores between runs: a file timestamp used as
 * install time, the package name, the shared user id, the names of manifest-disabled components,
 * the broadcast receivers with their process and intent filters, and the requested permissions.
 * fromParsedPackage builds the summary from a PackageParserBase. writeToParcel and the Parcel
 * constructor write and read the fields in the same order, so any change to one must be mirrored
 * in the other. toPackageInfo and toApplicationInfo are separate static helpers that turn a parser
 * into framework info objects, filling only the parts that the flag bits ask for.
 */
package com.melvabex.sandbox.parser;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvabex.sandbox.hook.PackageParserBase;
import com.melvabex.sandbox.utilities.DeviceUtils;
import com.melvabex.sandbox.utilities.MyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AltPackageParserCache implements Parcelable {

    /**
     * Stores the timestamp exactly as the caller passes it to fromParsedPackage;
     * PackageCacheManager passes the package file's lastModified and later compares it with the
     * file to decide whether to reparse.
     */
    public long installTime;
    public String packageName;
    public String shareUserId;
    /**
     * Holds the class names of activities, receivers, providers and services whose manifest
     * enabled flag is false; as a set, a name found under more than one component kind is stored
     * once.
     */
    public Set<String> disableStaticComponents = new HashSet<String>();
    public List<AltReceiverInfoCache> receivers = new ArrayList<>();
    public List<String> requestedPermissions = new ArrayList<>();

    public static final Parcelable.Creator<AltPackageParserCache> CREATOR = new Parcelable.Creator<AltPackageParserCache>() {
        @Override
        public AltPackageParserCache createFromParcel(Parcel source) {
            return new AltPackageParserCache(source);
        }

        @Override
        public AltPackageParserCache[] newArray(int size) {
            return new AltPackageParserCache[size];
        }
    };

    private AltPackageParserCache() {
    }

    /**
     * Reads packageName, installTime and shareUserId, then three count-prefixed lists, in the
     * order writeToParcel writes them; one misplaced read would shift every later value.
     */
    protected AltPackageParserCache(Parcel source) {
        packageName = source.readString();
        installTime = source.readLong();
        shareUserId = source.readString();

        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            disableStaticComponents.add(source.readString());
        }

        count = source.readInt();
        for (int i = 0; i < count; i++) {
            // Each receiver slot starts with a presence flag, and a zero flag marks a null entry.
            // That slot is skipped, so the rebuilt list holds no nulls and can be shorter than
            // count.
            int flag = source.readInt();
            if (flag != 0) {
                receivers.add(AltReceiverInfoCache.CREATOR.createFromParcel(source));
            }
        }

        count = source.readInt();
        for(int i=0; i< count; i++){
            requestedPermissions.add(source.readString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeLong(installTime);
        dest.writeString(shareUserId);

        // Set iteration order does not matter here, because the reader only adds the names back
        // into a set.
        dest.writeInt(disableStaticComponents.size());
        for (String name : disableStaticComponents) {
            dest.writeString(name);
        }

        dest.writeInt(receivers.size());
        for (int i = 0; i < receivers.size(); i++) {
            AltReceiverInfoCache cache = receivers.get(i);
            if (cache == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                cache.writeToParcel(dest, flags);
            }
        }

        dest.writeInt(requestedPermissions.size());
        for(String permId: requestedPermissions){
            dest.writeString(permId);
        }
    }


    /**
     * Returns null for a null parser. Otherwise it copies sysAppInfo so the caller's object is not
     * changed, and it takes metaData from the parser only when GET_META_DATA is set and the copy
     * has none.
     */
    public static ApplicationInfo toApplicationInfo(ApplicationInfo sysAppInfo, PackageParserBase parser, int flags) {
        if (parser == null)
            return null;

        ApplicationInfo info = new ApplicationInfo(sysAppInfo);
        if (((flags & PackageManager.GET_META_DATA) != 0)
                && (info.metaData == null)) {
            info.metaData = parser.getMetaData();
        }

        return info;
    }

    /**
     * Only the component arrays are filled, and each only when its GET_ bit is in flags; other
     * fields stay at their defaults. For example, GET_ACTIVITIES | GET_SERVICES yields activities
     * and services, while receivers and providers stay null.
     */
    public static PackageInfo toPackageInfo(PackageParserBase pkg, int flags) {
        if (pkg == null)
            return null;

        PackageInfo pi = new PackageInfo();
        if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
            List<Object> activities = pkg.getPackageActivities();
            ArrayList<ActivityInfo> list = new ArrayList<>(activities.size());
            for (Object per : activities) {
                list.add(PackageParserBase.getActivityInfo(per));
            }
            pi.activities = list.toArray(new ActivityInfo[activities.size()]);
        }
        if ((flags & PackageManager.GET_RECEIVERS) != 0) {
            List<Object> receivers = pkg.getPackageReceivers();
            ArrayList<ActivityInfo> list = new ArrayList<>(receivers.size());
            for (Object pr : receivers) {
                // Receivers are converted with getActivityInfo because the framework describes
                // receivers with ActivityInfo.
                list.add(PackageParserBase.getActivityInfo(pr));
            }
            pi.receivers = list.toArray(new ActivityInfo[receivers.size()]);
        }
        if ((flags & PackageManager.GET_PROVIDERS) != 0) {
            List<Object> providers = pkg.getPackageProviders();
            ArrayList<ProviderInfo> list = new ArrayList<>(providers.size());
            for (Object pr : providers) {
                list.add(PackageParserBase.getProviderInfo(pr));
            }
            pi.providers = list.toArray(new ProviderInfo[providers.size()]);
        }
        if ((flags & PackageManager.GET_SERVICES) != 0) {
            List<Object> services = pkg.getPackageServices();
            ArrayList<ServiceInfo> list = new ArrayList<>(services.size());
            for (Object service : services) {
                list.add(PackageParserBase.getServiceInfo(service));
            }
            pi.services = list.toArray(new ServiceInfo[services.size()]);
        }

        return pi;
    }

    /**
     * Returns null when pkg is null or when its activity list is null, which is treated as a
     * failed parse; refreshCache skips packages whose result is null.
     */
    public static AltPackageParserCache fromParsedPackage(PackageParserBase pkg, String packageName, long installTime) {
        AltPackageParserCache parserCache = null;
        if (pkg != null) {
            parserCache = new AltPackageParserCache();
            parserCache.installTime = installTime;
            parserCache.packageName = packageName;
            parserCache.shareUserId = pkg.getSharedUserId();
            List<Object> activities = pkg.getPackageActivities();
            if (activities == null) {
                MyLog.e("AltPackageParser failed to parse package %s at %s", packageName, pkg.getPackageFile().getAbsolutePath());
                parserCache = null;
            } else {
                // 遍历Activity
                for (Object per : activities) {
                    ActivityInfo info = PackageParserBase.getActivityInfo(per);
                    if (!info.enabled) {
                        parserCache.disableStaticComponents.add(info.name);
                    }
                }

                // 遍历Receiver
                for (Object per : pkg.getPackageReceivers()) {
                    ActivityInfo info = PackageParserBase.getActivityInfo(per);

                    // Every receiver is cached, enabled or not; a disabled one is also recorded in
                    // disableStaticComponents.
                    AltReceiverInfoCache receiverInfoCache = new AltReceiverInfoCache();
                    receiverInfoCache.processName = DeviceUtils.resolveProcessName(info.processName, info.packageName);
                    receiverInfoCache.componentName = new ComponentName(info.packageName, info.name);
                    receiverInfoCache.intentFilters = PackageParserBase.getIntentFilters(per);
                    parserCache.receivers.add(receiverInfoCache);
                    if (!info.enabled) {
                        parserCache.disableStaticComponents.add(info.name);
                    }
                }

                // 遍历ContentProvider
                for (Object per : pkg.getPackageProviders()) {
                    ProviderInfo info = PackageParserBase.getProviderInfo(per);
                    if (!info.enabled) {
                        parserCache.disableStaticComponents.add(info.name);
                    }
                }

                // 遍历Service
                for (Object per : pkg.getPackageServices()) {
                    ServiceInfo info = PackageParserBase.getServiceInfo(per);
                    if (!info.enabled) {
                        parserCache.disableStaticComponents.add(info.name);
                    }
                }

                // 请求的权限
                List<String> permissions = pkg.getRequestedPermissions();
                // A null permission list leaves requestedPermissions empty rather than null.
                if(permissions!=null){
                    parserCache.requestedPermissions.addAll(permissions);
                }
            }
        }
        return parserCache;
    }
}
