/*
 * Resolves app resources and service XML meta-data through the platform's own lookups in the
 * context's package manager.
 */
package com.melvabex.sandbox.sync.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

public class PlainResourceResolver implements ResourceResolver {

	@Override
	public Resources getResources(Context context, ApplicationInfo appInfo) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getResourcesForApplication(appInfo);
	}

	@Override
	public XmlResourceParser getXmlMetaData(Context context, ServiceInfo si, String meta) {
		// loadXmlMetaData does the key lookup and the resource opening in one platform call.
		return si.loadXmlMetaData(context.getPackageManager(), meta);
	}
}
