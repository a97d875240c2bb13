/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * a loaded plug-in apk.
 */
package com.talvadex.dynamicload.internal;

import android.content.pm.PackageInfo;

public class DLPluginPackage {

	public final PackageInfo packageInfo;

	public DLPluginPackage(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}
}
