/*
 * Tests starts without a reachable update server. On the first start the bundled logic module is
 * extracted into the dyload directory, made executable and started with its library path, and the
 * screen ends on the err_io prompt at 100%. Other tests cover an unparsable module handed back to
 * the host, libraries from another installed package taken only when the signatures match, the
 * fatal dialog for an unsupported package type, and a back key that is consumed. Each test begins
 * from freshStart with a closed URL.
 */
package cn.seldanix.diff_update;

import static cn.seldanix.diff_update.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;
import cn.seldanix.diff_update.processor.DUBaseInfo;
import cn.seldanix.diff_update.processor.DUPackageFinder;

import com.talvadex.dynamicload.sample.docommon.HostInterfaceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		// A closed URL makes the update check fail fast, so each start falls back to the module
		// already in place.
		freshStart(closedUrl());
	}

	@Test
	public void firstStartExtractsTheLogicModuleAndStartsIt() throws Exception {
		DiffUpdateMainActivity activity = start();
		Intent started = awaitLogicModuleStart(activity);

		File apk = new File(context().getDir("dyload", 0), "cast-receiver.apk");
		// The module is placed in the app's dyload directory as cast-receiver.apk and must be
		// executable.
		assertTrue(apk.canExecute());
		assertEquals(context().getString(R.string.returncode_err_io), prompt(activity));
		assertEquals("100%", percent(activity));
		assertEquals(apk.getPath(), new File(started.getStringExtra("extra.dex.path")).getPath());
		// The library path is resolved against the nativeLibraryDir that freshStart set to
		// stubs/lib.
		assertEquals(new File("stubs/lib/libcontent_shell_content_view.so").getAbsolutePath(),
				new File(started.getStringExtra("extra.content.solib.path")).getPath());
		assertEquals("cn.seldanix.logic_module", started.getComponent().getPackageName());
	}

	@Test
	public void anUnparseableLogicModuleIsHandedBackToTheHost() throws Exception {
		File junk = new File(context().getCacheDir(), "junk.apk");
		Files.writeString(junk.toPath(), "not an apk");
		// startDyloadActivity returns null for a file that is not an apk.
		assertNull(LauncherConstantsDup.startDyloadActivity(Robolectric.buildActivity(Activity.class).setup().get(), junk.getPath()));

		// Running the task once first puts the module in place; overwriting it with junk
		// afterwards leaves a module that cannot be parsed at the next start.
		DiffUpdateAsyncTask.getInstance().execute(context());
		idleUntil(() -> DiffUpdateAsyncTask.getInstance().getStatus() == AsyncTask.Status.FINISHED);
		File apk = new File(context().getDir("dyload", 0), "cast-receiver.apk");
		Files.writeString(apk.toPath(), "not an apk");
		RecordingHost host = new RecordingHost();
		HostInterfaceManager.setHostInterface(host);
		DiffUpdateMainActivity activity = start();
		// The unparsable apk's path reaches the host through updateDoneNotify, and no activity is
		// started.
		idleUntil(() -> host.calls.contains("updateDoneNotify " + apk.getPath()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void librariesOfAnotherPackageAreTakenOnlyUnderTheLaunchersSignature() throws Exception {
		DUBaseInfo.getInstance().init(context());
		String[] libraries = DUBaseInfo.getInstance().getLibrariesList();
		File other = Files.createTempDirectory("other-package").toFile();
		// Every required library exists and is executable in the other package's folder, so only
		// the signature check can refuse them.
		for (String library : libraries) {
			assertTrue(new File(other, library).createNewFile() && new File(other, library).setExecutable(true));
		}
		PackageInfo info = new PackageInfo();
		info.packageName = "cn.seldanix.other";
		// This signature differs from the app's own, so the first lookup refuses the other
		// package.
		info.signatures = new Signature[] { new Signature("0102") };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.dataDir = info.applicationInfo.nativeLibraryDir = other.getPath();
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("PackageType", DUBaseInfo.getInstance().getPackageType());
		shadowOf(context().getPackageManager()).installPackage(info);
		assertFalse(new DUPackageFinder(context()).findLibrariesPathFromExternal(libraries));

		// After the app is given the same signatures, a new finder accepts the libraries and
		// returns paths inside the other package's folder.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures = info.signatures;
		DUPackageFinder finder = new DUPackageFinder(context());
		assertTrue(finder.findLibrariesPathFromExternal(libraries));
		assertEquals(other.getPath() + "/" + libraries[0], finder.getLibAbsPath(libraries[0]));
	}

	@Test
	public void unsupportedPackageTypeShowsTheFatalDialog() throws Exception {
		// PackageType tv is not supported, so the start ends in the fatal dialog with its exit
		// button.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
				.applicationInfo.metaData.putString("PackageType", "tv");
		DiffUpdateMainActivity activity = start();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(R.string.fatal_dialog_message), shadowOf(dialog).getMessage());
		assertEquals(context().getString(R.string.fatal_dialog_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(context().getString(R.string.returncode_fatal), prompt(activity));
		// No logic module is started after a fatal result.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backIsSwallowed() throws Exception {
		DiffUpdateMainActivity activity = start();
		// Back returns true and the activity keeps running; the logic module is still started
		// afterwards.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		awaitLogicModuleStart(activity);
	}
}
