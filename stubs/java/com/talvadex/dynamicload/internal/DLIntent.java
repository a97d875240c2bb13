/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * an intent for an activity of a plug-in package.
 */
package com.talvadex.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {

	private final String mPluginPackage;

	public DLIntent(String pluginPackage) {
		mPluginPackage = pluginPackage;
	}

	public String getPluginPackage() {
		return mPluginPackage;
	}
}
