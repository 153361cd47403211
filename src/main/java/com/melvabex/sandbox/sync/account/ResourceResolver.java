package com.melvabex.sandbox.sync.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/**
 * Reads an authenticator's or sync adapter's XML meta-data. PlainResourceResolver asks the host's
 * package manager; MetaDataResourceResolver reads the resource id from the service's meta-data,
 * which also works for a package only the sandbox has.
 */
public interface ResourceResolver {

	Resources getResources(Context context, ApplicationInfo appInfo) throws PackageManager.NameNotFoundException;

	XmlResourceParser getXmlMetaData(Context context, ServiceInfo si, String meta) throws PackageManager.NameNotFoundException;

	/**
	 * Through the host's package manager when the service's package is installed there, else
	 * through the meta-data's resource.
	 */
	static ResourceResolver forService(Context context, ServiceInfo serviceInfo) {
		try {
			context.getPackageManager().getPackageInfo(serviceInfo.packageName, 0);
			return new PlainResourceResolver();
		} catch (PackageManager.NameNotFoundException e) {
			return new MetaDataResourceResolver();
		}
	}
}
