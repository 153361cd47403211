/*
 * Drives the JELLY_BEAN hidden parser in the same way as the ICE_CREAM_SANDWICH version. The
 * difference is that the component generate methods take a false flag, a fixed state value of 1
 * and the current user id, while application info takes the first two of these without the id. The
 * user id is read once in initialize from UserId.myUserId and reused for every component. Package
 * info adds a trailing null argument after the gids, flags and two file modification times.
 */
package com.melvabex.sandbox.hook;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;

import com.melvabex.sandbox.r.android.content.pm.PackageParserJellyBean;
import com.melvabex.sandbox.r.android.os.UserId;

public class PackageParserJb extends PackageParserBase {

	/**
	 * Has no field initializer, so the value assigned in initialize, which runs from the
	 * superclass constructor, is kept. An initializer would run afterward and overwrite it.
	 */
	int userId;

	protected PackageParserJb(String filename, int parseFlags, int flags) {
		super(filename, parseFlags, flags);
	}

	@Override
	protected void initialize(int parseFlags, int flags) {
		parser = PackageParserJellyBean.ctor
				.newInstance(new Object[] { packageFile.getAbsolutePath() });
		packageObject = PackageParserJellyBean.parsePackage.invoke(parser,
				new Object[] { packageFile, null, new DisplayMetrics(),
						new Integer(flags) });
		// Read before super.initialize, because the base's indexing calls the generate methods
		// that pass userId.
		userId = (Integer) UserId.myUserId.invoke();
		super.initialize(parseFlags, flags);
	}

	@Override
	public void collectCertificates(int flags) {
		PackageParserJellyBean.collectCertificates.invoke(parser, new Object[] {packageObject, flags });
	}

	@Override
	protected ActivityInfo generateActivityInfo(Object activity, int flags) {
		return PackageParserJellyBean.generateActivityInfo.invoke(activity,
				new Object[] { flags, false, 1, userId });
	}

	@Override
	protected ActivityInfo generateReceiverInfo(Object receiver, int flags) {
		return PackageParserJellyBean.generateActivityInfo.invoke(receiver,
				new Object[] { flags, false, 1, userId });
	}

	@Override
	protected PackageInfo generatePackageInfo(int flags) {
		// gen package info
		return PackageParserJellyBean.generatePackageInfo.invoke(packageObject,
				new Object[] { groups, flags, packageFile.lastModified(),
						packageFile.lastModified(), null });
	}

	@Override
	protected ApplicationInfo generateApplicationInfo(int flags) {
		// gen application info
		return PackageParserJellyBean.generateApplicationInfo.invoke(packageObject,
				new Object[] { flags, false, 1 });
	}

	@Override
	protected ServiceInfo generateServiceInfo(Object receiver, int flags) {
		return PackageParserJellyBean.generateServiceInfo.invoke(receiver,
				new Object[] { flags, false, 1, userId });
	}

	@Override
	protected ProviderInfo generateProviderInfo(Object receiver, int flags) {
		return PackageParserJellyBean.generateProviderInfo.invoke(receiver,
				new Object[] { flags, false, 1, userId });
	}
}
