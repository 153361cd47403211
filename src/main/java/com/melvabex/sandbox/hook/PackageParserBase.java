/*
 * Reads an APK file through reflection wrappers around the platform's hidden package parser and
 * answers package, application and component info queries from it. create chooses a subclass by
 * SDK level. The constructor calls initialize, where the subclass parses the file into
 * packageObject; the base then reads the package name and, depending on parse-flag bits, collects
 * certificates and indexes components, permissions and permission groups into maps. Subclasses
 * must set parser and packageObject before calling super.initialize, because every base accessor
 * reads packageObject. The public info getters pass results through fixProcessName, so a missing
 * process name is filled from the package name.
 */
package com.melvabex.sandbox.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvabex.sandbox.r.android.content.pm.PackageParser;
import com.melvabex.sandbox.utilities.DeviceUtils;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class PackageParserBase {

	/**
	 * A null name sorts before any non-null name. Two names with equal package and short class
	 * name compare as 0. Any other pair falls back to ComponentName.compareTo.
	 */
	public static class ComponentNameComparator implements Comparator {
		public int compareComponents(ComponentName o1, ComponentName o2) {
			int retval = 0;
			if (o1 == null && o2 == null) {
				retval = 0;
			} else if (o1 != null && o2 == null) {
				retval = 1;
			} else if (o1 == null && o2 != null) {
				retval = -1;
			} else {
				final boolean pkgEquals = TextUtils.equals(o1.getPackageName(),
						o2.getPackageName());
				final boolean clsEquals = TextUtils.equals(
						o1.getShortClassName(), o2.getShortClassName());
				if (!pkgEquals || !clsEquals) {
					retval = o1.compareTo(o2); // will never compare equal
				} else {
					retval = 0;
				}
			}
			return retval;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareComponents((ComponentName) o1, (ComponentName) o2);
		}
	}

	/**
	 * A null process name becomes the package name. Any other value is passed through
	 * DeviceUtils.resolveProcessName together with the package name.
	 */
	private static<T extends ApplicationInfo> T fixProcessName(T info) {
		if(null==info.processName){
			info.processName=info.packageName;
		}else{
			info.processName = DeviceUtils.resolveProcessName(info.processName, info.packageName);
		}
		return info;
	}

	/**
	 * The application's process name is fixed first, so a component without its own process name
	 * inherits the already-fixed application value. Reversing the two steps would copy an
	 * unresolved or null name into the component.
	 */
	private static<T extends ComponentInfo> T fixProcessName(T info) {
		if(null==info.applicationInfo.processName){
			info.applicationInfo.processName=info.applicationInfo.packageName;
		}else{
			info.applicationInfo.processName = DeviceUtils.resolveProcessName(info.applicationInfo.processName, info.applicationInfo.packageName);
		}
		if(null==info.processName){
			info.processName=info.applicationInfo.processName;
		}else{
			info.processName = DeviceUtils.resolveProcessName(info.processName, info.packageName);
		}
		return info;
	}

	/**
	 * Passes 4 as fullFlags, the value create replaces with its default of 16479.
	 */
	public static PackageParserBase parsePackage(Context context, String filename, int flags){
		return create(context,filename,flags, 4);
	}

	/**
	 * The flags argument becomes each parser's parseFlags, which select the base's indexing work.
	 * fullFlags becomes the flags handed to the platform parser. On SDK levels below
	 * ICE_CREAM_SANDWICH no branch matches and null is returned.
	 */
	public static PackageParserBase create(Context context, String filename, int flags, int fullFlags) {
		// 根据版本返回 不同的解析类
		PackageParserBase parser = null;
		// The calling package's gids are read once per process into the static groups, which the
		// subclasses pass to generatePackageInfo. A lookup failure still sets gidsLoaded, so it is
		// not retried and groups stays null.
		if (!gidsLoaded && context != null) {
			try {
				groups = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).gids;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			gidsLoaded = true;
		}
		if (fullFlags == 4) {
			fullFlags = 16479;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			parser = new MarshmallowPackageParser(filename, flags,
					fullFlags);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			parser = new Lollipop22PackageParser(filename, flags,
					fullFlags);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// If the Lollipop parser's constructor throws, the Lollipop 5.1 parser is tried
			// instead on the same file.
			try{
				parser = new LollipopPackageParser(filename, flags,
						fullFlags);
			}catch (Exception e){
				parser = new Lollipop22PackageParser(filename, flags,
						fullFlags);
			}

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			parser = new JellyBeanPackageParser(filename, flags,
					fullFlags);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			parser = new PackageParserJb(filename, flags,
					fullFlags);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			parser = new PackageParserIcs(filename, flags,
					fullFlags);
		}
		return parser;
	}

	public static ActivityInfo getActivityInfo(Object activity) {
		return fixProcessName(PackageParser.Activity.info.get(activity));
	}

	public static ProviderInfo getProviderInfo(Object provider) {
		return fixProcessName(PackageParser.Provider.info.get(provider));
	}

	public static ServiceInfo getServiceInfo(Object service) {
		return fixProcessName(PackageParser.Service.info.get(service));
	}

	/**
	 * Copies only the non-null filters and trims the array to that count. For example, a list of 3
	 * with one null gives an array of 2. A null or empty list gives null rather than an empty
	 * array.
	 */
	public static IntentFilter[] getIntentFilters(Object pkgObject) {
		List<IntentFilter> intcount = PackageParser.Component.intents
				.get(pkgObject);
		int N = intcount != null ? intcount.size() : 0;
		IntentFilter[] intent = N != 0 ? new IntentFilter[N] : null;
		if (N != 0) {
			int j = 0;
			for (IntentFilter f : intcount) {
				if (f != null) {
					intent[j++] = f;
				} else {
					MyLog.e("<AltPackageParser> cannot happen!!!");
				}
			}
			intent = Arrays.copyOfRange(intent, 0, j);
		}
		return intent;
	}

	public static PermissionInfo getPermissionInfo(Object permission) {
		return PackageParser.Permission.info.get(permission);
	}

	public static PermissionGroupInfo getPermissionGroupInfo(Object permissionGroup) {
		return PackageParser.PermissionGroup.info.get(permissionGroup);
	}

	public final ActivityInfo getActivityInfo(Object a, int flags) {
		return fixProcessName(generateActivityInfo(a, flags));
	}

	public File getPackageFile(){
		return packageFile;
	}

	public Object getActivity(ComponentName cn){
		synchronized (activityObjects) {
			return activityObjects.get(cn);
		}
	}

	public String getClassName(Object comp) {
		return PackageParser.Component.className.get(comp);
	}

	protected Object packageObject;

	protected File packageFile;

	protected Object parser;

	protected int flags = 0;

	protected int state;

	protected String packageName;

	/**
	 * Each component map is locked on itself during indexing and in its single-name getter. The
	 * list getters copy values without taking that lock.
	 */
	private final Map<ComponentName, Object> activityObjects = new TreeMap(
			new ComponentNameComparator());

	private final Map<ComponentName, Object> providerObjects = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, Object> serviceObjects = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, Object> receiverObjects = new TreeMap(
			new ComponentNameComparator());

	private final Map<ComponentName, List<IntentFilter>> activityFilters = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, List<IntentFilter>> serviceFilters = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, List<IntentFilter>> providerFilters = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, List<IntentFilter>> receiverFilters = new TreeMap(
			new ComponentNameComparator());

	private final Map<ComponentName, ActivityInfo> activityInfos = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, ServiceInfo> serviceInfos = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, ProviderInfo> providerInfos = new TreeMap(
			new ComponentNameComparator());
	private final Map<ComponentName, ActivityInfo> receiverInfos = new TreeMap(
			new ComponentNameComparator());

	/**
	 * Keyed by permission name, so a duplicate name keeps the entry seen last. These two maps are
	 * returned live by their getters.
	 */
	private final Map<String, PermissionInfo> permissions = new HashMap<String, PermissionInfo>();
	private final Map<String, PermissionGroupInfo> permissionGroups = new HashMap<String, PermissionGroupInfo>();

	private static boolean gidsLoaded = false;

	protected static int[] groups = null;

	/**
	 * The base's field initializers have already run here, so the maps exist when the overridden
	 * initialize indexes into them.
	 */
	protected PackageParserBase(String filename, int parseFlags, int flags) {
		packageFile = new File(filename);
		initialize(parseFlags, flags);
	}

	/**
	 * Bit 2 collects certificates and bit 1 indexes everything else. Certificates are collected
	 * before the bit-1 check, so a value of 2 yields signatures with empty maps.
	 */
	protected void parsePackageDetail2(int flags) {
		if ((flags & 2) != 0) {
			collectCertificates(0);
		}
		MyLog.w("<AltPackageParser> parsePackageDetail(%d)", flags);

		// need activities, receivers, providers, permissions, permission
		// groups, services
		if ((flags & 1) == 0) {
			return;
		}

		for (Object temp : getPackageActivities()) {

			MyLog.w("<AltPackageParser> activities:%s", temp);
			ComponentName cn = new ComponentName(packageName,
					getClassName(temp));
			synchronized (activityObjects) {
				activityObjects.put(cn, temp);
			}
			ActivityInfo ai;
			synchronized (activityInfos) {
				// getActivityInfo already fills a null process name. The isEmpty check also
				// catches an empty string.
				ai = getActivityInfo(temp, 0);
				if (TextUtils.isEmpty(ai.processName)) {
					ai.processName = ai.packageName;
				}
				activityInfos.put(cn, ai);
			}

			List<IntentFilter> intents = getActivityIntentFilters(temp);
			synchronized (activityFilters) {
				// For activities, filters already stored under the same name are appended after
				// the new ones, so repeated entries merge. Receivers, services and providers
				// replace their stored lists instead.
				List<IntentFilter> old = activityFilters.remove(cn);
				List<IntentFilter> curr = new ArrayList<IntentFilter>(intents);
				if (old != null) {
					curr.addAll(old);
				}
				activityFilters.put(cn, curr);
			}

		}

		for (Object temp : getPackageReceivers()) {
			MyLog.w("<AltPackageParser> receivers:%s", temp);
			ComponentName cn = new ComponentName(packageName,
					getClassName(temp));
			synchronized (receiverObjects) {
				receiverObjects.put(cn, temp);
			}
			ActivityInfo ai;
			synchronized (receiverInfos) {
				ai = getReceiverInfo(temp, 0);
				if (TextUtils.isEmpty(ai.processName)) {
					ai.processName = ai.packageName;
				}
				receiverInfos.put(cn, ai);
			}

			// getActivityIntentFilters reads the generic Component.intents field, so it serves
			// receivers, services and providers as well.
			List<IntentFilter> intents = getActivityIntentFilters(temp);
			synchronized (receiverFilters) {
				receiverFilters.remove(cn);
				receiverFilters.put(cn, new ArrayList<IntentFilter>(intents));
			}
		}

		for (Object temp : getPackageServices()) {
			MyLog.w("<AltPackageParser> services:%s", temp);
			ComponentName cn = new ComponentName(packageName,
					getClassName(temp));
			synchronized (serviceObjects) {
				serviceObjects.put(cn, temp);
			}
			ServiceInfo si;
			synchronized (serviceInfos) {
				si = getServiceInfo(temp, 0);
				if (TextUtils.isEmpty(si.processName)) {
					si.processName = si.packageName;
				}
				serviceInfos.put(cn, si);
			}
			List<IntentFilter> intents = getActivityIntentFilters(temp);
			synchronized (serviceFilters) {
				serviceFilters.remove(cn);
				serviceFilters.put(cn, new ArrayList<IntentFilter>(intents));
			}
		}

		for (Object temp : getPackageProviders()) {
			MyLog.w("<AltPackageParser> providers:%s", temp);
			ComponentName cn = new ComponentName(packageName,
					getClassName(temp));
			synchronized (providerObjects) {
				providerObjects.put(cn, temp);
			}

			ProviderInfo pi;
			synchronized (providerInfos) {
				pi = getProviderInfo(temp, 0);
				if (TextUtils.isEmpty(pi.processName)) {
					pi.processName = pi.packageName;
				}
				providerInfos.put(cn, pi);
			}
			List<IntentFilter> intents = getActivityIntentFilters(temp);
			synchronized (providerFilters) {
				providerFilters.remove(cn);
				providerFilters
						.put(cn, new ArrayList<IntentFilter>(intents));
			}
		}

		for (Object temp : getPackagePermissions()) {
			PermissionInfo permission = getPermissionInfo(temp);
			permissions.put(permission.name, permission);
		}

		for (Object temp : getPackagePermissionGroups()) {
			PermissionGroupInfo permissionGroup = getPermissionGroupInfo(temp);
			permissionGroups.put(permissionGroup.name, permissionGroup);
		}
	}

	protected void initialize(int parseFlags, int flags) {
		// packageName is read before indexing because every ComponentName built there uses it.
		packageName = getPackageName();
		parsePackageDetail2(parseFlags);
	}

	public void setSignatures(Signature[] sigs){
		PackageParser.Package.mSignatures.set(packageObject,sigs);
	}

	public abstract void collectCertificates(int flags);

	public final ActivityInfo getReceiverInfo(Object a, int flags) {
		return fixProcessName(generateReceiverInfo(a, flags));
	}

	public Object getReceiver(ComponentName cn){
		synchronized (receiverObjects) {
			return receiverObjects.get(cn);
		}
	}

	/**
	 * A null PackageInfo or a null applicationInfo is returned untouched. Otherwise the
	 * application info is fixed in place, getting a code path and a process name.
	 */
	public final PackageInfo getPackageInfo(int flags) {
		PackageInfo pi = generatePackageInfo(flags);
		if(null!=pi&&null!=pi.applicationInfo){
			fixProcessName(withCodePath(pi.applicationInfo));
		}
		return pi;
	}

	/**
	 * The parser leaves the code paths to the installer, so an application without them gets the
	 * parsed package file.
	 */
	private ApplicationInfo withCodePath(ApplicationInfo info) {
		if (info != null && info.sourceDir == null) {
			info.sourceDir = packageFile.getAbsolutePath();
			info.publicSourceDir = info.sourceDir;
		}
		return info;
	}

	public final ProviderInfo getProviderInfo(Object p, int flags) {
		return fixProcessName(generateProviderInfo(p, flags));
	}

	public Object getProvider(ComponentName cn){
		synchronized (providerObjects) {
			return providerObjects.get(cn);
		}
	}

	/**
	 * Returns a snapshot in comparator order; later indexing does not change the returned list.
	 */
	public List<ActivityInfo> getActivities() {
		return new ArrayList<ActivityInfo>(activityInfos.values());
	}

	public List<IntentFilter> getActivityIntentFilters(Object activity) {
		return PackageParser.Component.intents.get(activity);
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public final ServiceInfo getServiceInfo(Object s, int flags) {
		return fixProcessName(generateServiceInfo(s, flags));
	}

	public Object getService(ComponentName cn){
		synchronized (serviceObjects) {
			return serviceObjects.get(cn);
		}
	}

	public List<ActivityInfo> getReceivers(){
		return new ArrayList<ActivityInfo>(receiverInfos.values());
	}

	public List<ServiceInfo> getServices(){
		return new ArrayList<ServiceInfo>(serviceInfos.values());
	}

	public final ApplicationInfo getApplicationInfo(int flags) {
		return fixProcessName(withCodePath(generateApplicationInfo(flags)));
	}

	public List<ProviderInfo> getProviders(){
		return new ArrayList<ProviderInfo>(providerInfos.values());
	}

	public List<IntentFilter> getActivityFilters(ComponentName cn){
		synchronized (activityFilters) {
			return activityFilters.get(cn);
		}
	}

	public List<IntentFilter> getReceiverFilters(ComponentName cn){
		synchronized (receiverFilters) {
			return receiverFilters.get(cn);
		}
	}
	public Map<String, PermissionInfo> getPermissions(){
		return permissions;
	}

	protected abstract ActivityInfo generateActivityInfo(Object a, int flags);

	protected abstract ActivityInfo generateReceiverInfo(Object a, int flags);

	protected abstract ApplicationInfo generateApplicationInfo(int flags);

	protected abstract PackageInfo generatePackageInfo(int flags);

	protected abstract ServiceInfo generateServiceInfo(Object s, int flags);

	public List<IntentFilter> getServiceFilters(ComponentName cn){
		synchronized (serviceFilters) {
			return serviceFilters.get(cn);
		}
	}

	public Map<String, PermissionGroupInfo> getPermissionGroups(){
		return permissionGroups;
	}

	public int getFlags(){
		return flags;
	}

	public int getState(){
		return state;
	}

	public void setState(int state){
		this.state = state;
	}

	protected abstract ProviderInfo generateProviderInfo(Object p, int flags);

	public List<IntentFilter> getProviderFilters(ComponentName cn){
		synchronized (providerFilters) {
			return providerFilters.get(cn);
		}
	}

	/**
	 * This and the following accessors read fields of packageObject, so they return meaningful
	 * values only after a subclass's initialize has set it.
	 */
	public List getPackageActivities(){
		return PackageParser.Package.activities.get(packageObject);
	}
	public List getPackageReceivers(){
		return PackageParser.Package.receivers.get(packageObject);
	}
	public List getPackageServices(){
		return PackageParser.Package.services.get(packageObject);
	}
	public List getPackageProviders(){
		return PackageParser.Package.providers.get(packageObject);
	}

	public String getPackageName(){
		return PackageParser.Package.packageName.get(packageObject);
	}

	public List getPackagePermissions(){
		return PackageParser.Package.permissions.get(packageObject);
	}
	public List getPackagePermissionGroups(){
		return PackageParser.Package.permissionGroups.get(packageObject);
	}
	public int getVersionCode(){
		return PackageParser.Package.mVersionCode.get(packageObject);
	}
	public String getSharedUserId(){
		return PackageParser.Package.mSharedUserId.get(packageObject);
	}

	public List<String> getRequestedPermissions(){
		return PackageParser.Package.requestedPermissions.get(packageObject);
	}

	public List<String> getProtectedBroadcasts(){
		return PackageParser.Package.protectedBroadcasts.get(packageObject);
	}

	public Bundle getMetaData(){
		return PackageParser.Package.mAppMetaData.get(packageObject);
	}

	public Object getParsedPackage(){
		return packageObject;
	}
}
