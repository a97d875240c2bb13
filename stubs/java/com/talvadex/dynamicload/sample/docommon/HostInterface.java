/*
 * Stand-in for the launcher's plug-in framework (the host program that loads this module):
 * what the launcher offers to the modules it loads; the launcher implements it.
 */
package com.talvadex.dynamicload.sample.docommon;

import android.content.Context;

public interface HostInterface {

	public void openSplashScreen();

	public void changeSplashScreenStatus(String[] prompts, double progress, int[] timings);

	public void closeSplashScreen();

	public void clearSplashScreenFlag();

	public void updateDoneNotify(Context context, int retcode, String apkPath);

	public int onCommand(int cmdcode, String command);
}
