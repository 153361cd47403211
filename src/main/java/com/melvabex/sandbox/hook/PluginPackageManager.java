/*
 * Keeps a registry of sandboxed packages, each held as a parsed PackageParserBase under its
 * package name, and answers package-manager style queries from it: component info, permissions,
 * providers and intent resolution. Construction scans the sandbox app root and registers every
 * plugin folder that holds an APK, then reads the mock map from mock.ini. installPackage copies or
 * moves an APK into sandbox folders, checks version and signatures, saves the signatures, extracts
 * native libraries, optimizes the dex and only then registers the parser. updatePackage compares
 * each registered package with the copy installed on the device and sets a state of 0, 1 or 2,
 * which isPackageActive and getRunningPackageNames read. The packages map and the mockPackages map
 * are each guarded by synchronizing on the map itself, and installs are serialized by a separate
 * lock.
 */
package com.melvabex.sandbox.hook;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixtatec.assistant.SandboxPackageManager;
import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.service.AltPackage;
import com.melvabex.sandbox.service.AltPackageManager;
import com.melvabex.sandbox.utilities.DeviceUtils;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.SandboxConstants;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Process-wide singleton; obtain it through getInstance, since the constructor does disk work and
 * must run only once.
 */
public class PluginPackageManager {
	/**
	 * Created lazily by getInstance under the class monitor.
	 */
	private static PluginPackageManager INSTANCE;

	private Context context;
	/**
	 * Package name to parser; every access outside loadPlugin synchronizes on this map, and
	 * loadPlugin relies on its caller holding that monitor.
	 */
	private Map<String, PackageParserBase> packages;
	/**
	 * Host package name to the set of plugin package names allowed for it; guarded by its own
	 * monitor and written to mock.ini by saveMockConfig.
	 */
	private Map<String, Set<String>> mockPackages;
	/**
	 * Serializes whole installPackage calls without holding the packages monitor, so queries can
	 * still run during the slow copy, parse and optimize steps.
	 */
	private Object lock = new Object();

	/**
	 * installPackage and installApk2 leave resultCode at 0 on success, or set -5 for an empty or
	 * missing path, -6 unreadable, -9 parse failure, -4 the host's own package, -13 installed on
	 * the device, -15 version not newer, -16 signature mismatch, -7 already present, -8 copy
	 * failure, -10 signature save failure, -11 no signatures and -14 native library failure.
	 */
	public static class InstallResult {
		/** 结果 **/
		public int resultCode;
		/** 包名 **/
		public String packageName;
		/** 新安装成功 **/
		public boolean fromSystemApp = false;
		/** 升级安装成功 **/
		public boolean fromPackageFile = false;
		/** 插件包含有native lib **/
		public boolean hasLibraries = false;
	}

	/**
	 * Optimizes a batch of dex or APK files one after another on its own thread; a failure on one
	 * path is printed and the loop moves on to the next.
	 */
	private static class DexOptimizeThread implements Runnable {
		private String[] sourcePaths;
		private String[] outputPaths;

		public DexOptimizeThread(String[] paths) {
			sourcePaths = paths;
			outputPaths = new String[paths.length];
			for (int i = 0; i < paths.length; i++) {
				File sourceFile = new File(sourcePaths[i]);
				// The output sits beside the source with a .dex name, so /x/base.apk gives
				// /x/base.dex.
				String dexOutputPath = getDexOutputPath(sourceFile,
						sourceFile.getParentFile());
				outputPaths[i] = dexOutputPath;
				try {
					// Creates an empty output file ahead of loading; createNewFile returns false
					// when it already exists, and an IOException, such as from a missing parent
					// folder, is ignored.
					new File(dexOutputPath).createNewFile();
				} catch (IOException e) {
				}
			}
		}

        @Override
		public void run() {
			for (int i = 0; i < sourcePaths.length; i++) {
				try {
					MyLog.i(
							"<PluginPackageManagerService> OptimizeDexThread(%s) Begin",
							sourcePaths[i]);
					// Loading with an output path makes the runtime write optimized code there;
					// the DexFile is closed at once because only that side effect is wanted.
					DexFile.loadDex(sourcePaths[i], outputPaths[i], 0).close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					MyLog.i(
							"<PluginPackageManagerService> OptimizeDexThread(%s) Finish",
							sourcePaths[i]);
				}
			}
		}
	}

	/**
	 * Plugins load before the mock config is read, so the updatePackage calls made while loading
	 * see an empty mock map; swapping these two calls changes the states given to mocked packages
	 * at startup.
	 */
	private PluginPackageManager(Context context) {
		this.context = context;
		this.packages = new HashMap<String, PackageParserBase>();
		this.mockPackages = new HashMap<String, Set<String>>();
		loadInstalledPlugins();
		loadMockConfig();
	}

	/**
	 * Only the first call's context is used; later calls get the same instance whatever context
	 * they pass.
	 */
	public static synchronized PluginPackageManager getInstance(
			Context context) {
		if (null == INSTANCE) {
			// Keeps the application context, so the singleton does not hold on to the caller's own
			// context.
			INSTANCE = new PluginPackageManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	/**
	 * Maps a file name to a .dex name inside outputDir: "a.dex" stays "a.dex", "base.apk" becomes
	 * "base.dex", "x.y.apk" becomes "x.y.dex" since only the last dot counts, and "lib" becomes
	 * "lib.dex".
	 */
	public static String getDexOutputPath(File sourcePath, File outputDir) {
		String sourcePathName = sourcePath.getName();
		String outputFileName = null;

		if (sourcePathName.endsWith(".dex")) {
			outputFileName = sourcePathName;
		} else {
			int extDot = sourcePathName.lastIndexOf(".");
			if (extDot < 0) {
				outputFileName = sourcePathName + ".dex";
			} else {
				// Capacity extDot + 4 holds exactly the name without its extension plus the four
				// characters of ".dex".
				StringBuilder builder = new StringBuilder(
						extDot + 4/* len(".dex") */);
				builder.append(sourcePathName, 0, extDot);
				builder.append(".dex");
				outputFileName = builder.toString();
			}
		}

		return new File(outputDir, outputFileName).getPath();
	}

	/**
	 * Places one APK and registers it: make the output folder, move or copy the file, parse it
	 * when no parser was given, read its signatures when no info was given, save them, extract
	 * native libraries, optimize the dex, and finally put the parser in the map. Each failure sets
	 * a resultCode and returns without undoing earlier steps, so the caller must delete the output
	 * folder on failure.
	 */
	private void installApk2(InstallResult result, PackageInfo info,
			PackageParserBase packageParser, String packageName,
			String srcPath, String destFilePath, String outputFolderPath,
			String dexOutputPath, String signatureDir, boolean move) {
		ensureDir(outputFolderPath);
		try {
			MyLog.d(
					"<PluginPackageManagerService> installApk %s apk pkg-->%s src ->%s dest ->%s",
					move ? "cp" : "mv", packageName, srcPath, destFilePath);
			// move is true when the caller's flag bit 2 is set; a rename takes the source file
			// away, a copy leaves it.
			if (move)
				DeviceUtils.renameFile(srcPath, destFilePath);
			else
				DeviceUtils.copyFile(srcPath, destFilePath);
		} catch (IOException e) {
			result.resultCode = -8;
			return;
		}

		if (packageParser == null) {
			try {
				// Signatures saved earlier under the app cache folder are reused: with them the
				// APK is parsed with flag value 1 and the saved set is attached, otherwise flag
				// value 3 is used, the same choice loadPlugin makes.
				Signature[] savedSignatures = loadSignatures(packageName,
						getCachePath(packageName));
				if (savedSignatures != null) {
					packageParser = PackageParserBase.parsePackage(context, destFilePath, 1);
					packageParser.setSignatures(savedSignatures);
				} else {
					packageParser = PackageParserBase.parsePackage(context, destFilePath, 3);
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e_e(
						"<PluginPackageManagerService> installApk parse package error ->%s",
						e, destFilePath);
				result.resultCode = -9;
				return;
			}
		}

		if (info == null) {
			try {
				info = packageParser
						.getPackageInfo(PackageManager.GET_SIGNATURES);

				// A package with no signatures, or any exception while reading them, ends with
				// -11.
				if (info.signatures == null || info.signatures.length == 0) {
					result.resultCode = -11;
					return;
				}
			} catch (Throwable ignore) {
				result.resultCode = -11;
				return;
			}
		}

		// Signatures are written before native libraries, so a later failure leaves them on disk
		// in signatureDir.
		if (!saveSignatures(info, signatureDir)) {
			result.resultCode = -10;
			return;
		}

		try {
			String cpuAbi;
			String libDir;
			if (Build.VERSION.SDK_INT >= 21) {
				// Only the first 32-bit ABI names the library folder, while every 32-bit ABI is
				// offered to copyNativeLibs. On a device with no 32-bit ABI this index throws and
				// the install ends with -14.
				cpuAbi = Build.SUPPORTED_32_BIT_ABIS[0];
			} else {
				cpuAbi = Build.CPU_ABI;
			}
			libDir = SandboxPackageManager.getLibPath(info.packageName, cpuAbi,true);
			if (Build.VERSION.SDK_INT >= 21) {
				copyNativeLibs(destFilePath, libDir,
						Build.SUPPORTED_32_BIT_ABIS);
			} else {
				// Before API 21 the secondary ABI is tried after the primary one, and only when it
				// is set.
				String[] abis = Build.CPU_ABI2 != null ? new String[] {
						Build.CPU_ABI, Build.CPU_ABI2 } : new String[] { Build.CPU_ABI };
				copyNativeLibs(destFilePath, libDir, abis);
			}
		} catch (Exception e) {
			result.resultCode = -14;
			return;
		}

		if (false) {
			File[] files = new File(dexOutputPath).listFiles();
			if (files != null && files.length > 0) {
				result.hasLibraries = true;
			}
		}

		// Runs synchronously in the install thread and swallows its own errors, so a failed
		// optimization does not change resultCode.
		optimizeDex2(destFilePath);

		MyLog.i("<PluginPackageManagerService> installApk(%s) success",
				destFilePath);

		// Registered last, so the map only gains the package once every earlier step has
		// succeeded; an existing entry for the name is replaced.
		synchronized (packages) {
			packages.put(info.packageName, packageParser);
		}
	}

	public static void copyNativeLibs(String apkPath, String libDir,
			String[] abis) throws Exception {
		ensureDir(libDir);
		ZipFile zipFile = new ZipFile(apkPath);

		try {
			Map<String, Map<String, ZipEntry>> entries = new HashMap<String, Map<String, ZipEntry>>();

			for (Enumeration<? extends ZipEntry> entryIter = zipFile.entries(); entryIter
					.hasMoreElements();) {
				ZipEntry entry = entryIter.nextElement();
				String entryName = entry.getName();

				if (!entry.isDirectory() && entryName.startsWith("lib/")) {
					String[] parts = entry.getName().split("/");
					// Only exactly three parts qualify: lib/x86/sub/libc.so has four and
					// lib/libc.so has two, so both are skipped.
					if (parts != null && parts.length == 3) {
						Map<String, ZipEntry> abiEntries = entries.get(parts[1]);
						if (abiEntries == null) {
							abiEntries = new HashMap<String, ZipEntry>();
							entries.put(parts[1], abiEntries);
						}
						abiEntries.put(parts[2], entry);
					}
				}
			}

			Map<String, ZipEntry> libEntries = new HashMap<String, ZipEntry>();
			for (String abi : abis) {
				Map<String, ZipEntry> abiLibEntries = entries.get(abi);
				if (abiLibEntries != null) {
					for (Map.Entry<String, ZipEntry> libEntry : abiLibEntries.entrySet()) {
						// abis is in preference order, so the first ABI that offers a file name
						// wins and later ABIs cannot overwrite it.
						if (!libEntries.containsKey(libEntry.getKey())) {
							libEntries.put(libEntry.getKey(), libEntry.getValue());
						}
					}
				}
			}

			for (Map.Entry<String, ZipEntry> libEntry : libEntries.entrySet()) {
				File outFile = new File(libDir, libEntry.getKey());

				try {
					FileOutputStream fos = new FileOutputStream(outFile);
					try {
						InputStream is = zipFile.getInputStream(libEntry.getValue());

						AltPackageManager.copyStream(is, fos);
					} finally {
						fos.close();
					}
					// Libraries become readable and executable by all users but writable only by
					// the owner.
					outFile.setReadable(true, false);
					outFile.setWritable(true, true);
					outFile.setExecutable(true, false);

					MyLog.w("<PluginPackageManagerService> copy native:%s", outFile);
				} catch (IOException e1) {
					e1.printStackTrace();
					throw e1;
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Writes each signature to a file named by its index (0, 1, 2, ...) in outputFolderPath, the
	 * numbering loadSignatures reads back. Returns false for null info or signatures and on the
	 * first write failure; an empty array writes nothing and returns true.
	 */
	private boolean saveSignatures(PackageInfo packageInfo,
			String outputFolderPath) {
		if (packageInfo == null || packageInfo.signatures == null) {
			return false;
		}

		ensureDir(outputFolderPath);

		int idx = 0;
		for (Signature s : packageInfo.signatures) {
			File sigFile = new File(outputFolderPath, Integer.toString(idx));
			try {
				DeviceUtils.writeFile(sigFile, s.toByteArray());
				MyLog.i("<saveSignatures> Save %s signature of %d",
						packageInfo.packageName, idx);
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e("<saveSignatures> Save signatures fail  %d",
						packageInfo.packageName, idx);
				return false;
			}

			++idx;
		}

		return true;
	}

	/**
	 * Compares two signature arrays position by position, so order matters: [A, B] against [B, A]
	 * is false. Null, empty or different-length arrays never match. A null element in sigs1 skips
	 * that position, so [A, null] against [A, B] is true.
	 */
	private boolean signaturesMatch(Signature[] sigs1, Signature[] sigs2) {
		if (sigs1 == null || sigs2 == null) {
			return false;
		}

		if (sigs1.length == 0 || sigs2.length == 0) {
			return false;
		}

		if (sigs1.length != sigs2.length) {
			return false;
		}

		for (int i = 0; i < sigs1.length; ++i) {
			if (sigs1[i] == null) {
				continue;
			}

			if (!sigs1[i].equals(sigs2[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Registers one plugin found at startup; it runs inside loadInstalledPlugins while the
	 * packages monitor is held. Saved signatures from the sandbox signature folder are attached to
	 * the parser when present. When parsing throws, the package file path is removed with
	 * nativeRmDir. A parser whose parsed package is null is not registered.
	 */
	private void loadPlugin(String packageName, String packageFilePath) {
		PackageParserBase packageParser = null;

		try {
			int parseFlags = 3;
			//提取签名，在保存文件时候会进行存储
			Signature[] savedSignatures = loadSignatures(packageName,
					SandboxPackageManager.getDeSignatureDir(
							packageName,true));

			if (savedSignatures != null && savedSignatures.length > 0) {
				// Flag value 1 is used when saved signatures exist and flag value 3 otherwise, as
				// in installApk2.
				parseFlags = 1;
			}

			packageParser = PackageParserBase.parsePackage(context, packageFilePath,
					parseFlags);

			if (packageParser.getParsedPackage() != null) {
				if (savedSignatures != null) {
					packageParser.setSignatures(savedSignatures);
				}

				packages.put(packageName, packageParser);
				MyLog.i(
						"<PluginPackageManagerService> load plugin : %s",
						packageName);
			}
		} catch (Exception e) {
			MyLog.e_e(
					"<PluginPackageManagerService> plugin package %s exception",
					e, packageFilePath);
			NativeUtils.nativeRmDir(packageFilePath);
		}

		if (packageParser != null) {
			// updatePackage looks the name up in the map again, so for a parser that was not
			// registered it only returns -1 and changes no state.
			updatePackage(packageName, false);

			MyLog.i(
					"<PluginPackageManagerService> plugin package=%s(state=%d)",
					packageParser.getPackageName(), packageParser.getState());
		}
	}

	/**
	 * Parses an app installed on the device from its own APK and registers the parser under
	 * packageName, replacing an earlier one. Unlike loadPlugin, the file is never deleted, since it
	 * belongs to the device. Returns false when the file does not parse or holds another package.
	 */
	public boolean loadExistingPackage(String packageName, String packageFilePath) {
		PackageParserBase packageParser;
		try {
			packageParser = PackageParserBase.parsePackage(context, packageFilePath, 1);
		} catch (Exception e) {
			MyLog.e_e("<PluginPackageManagerService> existing package %s exception",
					e, packageFilePath);
			return false;
		}

		if (packageParser == null || packageParser.getParsedPackage() == null
				|| !TextUtils.equals(packageName, packageParser.getPackageName())) {
			MyLog.e("<PluginPackageManagerService> existing package %s not parsed(%s)",
					packageName, packageFilePath);
			return false;
		}

		synchronized (packages) {
			packages.put(packageName, packageParser);
		}
		// The return code is ignored; only the state set by updatePackage matters here, and it
		// becomes 1 whenever the parsed versionCode is not greater than the device's.
		updatePackage(packageName, false);
		return true;
	}

	/**
	 * Treats each folder name under the sandbox app root as a package name and loads it when
	 * getApkPath for that name exists. The whole scan holds the packages monitor, which
	 * loadPlugin's unsynchronized put relies on.
	 */
	private void loadInstalledPlugins() {
		File apkRoot = new File(SandboxPackageManager.getAppRoot(true));

		if (apkRoot.isDirectory()) {
			File[] pluginFolders = apkRoot.listFiles();
			if (pluginFolders != null && pluginFolders.length > 0) {
				synchronized (packages) {
					for (File pluginFolder : pluginFolders) {
						if (pluginFolder.isDirectory()) {
							String pluginPackageName = pluginFolder.getName();
							File pluginPackageFile = new File(SandboxPackageManager.getApkPath(pluginPackageName));
							// The .installtmp folder is never loaded as a plugin, even when it
							// contains an APK.
							if (pluginPackageFile.exists() &&!TextUtils.equals(".installtmp", pluginPackageName)) {
								loadPlugin(pluginPackageName, pluginPackageFile.getAbsolutePath());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads files "0" up to "n-1", where n is the number of entries in the folder; missing,
	 * unreadable or empty files are skipped. A folder holding "0" and "1" gives two signatures,
	 * while a folder holding only "1" looks for "0" alone and returns null. Returns null when
	 * nothing was read.
	 */
	private Signature[] loadSignatures(String packageName,
			String outputFolderPath) {
		File sigsFolder = new File(outputFolderPath);
		if (sigsFolder.isDirectory()) {
			String[] sigFiles = sigsFolder.list();

			if (sigFiles != null && sigFiles.length > 0) {
				List<Signature> sigs = new ArrayList<Signature>();
				for (int i = 0; i < sigFiles.length; ++i) {
					File sigFile = new File(sigsFolder, String.valueOf(i));
					if (sigFile.isFile()) {
						// Starts as an empty array so that a failed read leaves length 0 and the
						// file is skipped.
						byte[] bytes = new byte[0];
						try {
							bytes = DeviceUtils.readFileBytes(sigFile);
						} catch (IOException e) {
						}

						if (bytes != null && bytes.length > 0) {
							sigs.add(new Signature(bytes));
						}
					}
				}

				if (sigs.size() > 0) {
					return sigs.toArray(new Signature[sigs.size()]);
				}
			}
		}

		return null;
	}

	/**
	 * Reads mock.ini as a Parcel laid out as an int version, an int host count, then for each host
	 * a package string, an int count and that many plugin strings. Versions above 1 are rejected.
	 * On any error the entries read so far stay in mockPackages. The early returns sit inside the
	 * try, so the parcel is still recycled.
	 */
	private void loadMockConfig() {
		File mockConfig = SandboxPackageManager.getSandboxFile("mock.ini");
		int version = 0;
		if (mockConfig.exists()) {
			Parcel parcel = Parcel.obtain();
			FileInputStream fis;
			try {
				fis = new FileInputStream(mockConfig);
				byte[] buffer = new byte[(int) mockConfig.length()];
				int read;
				try {
					read = fis.read(buffer);
				} finally {
					fis.close();
				}

				// The file is read with a single read call; if it returns fewer bytes than the
				// file length, the whole load is abandoned.
				if (read != buffer.length) {
					MyLog.e("failed to read mockmode package config");
					return;
				}

				// unmarshall leaves the position at the end of the data, so it is reset to 0
				// before reading.
				parcel.unmarshall(buffer, 0, buffer.length);
				parcel.setDataPosition(0);
				version = parcel.readInt();
				if (version > 1) {
					MyLog.w("unsupported config version : %d", version);
					return;
				}

				// Version 0 files share the same layout; they are rewritten once as version 1.
				boolean needWriteback = version < 1;
				int count = parcel.readInt();
				for (int i = 0; i < count; i++) {
					String pkg = parcel.readString();
					int mockCount = parcel.readInt();

					Set<String> mockPkgs = new HashSet<String>();
					for (int j = 0; j < mockCount; j++) {
						mockPkgs.add(parcel.readString());
					}

					// A host that appears twice keeps only its last set.
					mockPackages.put(pkg, mockPkgs);
				}

				if (needWriteback) {
					saveMockConfig();
				}
			} catch (Throwable e) {
				MyLog.e("failed to load mockmode package config");
				e.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}
	}

	/**
	 * Writes mockPackages to mock.ini in the layout loadMockConfig reads, always as version 1. The
	 * map is marshalled under its monitor, but the file write happens after the monitor is
	 * released.
	 */
	private void saveMockConfig() {
		byte[] data;
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInt(1);
			synchronized (mockPackages) {
				parcel.writeInt(mockPackages.size());
				for (Map.Entry<String, Set<String>> entry : mockPackages.entrySet()) {
					parcel.writeString(entry.getKey());
					Set<String> mkPkgs = entry.getValue();
					parcel.writeInt(mkPkgs.size());
					for (String pkg : mkPkgs) {
						parcel.writeString(pkg);
					}
				}
			}
			// marshall copies the bytes out, so the parcel can be recycled before the file is
			// written.
			data = parcel.marshall();
		} finally {
			parcel.recycle();
		}

		File config = SandboxPackageManager.getSandboxFile("mock.ini");
		try {
			// "rws" mode makes each write reach the storage device, content and metadata, before
			// it returns.
			RandomAccessFile raf = new RandomAccessFile(config.getPath(), "rws");
			try {
				raf.write(data);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			MyLog.e("failed to save mockmode package config");
			e.printStackTrace();
		}
	}

	/**
	 * Null is ignored. A plain file at the path is deleted and replaced by a directory; the result
	 * of mkdirs is not checked.
	 */
	private static void ensureDir(String outputFolderPath) {
		if (outputFolderPath != null) {
			File outputFolder = new File(outputFolderPath);

			if (outputFolder.isFile()) {
				outputFolder.delete();
			}

			if (!outputFolder.exists()) {
				outputFolder.mkdirs();
			}
		}
	}

	/**
	 * Resolves to <cacheDir>/<packageName>, the folder installApk2 checks for previously saved
	 * signatures.
	 */
	private String getCachePath(String packageName) {
		return new File(context.getCacheDir().getAbsolutePath(), packageName)
				.getAbsolutePath();
	}

	/**
	 * Returns true only on API 21 or later with USE_FILE_PROVIDER set, on a device with a 64-bit
	 * ABI, when the folder for the first 64-bit ABI holds files and the folder for the first
	 * 32-bit ABI does not.
	 */
	@TargetApi(21)
	private boolean hasDualAbiNativeLibs(String packageName) {
		if (Build.VERSION.SDK_INT >= 21
				&& SandboxConstants.USE_FILE_PROVIDER) {
			if (Build.SUPPORTED_64_BIT_ABIS != null
					&& Build.SUPPORTED_64_BIT_ABIS.length >= 1) {
				String libPath32 = SandboxPackageManager
						.getLibDirFor(packageName,
								Build.SUPPORTED_32_BIT_ABIS[0]);
				String libPath64 = SandboxPackageManager
						.getLibDirFor(packageName,
								Build.SUPPORTED_64_BIT_ABIS[0]);

				return isDirNotEmpty(libPath64) && !isDirNotEmpty(libPath32);
			}
		}
		return false;
	}

	/**
	 * True only for an existing directory with at least one entry; a plain file lists as null and
	 * gives false.
	 */
	private boolean isDirNotEmpty(String dir) {
		File d = new File(dir);
		if (d.exists()) {
			File[] files = d.listFiles();
			if (files != null && files.length != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the parser's state by comparing it with the device install: state 0 when the package is
	 * not on the device, is a mock host, fails the signature check or any call throws; state 2
	 * when the sandbox versionCode is strictly greater; state 1 otherwise. For example, sandbox 20
	 * against device 15 gives state 2 and returns 0, while 15 against 15 gives state 1 and returns
	 * -1. Returns -2 on a signature mismatch and -1 when no parser is registered.
	 */
	public int updatePackage(String packageName, boolean isDexOnly) {
		PackageParserBase parser;
		synchronized (packages) {
			parser = packages.get(packageName);
		}

		int resultCode;
		if (parser != null) {
			// Signatures are requested only when isDexOnly, the one case that compares them.
			PackageInfo pi = parser.getPackageInfo(!isDexOnly ? 0
					: PackageManager.GET_SIGNATURES);
			resultCode = 0;
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo hostPi = pm.getPackageInfo(packageName,
						isDexOnly ? PackageManager.GET_SIGNATURES : 0);
				if (hostPi == null) {
					resultCode = 0;
					parser.setState(0);
				} else {
					if (isMockPackage(packageName)) {
						resultCode = 0;
						parser.setState(0);
					} else if (isDexOnly
							&& !signaturesMatch(pi.signatures,
									hostPi.signatures)) {
						resultCode = -2;
						parser.setState(0);
					} else if (pi.versionCode > hostPi.versionCode) {
						parser.setState(2);
						resultCode = 0;
					} else {
						resultCode = -1;
						parser.setState(1);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A package not installed on the device gets state 0 while resultCode stays 0.
				parser.setState(0);
			} catch (Throwable e) {
				parser.setState(0);
			} finally {
				MyLog.i(
						"<PluginPackageManagerService> update plugin package %s(state->%d)",
						packageName, parser.getState());
			}
		} else {
			resultCode = -1;
		}

		return resultCode;
	}

	/**
	 * Finds the parser for the component's package, then its internal activity object, and builds
	 * an ActivityInfo with the caller's flags. Returns null when either is missing. Runs under the
	 * packages monitor.
	 */
	public ActivityInfo getActivityInfo(ComponentName component, int flags) {
		synchronized (packages) {
			PackageParserBase parser = packages.get(component.getPackageName());
			if (parser != null) {
				Object activity = parser.getActivity(component);
				if (activity != null) {
					return parser.generateActivityInfo(activity, flags);
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup as getActivityInfo, for services.
	 */
	public ServiceInfo getServiceInfo(ComponentName component, int flags) {
		synchronized (packages) {
			PackageParserBase parser = packages.get(component.getPackageName());
			if (parser != null) {
				Object service = parser.getService(component);
				if (service != null) {
					return parser.generateServiceInfo(service, flags);
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup for broadcast receivers, which Android describes with ActivityInfo.
	 */
	public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
		synchronized (packages) {
			PackageParserBase parser = packages.get(component.getPackageName());
			if (parser != null) {
				Object receiver = parser.getReceiver(component);
				if (receiver != null) {
					return parser.generateReceiverInfo(receiver, flags);
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup for content providers.
	 */
	public ProviderInfo getProviderInfo(ComponentName component, int flags) {
		synchronized (packages) {
			PackageParserBase parser = packages.get(component.getPackageName());
			if (parser != null) {
				Object provider = parser.getProvider(component);
				if (provider != null) {
					return parser.generateProviderInfo(provider, flags);
				}
			}
		}

		return null;
	}

	/**
	 * Searches the given packages in the collection's iteration order and returns the first group
	 * with this name; names not registered are skipped.
	 */
	public PermissionGroupInfo getPermissionGroupInfo(
			Collection<String> pluginPackageNames, String name) {
		synchronized (packages) {
			for (String packageName : pluginPackageNames) {
				PackageParserBase parser = packages.get(packageName);
				if (parser == null)
					continue;

				PermissionGroupInfo gi = null;

				if ((gi = parser.getPermissionGroups().get(name)) != null) {
					return gi;
				}
			}
		}

		return null;
	}

	/**
	 * Same search as getPermissionGroupInfo, over declared permissions.
	 */
	public PermissionInfo getPermissionInfo(
			Collection<String> pluginPackageNames, String name) {
		synchronized (packages) {
			for (String packageName : pluginPackageNames) {
				PackageParserBase parser = packages.get(packageName);
				if (parser == null)
					continue;

				PermissionInfo pi = null;

				if ((pi = parser.getPermissions().get(name)) != null) {
					return pi;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first provider, across the given packages, whose authority string equals name as
	 * a whole. The internal provider object is fetched again so the result is built with the
	 * caller's flags.
	 */
	public ProviderInfo resolveProviderInfo(String name, int flags,
			Set<String> pluginPackageNames) {
		if (pluginPackageNames != null && pluginPackageNames.size() > 0) {
			synchronized (packages) {
				for (String packageName : pluginPackageNames) {
					PackageParserBase parser = packages.get(packageName);
					if (parser != null) {
						for (ProviderInfo pi : parser.getProviders()) {
							if (TextUtils.equals(pi.authority, name)) {
								Object provider = parser.getProvider(new ComponentName(
										pi.packageName, pi.name));
								return parser.generateProviderInfo(provider, flags);
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Installs an APK into the sandbox while holding the install lock. The checks run in order: an
	 * empty or missing path, an unreadable file, archive parsing, the host's own package and an
	 * app already installed on the device. Flag bit 1 allows upgrading a registered package and
	 * flag bit 2 moves the file instead of copying it. An upgrade is built in a temporary folder
	 * and then swapped in for the data folder; a fresh install goes straight into the data folder.
	 * On failure the working folder is deleted.
	 */
	public InstallResult installPackage(String packageFilePath, int flags) {
		InstallResult result = new InstallResult();
		result.resultCode = 0;
		String tempExtractedPath = null;

		synchronized (lock) {
			if (TextUtils.isEmpty(packageFilePath)) {
				result.resultCode = -5;
				return result;
			} else {
				File packageFile = new File(packageFilePath);
				if (!packageFile.exists()) {
					result.resultCode = -5;
					return result;
				} else if (!packageFile.canRead()) {
					result.resultCode = -6;
					return result;
				} else {
					PackageManager pm = context.getPackageManager();

					PackageInfo pkgInfo2 = null;
					try {
						pkgInfo2 = pm.getPackageArchiveInfo(packageFilePath, 0);
					} catch (Exception ignore0) {
						result.resultCode = -9;
						return result;
					}

					if (pkgInfo2 == null) {
						result.resultCode = -9;
						return result;
					} else {
						result.packageName = pkgInfo2.packageName;

						if (isHostPackage(pkgInfo2.packageName)) {
							result.resultCode = -4;
							return result;
						} else {
							try {
								// getApplicationInfo throws for a package that is not installed;
								// that throw is ignored, so only an app present on the device
								// gives -13.
								if (pm.getApplicationInfo(pkgInfo2.packageName,
										0) != null) {
									result.resultCode = -13;
									return result;
								}
							} catch (Throwable ignore) {
							}

							String apkPath = SandboxPackageManager.getApkPath(pkgInfo2.packageName);

							PackageParserBase packageParser = null;
							synchronized (packages) {
								packageParser = packages
										.get(pkgInfo2.packageName);
							}

							// flags 3 allows an upgrade and moves the file; flags 0 refuses an
							// existing package and copies.
							if ((flags & 1) != 0
									&& packageParser != null) {
								// The new versionCode must be strictly higher: installed 10 with
								// new 10 gives -15, new 11 proceeds.
								if (packageParser.getVersionCode() >= pkgInfo2.versionCode) {
									result.resultCode = -15;
									return result;
								} else {
									PackageParserBase newParser;
									try {
										newParser = PackageParserBase.parsePackage(context,
												packageFilePath, 3);
									} catch (Exception e) {
										MyLog.e_e(
												"PARSE package error path ->%s",
												e, apkPath);

										result.resultCode = -9;
										return result;
									}

									PackageInfo tempPkg = null;
									try {
										tempPkg = newParser
												.getPackageInfo(PackageManager.GET_SIGNATURES);
										if (tempPkg.signatures == null
												|| tempPkg.signatures.length == 0) {
											result.resultCode = -11;
											return result;
										}
									} catch (Throwable ignore) {
										result.resultCode = -11;
										return result;
									}

									Signature[] pkgSigs = null;

									// Uses the registered parser's signatures, which may be the
									// set restored from disk when it was loaded.
									pkgSigs = packageParser.getPackageInfo(PackageManager.GET_SIGNATURES).signatures;

									if (!signaturesMatch(pkgSigs,
											tempPkg.signatures)) {
										result.resultCode = -16;
										return result;
									}

									tempExtractedPath = SandboxPackageManager
											.getPackageFolder(
													tempPkg.packageName, true, true);

									/* 清空用来解压文件的临时目录 */
									NativeUtils.nativeRmDir(tempExtractedPath);

									String tempLibPath = SandboxPackageManager.getLibFolder(
											tempPkg.packageName, true,true);
									String tempDexPath = SandboxPackageManager.getSignatureDir(
											tempPkg.packageName,true, true);
									String tempBaseFile = SandboxPackageManager.getBaseApkPath(
											tempPkg.packageName,true);
									String pluginRoot = SandboxPackageManager.getAppDataDir(
											tempPkg.packageName,true);

									// 安装插件
									installApk2(result, tempPkg, newParser,
											tempPkg.packageName, packageFilePath,
											tempBaseFile, tempExtractedPath,
											tempLibPath, tempDexPath,
											(flags & 2) != 0);

									// On success the old data folder is deleted and the temporary
									// folder is renamed into its place; the rename's result is not
									// checked.
									if (result.resultCode == 0) {
										File outputFile2 = new File(tempExtractedPath);

										if (outputFile2.exists()) {
											NativeUtils.nativeRmDir(pluginRoot);
										}

										outputFile2.renameTo(new File(pluginRoot));
										// Cleared so the cleanup after the lock leaves the new
										// data folder alone.
										tempExtractedPath = null;
										result.fromPackageFile = true;
									}
								}
							} else if (packageParser != null) {
								result.resultCode = -7;
								return result;
							} else {
								File baseFile = new File(apkPath);
								// An APK already at the target path, even with no registered
								// parser, also gives -7.
								if (baseFile.exists()) {
									result.resultCode = -7;
									return result;
								} else {
									// For a fresh install the data folder itself is the working
									// folder, so a failed install deletes it whole in the cleanup
									// below.
									tempExtractedPath = SandboxPackageManager
											.getAppDataDir(pkgInfo2.packageName, true);
									String tempLibPath = SandboxPackageManager
											.getLibFolderDefault(
													pkgInfo2.packageName,
													true);
									String tempDexPath = SandboxPackageManager
											.getDeSignatureDir(pkgInfo2.packageName,true);

									installApk2(result, null,
											null,
											pkgInfo2.packageName,
											packageFilePath,
											apkPath,
											tempExtractedPath,
											tempLibPath,
											tempDexPath,
											(flags & 2) != 0);
									if (result.resultCode == 0) {
										tempExtractedPath = null;
										result.fromSystemApp = true;
									}
								}
							}
						}
					}
				}
			}
		}

		// Runs after the install lock is released, for any failure that left the working folder
		// set.
		if (tempExtractedPath != null) {
			NativeUtils.nativeRmDir(tempExtractedPath);
		}

		return result;
	}

	/**
	 * Drops any mock entry keyed by this name and saves mock.ini when one existed, then
	 * unregisters the parser and deletes its data folder. The mock cleanup happens even when no
	 * parser is registered, and the name is not removed from other hosts' sets. Returns true only
	 * when a parser was removed.
	 */
	public boolean uninstallPackage(String packageName) {
		/* 清除伪装列表 */
		boolean isMockPackage = false;
		synchronized (mockPackages) {
			if (mockPackages.remove(packageName) != null) {
				isMockPackage = true;
			}
		}
		if (isMockPackage) {
			saveMockConfig();
		}

		synchronized (packages) {
			if (packages.remove(packageName) != null) {
				/* 删除插件及其数据目录 */
				NativeUtils.nativeRmDir(SandboxPackageManager.getAppDataDir(
						packageName,true));

				return true;
			} else {
				return false;
			}
		}
	}

	public Set<String> getPluginPackageNames() {
		synchronized (packages) {
			// A copy, so callers can iterate it without holding the packages monitor.
			return new HashSet<String>(packages.keySet());
		}
	}

	/**
	 * Collects the packages whose state is 1, as set by updatePackage.
	 */
	public Set<String> getRunningPackageNames() {
		Set<String> runningPkgNames = new HashSet<String>();

		synchronized (packages) {
			for (PackageParserBase p : packages.values()) {
				if (1 == p.getState()) {
					runningPkgNames.add(p.getPackageName());
				}
			}
		}

		return runningPkgNames;
	}

	public boolean hasPackage(String packageName) {
		synchronized (packages) {
			return packages.containsKey(packageName);
		}
	}

	public boolean isPackageActive(String packageName) {
		synchronized (packages) {
			PackageParserBase packageParser = packages.get(packageName);
			// True only for state 2; unknown names give false.
			return packageParser != null ? packageParser.getState() == 2
					: false;
		}
	}

	public boolean isHostPackage(String packageName) {
		return packageName.equals(context.getPackageName());
	}

	/**
	 * Sets the state to 0 but keeps the parser registered, so the sandbox copy remains queryable.
	 */
	public void onPhoneAppUninstalled(String packageName) {
		synchronized (packages) {
			PackageParserBase packageParser = packages.get(packageName);
			if (packageParser != null) {
				MyLog.i("plugin update package  onPhoneAppUninstalled state ->%s, state->%d",
						packageName, 0);
				packageParser.setState(0);
			}
		}
	}

	/**
	 * Returns the live parser, so changes made through it, such as setState, affect the registry.
	 */
	public PackageParserBase getPluginPackage(String packageName) {
		synchronized (packages) {
			return packages.get(packageName);
		}
	}

	/**
	 * Names that are not registered are skipped; order follows the set's iteration.
	 */
	public List<PackageInfo> getPackageInfos(int flags,
			Set<String> pluginPackageNames) {
		List<PackageInfo> results = new ArrayList<PackageInfo>();
		if (pluginPackageNames != null && pluginPackageNames.size() > 0) {
			synchronized (packages) {
				for (String pluginPkgName : pluginPackageNames) {
					PackageParserBase pkgParser = packages.get(pluginPkgName);
					if (pkgParser != null) {
						results.add(pkgParser.getPackageInfo(flags));
					}
				}
			}
		}
		return results;
	}

	public PackageInfo getPackageInfo2(String packageName, int flags) {
		synchronized (packages) {
			PackageParserBase pkgParser = packages.get(packageName);
			return pkgParser != null ? pkgParser.getPackageInfo(flags) : null;
		}
	}

	public List<ApplicationInfo> getApplicationInfos(int flags,
			Set<String> pluginPackageNames) {
		List<ApplicationInfo> results = new ArrayList<ApplicationInfo>();
		if (pluginPackageNames != null && pluginPackageNames.size() > 0) {
			synchronized (packages) {
				for (String pluginPkgName : pluginPackageNames) {
					PackageParserBase pkgParser = packages.get(pluginPkgName);
					if (pkgParser != null) {
						results.add(pkgParser.getApplicationInfo(flags));
					}
				}
			}
		}
		return results;
	}

	public ApplicationInfo getApplicationInfo(String packageName, int flags) {
		synchronized (packages) {
			PackageParserBase pkgParser = packages.get(packageName);
			return pkgParser != null ? pkgParser.getApplicationInfo(flags) : null;
		}
	}

	/**
	 * Resolves activities among the given packages only; a null or empty set gives an empty list.
	 * An explicit component (or the selector's, on API 15 or later) gives at most one exact
	 * lookup; otherwise the intent's package narrows the search to that package, and with no
	 * package every listed package is queried through IntentResolver. Results are sorted with
	 * SORT_COMPARATOR.
	 */
	public List<ResolveInfo> queryIntentActivities(Intent intent,
			String resolvedType, int flags, Set<String> pluginPackageNames) {
		List<ResolveInfo> results = new ArrayList<ResolveInfo>(1);
		if (pluginPackageNames == null || pluginPackageNames.size() == 0) {
			return results;
		}

		ComponentName component = intent.getComponent();
		if (component == null) {
			// With no component but a selector, the selector replaces the intent for everything
			// after this, including the package check and matching.
			if (Build.VERSION.SDK_INT >= 15
					&& intent.getSelector() != null) {
				intent = intent.getSelector();
				component = intent.getComponent();
			}
		}

		synchronized (packages) {
			if (component != null && component.getPackageName() != null) {
				// A component outside the given set yields an empty list; there is no fallback to
				// a wider search.
				if (pluginPackageNames.contains(component.getPackageName())) {
					PackageParserBase packageParser = packages.get(component
							.getPackageName());
					if (packageParser != null) {
						// getActivityInfo locks the packages monitor again; Java monitors are
						// reentrant, so this does not block.
						ActivityInfo info = getActivityInfo(component, flags);
						if (info != null) {
							ResolveInfo ri = new ResolveInfo();
							ri.activityInfo = info;
							results.add(ri);
						}
					}
				}
			} else {
				String specificPackage = intent.getPackage();
				if (specificPackage != null) {
					if (pluginPackageNames.contains(specificPackage)) {
						PackageParserBase packageParser = packages
								.get(specificPackage);
						if (packageParser != null) {
							IntentResolver.queryActivities(context, packageParser,
									intent, flags, results);
						}
					}
				} else {
					for (String pluginPkgName : pluginPackageNames) {
						PackageParserBase packageParser = packages
								.get(pluginPkgName);
						if (packageParser != null) {
							IntentResolver.queryActivities(context, packageParser,
									intent, flags, results);
						}
					}
				}
			}
		}

		Collections.sort(results, SORT_COMPARATOR);

		return results;
	}

	/**
	 * Same steps as queryIntentActivities, with receiver lookups; each match is stored in
	 * ResolveInfo.activityInfo.
	 */
	public List<ResolveInfo> queryIntentReceivers(Intent intent,
			String resolvedType, int flags, Set<String> pluginPackageNames) {
		List<ResolveInfo> results = new ArrayList<ResolveInfo>(1);
		if (pluginPackageNames == null || pluginPackageNames.size() == 0) {
			return results;
		}

		ComponentName component = intent.getComponent();
		if (component == null) {
			if (Build.VERSION.SDK_INT >= 15
					&& intent.getSelector() != null) {
				intent = intent.getSelector();
				component = intent.getComponent();
			}
		}

		synchronized (packages) {
			if (component != null && component.getPackageName() != null) {
				if (pluginPackageNames.contains(component.getPackageName())) {
					PackageParserBase packageParser = packages.get(component
							.getPackageName());
					if (packageParser != null) {
						ActivityInfo info = getReceiverInfo(component, flags);
						if (info != null) {
							ResolveInfo ri = new ResolveInfo();
							ri.activityInfo = info;
							results.add(ri);
						}
					}
				}
			} else {
				String specificPackage = intent.getPackage();
				if (specificPackage != null) {
					if (pluginPackageNames.contains(specificPackage)) {
						PackageParserBase packageParser = packages
								.get(specificPackage);
						if (packageParser != null) {
							IntentResolver.queryReceivers(context, packageParser,
									intent, flags, results);
						}
					}
				} else {
					for (String pluginPkgName : pluginPackageNames) {
						PackageParserBase packageParser = packages
								.get(pluginPkgName);
						if (packageParser != null) {
							IntentResolver.queryReceivers(context, packageParser,
									intent, flags, results);
						}
					}
				}
			}
		}

		Collections.sort(results, SORT_COMPARATOR);

		return results;
	}

	/**
	 * Same steps as queryIntentActivities, with service lookups stored in ResolveInfo.serviceInfo.
	 */
	public List<ResolveInfo> queryIntentServices(Intent intent,
			String resolvedType, int flags, Set<String> pluginPackageNames) {
		List<ResolveInfo> results = new ArrayList<ResolveInfo>(1);
		if (pluginPackageNames == null || pluginPackageNames.size() == 0) {
			return results;
		}

		ComponentName component = intent.getComponent();
		if (component == null) {
			if (Build.VERSION.SDK_INT >= 15
					&& intent.getSelector() != null) {
				intent = intent.getSelector();
				component = intent.getComponent();
			}
		}

		synchronized (packages) {
			if (component != null && component.getPackageName() != null) {
				if (pluginPackageNames.contains(component.getPackageName())) {
					PackageParserBase packageParser = packages.get(component
							.getPackageName());
					if (packageParser != null) {
						ServiceInfo info = getServiceInfo(component, flags);
						if (info != null) {
							ResolveInfo ri = new ResolveInfo();
							ri.serviceInfo = info;
							results.add(ri);
						}
					}
				}
			} else {
				String specificPackage = intent.getPackage();
				if (specificPackage != null) {
					if (pluginPackageNames.contains(specificPackage)) {
						PackageParserBase packageParser = packages
								.get(specificPackage);
						if (packageParser != null) {
							IntentResolver.queryServices(context, packageParser,
									intent, flags, results);
						}
					}
				} else {
					for (String pluginPkgName : pluginPackageNames) {
						PackageParserBase packageParser = packages
								.get(pluginPkgName);
						if (packageParser != null) {
							IntentResolver.queryServices(context, packageParser,
									intent, flags, results);
						}
					}
				}
			}
		}

		Collections.sort(results, SORT_COMPARATOR);

		return results;
	}

	/**
	 * Same steps as queryIntentActivities, with provider lookups stored in
	 * ResolveInfo.providerInfo.
	 */
	@TargetApi(19)
	public List<ResolveInfo> queryIntentProviders(Intent intent,
			String resolvedType, int flags, Set<String> pluginPackageNames) {
		List<ResolveInfo> results = new ArrayList<ResolveInfo>(1);
		if (pluginPackageNames == null || pluginPackageNames.size() == 0) {
			return results;
		}

		ComponentName component = intent.getComponent();
		if (component == null) {
			if (Build.VERSION.SDK_INT >= 15
					&& intent.getSelector() != null) {
				intent = intent.getSelector();
				component = intent.getComponent();
			}
		}

		synchronized (packages) {
			if (component != null && component.getPackageName() != null) {
				if (pluginPackageNames.contains(component.getPackageName())) {
					PackageParserBase packageParser = packages.get(component
							.getPackageName());
					if (packageParser != null) {
						ProviderInfo info = getProviderInfo(component, flags);
						if (info != null) {
							ResolveInfo ri = new ResolveInfo();
							ri.providerInfo = info;
							results.add(ri);
						}
					}
				}
			} else {
				String specificPackage = intent.getPackage();
				if (specificPackage != null) {
					if (pluginPackageNames.contains(specificPackage)) {
						PackageParserBase packageParser = packages
								.get(specificPackage);
						if (packageParser != null) {
							IntentResolver.queryProviders(context, packageParser,
									intent, flags, results);
						}
					}
				} else {
					for (String pluginPkgName : pluginPackageNames) {
						PackageParserBase packageParser = packages
								.get(pluginPkgName);
						if (packageParser != null) {
							IntentResolver.queryProviders(context, packageParser,
									intent, flags, results);
						}
					}
				}
			}
		}

		Collections.sort(results, SORT_COMPARATOR);

		return results;
	}

	/**
	 * A null or empty processName returns every provider of the given packages; otherwise only
	 * providers whose processName is exactly equal.
	 */
	public List<ProviderInfo> queryContentProviders(String processName,
			int flags, Set<String> pluginPackageNames) {
		List<ProviderInfo> results = new ArrayList<ProviderInfo>();

		if (pluginPackageNames == null || pluginPackageNames.size() == 0) {
			return results;
		}

		synchronized (packages) {
			for (String pluginPkg : pluginPackageNames) {
				PackageParserBase pkgParser = packages.get(pluginPkg);
				if (pkgParser != null) {
					for (ProviderInfo pi : pkgParser.getProviders()) {
						if (TextUtils.isEmpty(processName)
								|| TextUtils.equals(processName, pi.processName)) {
							Object provider = pkgParser.getProvider(new ComponentName(
									pi.packageName, pi.name));
							results.add(pkgParser.generateProviderInfo(provider, flags));
						}
					}
				}
			}
		}

		return results;
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a null groupName returns the permissions that
	 * have no group.
	 */
	public List<PermissionInfo> getPermissionsByGroup(
			Collection<String> pluginPackageNames, String groupName) {
		List<PermissionInfo> results = new ArrayList<PermissionInfo>();

		synchronized (packages) {
			for (String pluginPkgName : pluginPackageNames) {
				PackageParserBase pp = packages.get(pluginPkgName);
				if (pp != null) {
					for (PermissionInfo pi : pp.getPermissions().values()) {
						if (TextUtils.equals(pi.group, groupName)) {
							results.add(pi);
						}
					}
				}
			}
		}

		return results;
	}

	/**
	 * Groups from all the given packages are concatenated; a group declared by two packages
	 * appears twice.
	 */
	public List<PermissionGroupInfo> getPermissionGroups(
			Collection<String> pluginPackageNames) {
		List<PermissionGroupInfo> results = new ArrayList<PermissionGroupInfo>();

		synchronized (packages) {
			for (String pluginPkgName : pluginPackageNames) {
				PackageParserBase pp = packages.get(pluginPkgName);
				if (pp != null) {
					results.addAll(pp.getPermissionGroups().values());
				}
			}
		}

		return results;
	}

	/**
	 * A package qualifies when its permission map holds at least one of the requested names; one
	 * match is enough, and an empty request array matches nothing.
	 */
	public List<PackageInfo> getPackagesHoldingPermissions(
			Collection<String> pluginPackageNames, String[] requestedPermissions,
			int flags) {
		List<PackageInfo> results = new ArrayList<PackageInfo>();

		synchronized (packages) {
			for (String pluginPkgName : pluginPackageNames) {
				PackageParserBase pp = packages.get(pluginPkgName);
				if (pp != null) {
					Map<String, PermissionInfo> pis = pp.getPermissions();
					boolean holding = false;
					for (String requestedPerm : requestedPermissions) {
						if (pis.containsKey(requestedPerm)) {
							holding = true;
							break;
						}
					}

					if (holding) {
						results.add(pp.getPackageInfo(flags));
					}
				}
			}
		}

		return results;
	}

	/**
	 * True whenever the name is a host key in the mock map, even when its set is empty.
	 */
	public boolean isMockPackage(String packageName) {
		synchronized (mockPackages) {
			return mockPackages.containsKey(packageName);
		}
	}

	public boolean isMockAllowed(String hostPackageName, String pluginPackageName) {
		synchronized (mockPackages) {
			// An entry with an empty set denies every plugin, unlike a missing entry.
			Set<String> mkPkgs = mockPackages.get(hostPackageName);
			// 未配置伪装列表时不做限制
			if (mkPkgs == null) {
				return true;
			}
			return mkPkgs.contains(pluginPackageName);
		}
	}

	/**
	 * A copy, so callers never touch the guarded set.
	 */
	public Set<String> getMockedPackages(String hostPackageName) {
		Set<String> result = new HashSet<String>();
		synchronized (mockPackages) {
			Set<String> mkPkgs = mockPackages.get(hostPackageName);
			if (mkPkgs != null && mkPkgs.size() > 0) {
				result.addAll(mkPkgs);
			}
		}
		return result;
	}

	/**
	 * Replaces a host's set in place and then persists it; a null array leaves an empty set, which
	 * makes isMockPackage true and isMockAllowed false for every plugin of that host.
	 */
	public void setMockedPackages(String hostPackageName,
			String[] pluginPackageNames) {
		synchronized (mockPackages) {
			Set<String> mkPkgs = mockPackages.get(hostPackageName);
			if (mkPkgs == null) {
				mkPkgs = new HashSet<String>();
				mockPackages.put(hostPackageName, mkPkgs);
			} else {
				mkPkgs.clear();
			}
			if (pluginPackageNames != null) {
				for (String pkg : pluginPackageNames) {
					mkPkgs.add(pkg);
				}
			}
		}
		saveMockConfig();
	}

	/**
	 * Sorts the best match first: higher priority, then higher preferredOrder, then isDefault
	 * true, then higher match. Ties return 0, and Collections.sort is stable, so tied entries keep
	 * the order in which they were collected.
	 */
	private static final Comparator<ResolveInfo> SORT_COMPARATOR = new Comparator<ResolveInfo>() {
        @Override
		public int compare(ResolveInfo r1, ResolveInfo r2) {
			return compareResolveInfos(r1, r2);
		}

		private int compareResolveInfos(ResolveInfo r1, ResolveInfo r2) {
			// The system/config/package specific info dominates all others.
			if (r1.priority != r2.priority)
				return (r1.priority > r2.priority) ? -1 : 1;
			if (r1.preferredOrder != r2.preferredOrder)
				return (r1.preferredOrder > r2.preferredOrder) ? -1 : 1;
			if (r1.isDefault != r2.isDefault)
				return r1.isDefault ? -1 : 1;
			if (r1.match != r2.match)
				return (r1.match > r2.match) ? -1 : 1;
			return 0;
		}
	};

	/**
	 * Optimizes synchronously, writing next to the APK, so /a/b/base.apk gives /a/b/base.dex;
	 * exceptions are only printed.
	 */
	public void optimizeDex2(String packageFilePath) {
		try {
			MyLog.i(
					"<PluginPackageManagerService> optimizeDex(%s)",
					packageFilePath);

			File packageFile = new File(packageFilePath);
			File packagesFolder = packageFile.getParentFile();
			String optimizedFilePath = getDexOutputPath(packageFile, packagesFolder);
			DexFile.loadDex(packageFilePath, optimizedFilePath, 0).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new thread on every call, which handles all the given paths one after another; an
	 * empty array starts a thread that does nothing.
	 */
	public void optimizeDexAsync(String... packageFilePaths) {
		new Thread(new DexOptimizeThread(packageFilePaths)).start();
	}

	/**
	 * Prepares apps already installed on the device for the sandbox. For each supported package it
	 * refreshes native libraries from the device APK into the sandbox folders for the first 32-bit
	 * ABI and, on 64-bit devices, the first 64-bit ABI. It marks the package in every user's map,
	 * then routes the APK either to the async dex optimizer or, for packages with only 64-bit
	 * libraries when USE_FILE_PROVIDER is set, to PackageProvider. Every name in supportPackages
	 * needs an entry in existingPackages, because appInfo is dereferenced outside the try. Always
	 * returns true.
	 */
	public boolean installExistingPackages(
			SparseArray<Map<String, AltPackage>> packageMap,
			Map<String, ApplicationInfo> existingPackages,
			Set<String> supportPackages) {
		List<String> dexes = new ArrayList<String>();
		Map<String, String> dexesExternal = new HashMap<String, String>();

		for (String pkg : supportPackages) {
			ApplicationInfo appInfo = existingPackages.get(pkg);

			String cpuAbi;
			try {
				if (Build.VERSION.SDK_INT >= 21) {
					cpuAbi = Build.SUPPORTED_32_BIT_ABIS[0];
				} else {
					cpuAbi = Build.CPU_ABI;
				}

				String libPath = SandboxPackageManager.getLibPath(pkg,
						cpuAbi,true);
				// The folder is cleared first, so libraries from an earlier copy do not survive
				// next to the new ones.
				NativeUtils.nativeRmDir(libPath);
				if (Build.VERSION.SDK_INT >= 21) {
					copyNativeLibs(appInfo.publicSourceDir, libPath,
							Build.SUPPORTED_32_BIT_ABIS);
				} else {
					String[] abis = Build.CPU_ABI2 != null ? new String[] {
							Build.CPU_ABI, Build.CPU_ABI2 } : new String[] { Build.CPU_ABI };
					copyNativeLibs(appInfo.publicSourceDir, libPath, abis);
				}

				// The 64-bit copy goes to its own folder, which is what hasDualAbiNativeLibs
				// inspects afterwards.
				if (Build.VERSION.SDK_INT >= 21
						&& Build.SUPPORTED_64_BIT_ABIS != null
						&& Build.SUPPORTED_64_BIT_ABIS.length > 0) {
					libPath = SandboxPackageManager.getLibPath(
							pkg, Build.SUPPORTED_64_BIT_ABIS[0],true);
					NativeUtils.nativeRmDir(libPath);
					copyNativeLibs(appInfo.publicSourceDir, libPath, Build.SUPPORTED_64_BIT_ABIS);
				}
			} catch (Exception e1) {
			}

			boolean customLibraries = hasDualAbiNativeLibs(appInfo.packageName);

			// Visits every user slot in the sparse array by position; slots without this package
			// are skipped.
			for (int userIndex = 0; userIndex < packageMap.size(); userIndex++) {
				AltPackage altPackage = packageMap.valueAt(userIndex).get(pkg);
				if (altPackage != null) {
					altPackage.customLibraries = true;
				}
			}

			if (!customLibraries || !SandboxConstants.USE_FILE_PROVIDER) {
				dexes.add(appInfo.publicSourceDir);
			} else {
				dexesExternal.put(appInfo.packageName, appInfo.publicSourceDir);
			}
		}

		// Runs even when the list is empty, starting a thread with nothing to do.
		optimizeDexAsync(dexes.toArray(new String[0]));
		if (dexesExternal.size() > 0) {
			String[] dexExpackageNames = new String[dexesExternal.size()];
			String[] dexExputputs = new String[dexesExternal.size()];
			// Fills both arrays in one pass over the map, so index i pairs a package name with its
			// APK path.
			int i = 0;
			for (Map.Entry<String, String> ex : dexesExternal.entrySet()) {
				dexExpackageNames[i] = ex.getKey();
				dexExputputs[i] = ex.getValue();
				i++;
			}
			PackageProvider.optimizePackages(context,
					dexExputputs, dexExpackageNames);
		}

		return true;
	}
}
