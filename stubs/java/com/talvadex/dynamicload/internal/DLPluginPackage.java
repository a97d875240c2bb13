/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * a loaded plug-in apk.
 */
package com.talvadex.dynamicload.internal;

import android.content.pm.PackageInfo;

public class DLPluginPackage {

	public final String dexPath;
	public final PackageInfo packageInfo;

	public DLPluginPackage(String dexPath, PackageInfo packageInfo) {
		this.dexPath = dexPath;
		this.packageInfo = packageInfo;
	}
}
