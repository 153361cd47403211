/*
 * Finds the SearchableInfo for an activity by reading the "android.app.default_searchable"
 * meta-data, first from the activity and then from its application. A value of "*" yields null,
 * and a name starting with a dot is prefixed with the activity's package. The named activity, or
 * the original one if no value was found, then has its "android.app.searchable" XML parsed through
 * a "system" package context.
 */
package com.ixtatec.assistant;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.utilities.MyLog;

public class SearchableInfoLoader {

	public static SearchableInfo getSearchableInfo(ComponentName name) {
        PackageInfoResolver resolver = PackageInfoResolver.getInstance();
		// GET_META_DATA is needed so that metaData is filled in; info is dereferenced without a
		// check, so the resolver must return one.
		ActivityInfo info = resolver.getActivityInfo2(name, PackageManager.GET_META_DATA);
		
		String searchable = null;
		if (info.metaData != null) {
			searchable = info.metaData.getString("android.app.default_searchable");
		}
		// The application-level value is read only when the activity itself declares none.
		if (searchable == null) {
			Bundle metaData = info.applicationInfo.metaData;
			if (metaData != null) {
				searchable = info.applicationInfo.metaData.getString("android.app.default_searchable");
			}
		}

		if (searchable != null) {
			// "*" means the activity has no searchable of its own
			if (searchable.equals("*")) {
				return null; 
			}

			String searchPackage = name.getPackageName();
			// For example, package "com.example.app" with value ".SearchActivity" becomes
			// "com.example.app.SearchActivity"; names without a leading dot are used unchanged.
			boolean isDot = searchable.charAt(0) == '.';
			if (isDot) {
				searchable = searchPackage + searchable;
			}
			// The named activity's own searchable XML is loaded.
			return loadSearchableInfo(ContextHolder.getInstance().getInitialApplication(),
					resolver.getActivityInfo2(new ComponentName(searchPackage, searchable), PackageManager.GET_META_DATA));
		} else {
			return loadSearchableInfo(ContextHolder.getInstance().getInitialApplication(), info);
		}
	}
	
	private static SearchableInfo loadSearchableInfo(Context sandbox, ActivityInfo info) {
		Context sys_context = null;
		
		try {
			// If the "system" package context cannot be created, the error is logged with the
			// current virtual user id and no SearchableInfo is returned.
			sys_context = sandbox.createPackageContext("system", 0);
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.e("Couldn't create package context for user %d", AltClientProcess.getVuid());
			return null;
		}
		
		// Returns null when the activity has no "android.app.searchable" meta-data, which makes
		// the method return null.
		XmlResourceParser xml = info.loadXmlMetaData(sys_context.getPackageManager(), "android.app.searchable");
		
		SearchableInfo searchable = null;
		
		if (xml != null) {
			ComponentName componentName = new ComponentName(info.packageName, info.name);
			// The parse goes through the reflection wrapper for
			// SearchableInfo.getActivityMetaData, and the parser is closed once it has been read.
			searchable = com.melvabex.sandbox.reflect.android.app.SearchableInfo.getActivityMetaData.invoke(sys_context, xml, componentName);
			xml.close();
		}
		
		return searchable;
	}
}
