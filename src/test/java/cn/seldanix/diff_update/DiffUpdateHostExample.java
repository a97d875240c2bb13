/*
 * Runs one whole start the way a launcher would, and prints what happens instead of asserting. A
 * host interface logs each callback, the activity is started, and the main looper is idled until
 * the logic module's start intent has been seen and the update task has finished. While the task
 * waits after that start, the loop sends command 2200 as the logic module would. Setting
 * diffupdate.url points the update check at a server; without it the stored URL is left as it is.
 */
package cn.seldanix.diff_update;

import static cn.seldanix.diff_update.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import cn.seldanix.diff_update.multiplets.DiffUpdateConstants;

import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.HostInterface;
import com.talvadex.dynamicload.sample.docommon.HostInterfaceManager;
import com.talvadex.utils.DLUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the launcher around the module. Run with
 * mvn test -Dtest=DiffUpdateHostExample [-Ddiffupdate.url=http://127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class DiffUpdateHostExample {

	@Test
	public void run() throws Exception {
		HostInterfaceManager.setHostInterface(new HostInterface() {
			public void openSplashScreen() { System.out.println("host: openSplashScreen"); }
			public void changeSplashScreenStatus(String[] prompts, double progress, int[] timings) {
				System.out.println("host: changeSplashScreenStatus " + Arrays.toString(prompts));
			}
			public void closeSplashScreen() { System.out.println("host: closeSplashScreen"); }
			public void clearSplashScreenFlag() { System.out.println("host: clearSplashScreenFlag"); }
			public void updateDoneNotify(Context context, int retcode, String apkPath) {
				System.out.println("host: updateDoneNotify " + retcode + " " + apkPath);
			}
			public int onCommand(int cmdcode, String command) {
				System.out.println("host: onCommand " + cmdcode);
				return 0;
			}
		});
		// as the device's installer would
		context().getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
		String url = System.getProperty("diffupdate.url");
		if (url != null && !url.isEmpty()) {
			DiffUpdateConstants.setDiffUpdateSelfDebugUrl(context(), url);
		}

		DiffUpdateMainActivity activity = start();
		final Intent[] started = new Intent[1];
		// getNextStartedActivity hands each intent out once, so the first one is kept in the
		// array, and 2200 is sent only after that start has been seen.
		idleUntil(() -> {
			DiffUpdateAsyncTask task = DiffUpdateAsyncTask.getInstance();
			if (task.isWaitForStartToPatch() && started[0] != null) {
				System.out.println("logic module: command 2200");
				DiffUpdateInterfaceManager.getInterface().onCommand(2200, null);
			}
			if (started[0] == null) {
				started[0] = shadowOf(activity).getNextStartedActivity();
			}
			// Both conditions are needed: the module must have started and the task must be done,
			// silent patching included.
			return started[0] != null && task.getStatus() == AsyncTask.Status.FINISHED;
		});

		String apk = started[0].getStringExtra("extra.dex.path");
		// Parses the started apk so its package name and version can be printed.
		PackageInfo info = DLUtils.getPackageInfo(context(), apk);
		System.out.println("screen: " + prompt(activity) + " " + percent(activity));
		System.out.println("started extra.dex.path: " + apk);
		System.out.println("started extra.content.solib.path: " + started[0].getStringExtra("extra.content.solib.path"));
		System.out.println("started apk: " + info.packageName + " " + info.versionName);
		// Lists the dyload folder to show which files the start left beside the apk.
		System.out.println("dyload dir: " + Arrays.toString(new File(apk).getParentFile().list()));
	}
}
