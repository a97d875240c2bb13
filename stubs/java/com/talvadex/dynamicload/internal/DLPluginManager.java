/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * loads a plug-in apk by its package information and starts its first activity with an
 * ordinary startActivity; no code of the plug-in is loaded.
 */
package com.talvadex.dynamicload.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.talvadex.utils.DLUtils;

import java.util.HashMap;
import java.util.Map;

public class DLPluginManager {

	private static DLPluginManager sInstance;

	private final Context mContext;
	private final Map<String, DLPluginPackage> mPackages = new HashMap<String, DLPluginPackage>();

	private DLPluginManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized DLPluginManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DLPluginManager(context);
		}
		return sInstance;
	}

	public synchronized DLPluginPackage loadApk(String dexPath) {
		PackageInfo info = DLUtils.getPackageInfo(mContext, dexPath);
		if (info == null) {
			return null;
		}
		DLPluginPackage pkg = new DLPluginPackage(info);
		mPackages.put(info.packageName, pkg);
		return pkg;
	}

	public synchronized void startPluginActivity(Context context, DLIntent intent) {
		DLPluginPackage pkg = mPackages.get(intent.getPluginPackage());
		if (pkg == null) {
			return; // not loaded
		}
		intent.setClassName(pkg.packageInfo.packageName, pkg.packageInfo.activities[0].name);
		context.startActivity(intent);
	}
}
