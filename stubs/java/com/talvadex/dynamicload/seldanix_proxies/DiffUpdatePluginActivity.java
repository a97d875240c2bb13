/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * the base of the module's activity. Run on its own, the activity is its own proxy.
 */
package com.talvadex.dynamicload.seldanix_proxies;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DiffUpdatePluginActivity extends Activity {

	/** The activity that really shows: the proxy when loaded by the host, else this one. */
	protected Activity that = this;

	protected Activity mProxyActivity = this;

	/** Who started the activity: "internal" when run on its own. */
	protected String mFrom = "internal";

	public Activity getActualActivity() {
		return that;
	}

	public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}
}
