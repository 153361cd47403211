/*
 * Drives the ICE_CREAM_SANDWICH-era hidden parser: it constructs the parser with the file path,
 * parses the file into packageObject, and delegates each info request to the matching reflective
 * generate method. Receivers are turned into ActivityInfo by the activity generator. Package info
 * takes the static gids loaded by create and uses the file's modification time for both time
 * arguments.
 */
package com.melvabex.sandbox.hook;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;

import com.melvabex.sandbox.r.android.content.pm.PackageParser;

public class PackageParserIcs extends PackageParserBase {

	protected PackageParserIcs(String filename, int parseFlags, int flags) {
		super(filename, parseFlags, flags);
	}

	@Override
	protected void initialize(int parseFlags,int flags) {
		// Must run before super.initialize, since the base reads the package name and components
		// from packageObject. Here flags is create's fullFlags, while parseFlags is left for the
		// base's indexing.
		parser = PackageParser.ctor
				.newInstance(new Object[] { packageFile.getAbsolutePath() });
		packageObject = PackageParser.parsePackage.invoke(parser,
				new Object[] { packageFile, null, new DisplayMetrics(),
						new Integer(flags) });
		super.initialize(parseFlags, flags);
	}

	@Override
	public void collectCertificates(int flags) {
		PackageParser.collectCertificates.invoke(parser, new Object[] {packageObject, flags });
	}

	@Override
	protected ActivityInfo generateActivityInfo(Object activity, int flags) {
		// gen activity info
		return PackageParser.generateActivityInfo.invoke(activity,
				new Object[] { flags });
	}

	@Override
	protected ActivityInfo generateReceiverInfo(Object receiver, int flags) {
		// There is no separate receiver generator in this call, so receivers reuse
		// generateActivityInfo.
		return PackageParser.generateActivityInfo.invoke(receiver,
				new Object[] { flags });
	}

	@Override
	protected PackageInfo generatePackageInfo(int flags) {
		// gen package info
		return PackageParser.generatePackageInfo.invoke(packageObject,
				new Object[] { groups, flags, packageFile.lastModified(),
						packageFile.lastModified() });
	}

	@Override
	protected ApplicationInfo generateApplicationInfo(int flags) {
		// gen application info
		return PackageParser.generateApplicationInfo.invoke(packageObject,
				new Object[] { flags });
	}

	@Override
	protected ServiceInfo generateServiceInfo(Object receiver, int flags) {
		return PackageParser.generateServiceInfo.invoke(receiver,
				new Object[] { flags });
	}

	@Override
	protected ProviderInfo generateProviderInfo(Object receiver, int flags) {
		return PackageParser.generateProviderInfo.invoke(receiver,
				new Object[] { flags });
	}
}
