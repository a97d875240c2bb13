package cn.seldanix.diff_update;

import static cn.seldanix.diff_update.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		freshStart(closedUrl());
	}

	@Test
	public void firstStartExtractsTheLogicModuleAndStartsIt() throws Exception {
		DiffUpdateMainActivity activity = start();
		Intent started = awaitLogicModuleStart(activity);

		File apk = new File(context().getDir("dyload", 0), "cast-receiver.apk");
		assertTrue(apk.canExecute());
		assertEquals(context().getString(R.string.returncode_err_io), prompt(activity));
		assertEquals("100%", percent(activity));
		assertEquals(apk.getPath(), new File(started.getStringExtra("extra.dex.path")).getPath());
		assertEquals(new File("stubs/lib/libcontent_shell_content_view.so").getAbsolutePath(),
				new File(started.getStringExtra("extra.content.solib.path")).getPath());
		assertEquals("cn.seldanix.logic_module", started.getComponent().getPackageName());
	}

	@Test
	public void unsupportedPackageTypeShowsTheFatalDialog() throws Exception {
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
				.applicationInfo.metaData.putString("PackageType", "tv");
		DiffUpdateMainActivity activity = start();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(R.string.fatal_dialog_message), shadowOf(dialog).getMessage());
		assertEquals(context().getString(R.string.fatal_dialog_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(context().getString(R.string.returncode_fatal), prompt(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backIsSwallowed() throws Exception {
		DiffUpdateMainActivity activity = start();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		awaitLogicModuleStart(activity);
	}
}
