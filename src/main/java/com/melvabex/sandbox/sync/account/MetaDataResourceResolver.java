/*
 * Resolves a service's XML meta-data by reading the resource id stored under the given key in
 * ServiceInfo.metaData and opening that XML from the owning app's resources.
 */
package com.melvabex.sandbox.sync.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

public class MetaDataResourceResolver implements ResourceResolver {

	@Override
	public Resources getResources(Context context, ApplicationInfo appInfo) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getResourcesForApplication(appInfo);
	}

	@Override
	public XmlResourceParser getXmlMetaData(Context context, ServiceInfo si, String meta) throws PackageManager.NameNotFoundException {
		Bundle metaData = si.metaData;
		if (metaData != null) {
			// Bundle.getInt returns 0 for a missing key, so an absent entry and a zero id both
			// give null without a resource lookup.
			int resid = metaData.getInt(meta);
			if (resid != 0) {
				Resources r = getResources(context, si.applicationInfo);
				return r.getXml(resid);
			}
		}
		return null;
	}
}
