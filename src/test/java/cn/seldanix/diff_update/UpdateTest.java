/*
 * Tests the update flow against a release tree published by the stubs script and served over local
 * http, with every request path recorded. Each test publishes a fresh tree and may edit its XML or
 * delete files to provoke a case. It then starts the activity, waits for the logic module's start,
 * and checks the prompt, the started apk's bytes, the saved VersionNo and the requested paths. In
 * the published tree the module starts at 3269 and reaches 3271 through 3270. The silent option
 * makes the task wait for command 2200 and take effect at the next start.
 */
package cn.seldanix.diff_update;

import static cn.seldanix.diff_update.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;

import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.HostInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.LogicModuleInterfaceManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Version check, enforced and silent update, module interface, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Synchronized because the http server's thread adds paths while the test reads them.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private File tree;
	/**
	 * Set by startAndGetResult and read by assertStarted, so assertStarted needs a start before
	 * it.
	 */
	private Intent startedIntent;

	private void serveTree(String... options) throws Exception {
		tree = publish(options);
		// serve returns the new server's url, and freshStart stores it as the update url; a second
		// serveTree in one test therefore points at a fresh tree.
		freshStart(serve(tree, requests));
	}

	/** Starts the module, waits for the logic module's start, and returns the result prompt. */
	private String startAndGetResult() throws Exception {
		DiffUpdateMainActivity activity = start();
		startedIntent = awaitLogicModuleStart(activity);
		return prompt(activity);
	}

	/** The started apk is the published one of version (compared by content: Robolectric keeps parsed apks by path). */
	private void assertStarted(String version) throws Exception {
		// Files.mismatch returns -1 only when both files have identical bytes.
		assertEquals(-1, Files.mismatch(new File(startedIntent.getStringExtra("extra.dex.path")).toPath(),
				new File(tree, version + "/cast-receiver.apk").toPath()));
	}

	/** Publishes a patch app that writes its own mode and its folder's into modes, then runs bspatch. */
	private void recordPatchAppModes(File modes) throws Exception {
		File app = new File(tree, "patchapp/bspatch");
		// The script appends the octal modes of itself and of its folder, one line each, then
		// passes its arguments to the real bspatch.
		Files.writeString(app.toPath(), "#!/bin/sh\nstat -c %a \"$0\" \"${0%/*}\" >> '" + modes + "'\nexec bspatch \"$@\"\n");
		// The md5 file is rewritten so the module's checksum check accepts the replaced app.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(app.toPath()));
		Files.writeString(new File(tree, "patchapp/bspatch.md5").toPath(), String.format("%032x", new BigInteger(1, md5)));
	}

	private static String string(int id) {
		return context().getString(id);
	}

	private static SharedPreferences prefs() {
		return LauncherConstantsDup.getDiffUpdateInfoPrefs(context());
	}

	@Test
	public void latestVersionStartsTheCurrentModule() throws Exception {
		serveTree();
		// With preid set to none, the check reports the latest version and the bundled 3269
		// starts.
		edit(tree, "related-info.xml", "preid=\"r3269\"", "preid=\"none\"");
		assertEquals(string(R.string.returncode_stat_latest), startAndGetResult());
		assertStarted("3269");
	}

	@Test
	public void enforcedUpdatePatchesThroughTwoReleases() throws Exception {
		serveTree();
		File modes = new File(tree, "modes");
		recordPatchAppModes(modes);
		assertEquals(string(R.string.returncode_stat_updatedone), startAndGetResult());
		assertStarted("3271");
		// Two patch runs (3270, then 3271) each write two lines, so four 755 lines show that both
		// the app and its folder were rwxr-xr-x every time.
		assertEquals("755\n755\n755\n755\n", Files.readString(modes.toPath()));
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(
				new File(startedIntent.getStringExtra("extra.dex.path")).toPath())));
		assertEquals("3271", prefs().getString("VersionNo", null));
		assertTrue(requests.contains("/stable/3270/cast-receiver.apk.patch"));
		assertTrue(requests.contains("/stable/3271/cast-receiver.apk.patch"));
		// Both releases are reached by patches; the full 3271 apk is never downloaded.
		assertFalse(requests.contains("/stable/3271/cast-receiver.apk"));
	}

	@Test
	public void taskRunWithOnlyAContextAppliesTheUpdate() throws Exception {
		serveTree();
		// Executing the task with only a context, without the activity, still saves VersionNo
		// 3271.
		DiffUpdateAsyncTask.getInstance().execute(context());
		idleUntil(() -> DiffUpdateAsyncTask.getInstance().getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("3271", prefs().getString("VersionNo", null));
	}

	@Test
	public void silentUpdateWaitsFor2200AndIsPutInPlaceAtTheNextStart() throws Exception {
		serveTree("silent");
		assertEquals(string(R.string.returncode_stat_silent_update), startAndGetResult());
		assertStarted("3269");
		// After the logic module starts, the task holds the silent update until 2200 arrives.
		idleUntil(() -> DiffUpdateAsyncTask.getInstance().isWaitForStartToPatch());

		assertEquals(0, DiffUpdateInterfaceManager.getInterface().onCommand(2200, null));
		idleUntil(() -> DiffUpdateAsyncTask.getInstance().getStatus() == AsyncTask.Status.FINISHED);
		// The silent result is left as cast-receiver.apk.latest and recorded as
		// SilentUpdatedVersionNo, while VersionNo stays 3269 until the next start moves it into
		// place.
		File latest = new File(context().getDir("dyload", 0), "cast-receiver.apk.latest");
		assertTrue(latest.exists());
		assertEquals("3271", prefs().getString("SilentUpdatedVersionNo", null));
		assertEquals("3269", prefs().getString("VersionNo", null));

		// The next start has nothing to download, starts 3271 and removes the .latest file.
		assertEquals(string(R.string.returncode_stat_noneed_update), startAndGetResult());
		assertStarted("3271");
		assertFalse(latest.exists());
		assertEquals("3271", prefs().getString("VersionNo", null));
	}

	@Test
	public void moduleInterfaceAnswersQueriesAndRestartsAsManualUpdate() throws Exception {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		serveTree("silent");
		// Records each message the module sends to the logic module as its code and text.
		LogicModuleInterfaceManager.setInterface((code, message) -> messages.add(code + " " + message));
		RecordingHost host = new RecordingHost();
		HostInterfaceManager.setHostInterface(host);
		startAndGetResult();
		DiffUpdateInterfaceManager.DiffUpdateInterface module = DiffUpdateInterfaceManager.getInterface();

		StringBuffer result = new StringBuffer();
		// result is reused, so each query must replace its content rather than append; 1200 gives
		// a status string, 1201 a JSON array, and the unknown codes 1999 and 2999 give -1.
		assertEquals(0, module.onQuery(1200, result));
		assertEquals("diffupdate.status.processing", result.toString());
		assertEquals(0, module.onQuery(1201, result));
		assertEquals("DiffUpdateMainActivity%3A%3AonCreate%28%29", new JSONArray(result.toString()).getJSONObject(0).getString("prompt"));
		assertEquals(-1, module.onQuery(1999, result));
		assertEquals(-1, module.onCommand(2999, null));

		// Command 2201 makes the host receive command 2001 and the logic module get processing,
		// then done, and the silent version is recorded.
		assertEquals(0, module.onCommand(2201, null));
		idleUntil(() -> host.calls.contains("onCommand 2001"));
		assertEquals(List.of("3400 diffupdate.status.processing", "3400 diffupdate.status.done"), messages);
		assertEquals("3271", prefs().getString("SilentUpdatedVersionNo", null));
	}

	@Test
	public void forceExitFinishesTheActivityAndReleasesTheWaitingTask() throws Exception {
		serveTree("silent");
		DiffUpdateMainActivity activity = start();
		awaitLogicModuleStart(activity);
		idleUntil(() -> DiffUpdateAsyncTask.getInstance().isWaitForStartToPatch());

		// forceExitNotify finishes the activity at once and lets the waiting task finish without
		// 2200.
		DiffUpdateInterfaceManager.getInterface().forceExitNotify();
		assertTrue(activity.isFinishing());
		idleUntil(() -> DiffUpdateAsyncTask.getInstance().getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void versionCheckErrors() throws Exception {
		serveTree();
		// Changing the version 3269 entry to 3000 gives the version-match error.
		edit(tree, "related-info.xml", "version=\"3269\"", "version=\"3000\"");
		assertEquals(string(R.string.returncode_err_version_match), startAndGetResult());

		serveTree();
		// Without the patchapp attribute the patch app cannot be fetched.
		edit(tree, "related-info.xml", " patchapp=\"patchapp/bspatch\"", "");
		assertEquals(string(R.string.returncode_err_get_patchapp), startAndGetResult());
	}

	@Test
	public void patchErrorsKeepTheCurrentModule() throws Exception {
		serveTree();
		// A wrong expected md5 for 3271 gives the md5 error, and the current 3269 module still
		// starts.
		edit(tree, "3271/detail.xml", "<sufmd5>\\w+", "<sufmd5>0123456789abcdef0123456789abcdef");
		assertEquals(string(R.string.returncode_err_md5check), startAndGetResult());
		assertStarted("3269");

		serveTree();
		// A missing 3271 patch gives the network error, and VersionNo stays 3269 even though the
		// 3270 patch exists.
		new File(tree, "3271/cast-receiver.apk.patch").delete();
		assertEquals(string(R.string.returncode_err_network), startAndGetResult());
		assertEquals("3269", prefs().getString("VersionNo", null));
	}

	@Test
	public void debugMarketCodeSkipsTheCheck() throws Exception {
		serveTree();
		// MarketCode 999 skips the check entirely: no request reaches the server.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
				.applicationInfo.metaData.putInt("MarketCode", 999);
		assertEquals(string(R.string.returncode_stat_for_debug), startAndGetResult());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void fullPackageWhenPatchesOutweighItOrTheReleaseIsStraight() throws Exception {
		serveTree();
		// Inflating the 3271 patch size makes the patches outweigh the full package, and deleting
		// the 3270 patch shows that no patch is used, yet 3271 starts.
		edit(tree, "3271/detail.xml", "<patchsize>\\d+", "<patchsize>100000");
		new File(tree, "3270/cast-receiver.apk.patch").delete();
		assertEquals(string(R.string.returncode_stat_updatedone), startAndGetResult());
		assertStarted("3271");

		serveTree();
		// Marking 3270 straight makes the update take full packages, so the missing 3270 patch is
		// never needed.
		edit(tree, "related-info.xml", "version=\"3270\"", "version=\"3270\" straight=\"true\"");
		new File(tree, "3270/cast-receiver.apk.patch").delete();
		assertEquals(string(R.string.returncode_stat_updatedone), startAndGetResult());
		assertStarted("3271");
	}
}
