/*
 * Tests the crash path: an exception passed to the handler that BreakpadDup installs writes a JSON
 * crash dump, and the next start (or a reflective call of CrashDumpUploader.doUploadIfNeeded)
 * either sends pending dumps to a local FTP server or keeps them in the backup directory. setUp
 * resets module state with an update URL where nothing listens, and creates the FTP root's log
 * folder and the dump directory. Tests that need the server start it themselves, and tearDown
 * stops it. The boolean given to doUploadIfNeeded switches to the test-market-code behaviour,
 * which the tests compare with the normal one.
 */
package cn.seldanix.diff_update;

import static cn.seldanix.diff_update.TestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.seldanix.diff_update.Breakpad.CrashDumpUploader;
import cn.seldanix.diff_update.multiplets.BreakpadDup;
import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Crash dump on an uncaught exception, FTP upload at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * Null unless the test called startFtpServer; tearDown checks this before stopping it.
	 */
	private Process ftpServer;
	private File ftpRoot;
	private File dumps;
	private File backup;

	@Before
	public void setUp() throws Exception {
		freshStart(closedUrl());
		ftpRoot = Files.createTempDirectory("crash-ftp").toFile();
		// uploaded() lists this folder, and File.list would return null if it were missing.
		new File(ftpRoot, "log").mkdir();
		dumps = new File(LauncherConstantsDup.getBreakpadCrashDumpsDir(context()));
		backup = new File(LauncherConstantsDup.getBreakpadCrashBackupDir(context()));
		dumps.mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		if (ftpServer != null) {
			ftpServer.destroy();
			// Waiting for the exit keeps the old process from still holding port 21 when the next
			// test starts its server.
			ftpServer.waitFor();
		}
	}

	/** The crash FTP server stand-in (Debian's pyftpdlib) on 127.0.0.1:21. */
	private void startFtpServer() throws Exception {
		// Starts pyftpdlib with write access (-w) and a login, rooted at ftpRoot, so uploads
		// appear under ftpRoot/log.
		ftpServer = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-w",
				"-u", "USER_PLACEHOLDER", "-P", "PASSWORD_PLACEHOLDER", "-d", ftpRoot.getPath()).inheritIO().start();
		// Polls by connecting every 100 ms; after 101 failed tries (about 10 s) the last
		// connection error is rethrown.
		for (int i = 0; ; ++i) {
			try (Socket socket = new Socket("127.0.0.1", 21)) {
				return;
			} catch (java.io.IOException e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	private String[] uploaded() {
		return new File(ftpRoot, "log").list();
	}

	private void upload(boolean marketcode_fortest) throws Exception {
		// The method is static and not public, so it is made accessible and invoked with a null
		// receiver.
		Method method = CrashDumpUploader.class.getDeclaredMethod("doUploadIfNeeded", android.content.Context.class, boolean.class);
		method.setAccessible(true);
		method.invoke(null, context(), marketcode_fortest);
	}

	private File dump(String name) throws Exception {
		File file = new File(dumps, name);
		// Each dump holds its own name as content, so a moved or uploaded copy can be matched.
		Files.write(file.toPath(), name.getBytes());
		return file;
	}

	@Test
	@SuppressWarnings("removal")
	public void crashDumpIsWrittenAndUploadedAtTheNextStart() throws Exception {
		startFtpServer();
		assertTrue(BreakpadDup.enableCrashReporter(context()));
		// The handler to drive is the one enableCrashReporter just installed; clearing the default
		// afterwards leaves that saved handler as the only one the test calls.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Allows every permission except exit, so the handler's process exit becomes a
		// SecurityException; reaching fail() would mean no exit was tried.
		SecurityManager noExit = new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		};
		System.setSecurityManager(noExit);
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash for the test"));
			fail("the handler ends the process");
		} catch (SecurityException expected) {
		} finally {
			// Removed in finally so later code runs without the restriction.
			System.setSecurityManager(null);
		}

		File[] written = dumps.listFiles();
		assertEquals(1, written.length);
		assertTrue(written[0].getName().matches("1\\.0\\.3269-seldanix-diffupdate-.*-crashdump-\\w+\\.dmp"));
		// The dump is a JSON array of single-key objects: SystemInfo at 0, Launcher at 1,
		// DiffUpdate at 2 and Details at 4.
		JSONArray report = new JSONArray(new String(Files.readAllBytes(written[0].toPath())));
		assertEquals(2, report.getJSONObject(1).getJSONObject("Launcher").getInt("MarketCode"));
		assertEquals("cn.seldanix.diff_update", report.getJSONObject(2).getJSONObject("DiffUpdate").getString("PackageName"));
		assertNotNull(report.getJSONObject(0).getJSONObject("SystemInfo").getString("CrashDate"));
		assertTrue(report.getJSONObject(4).getJSONObject("Details").getString("CallStack").contains("crash for the test"));
		byte[] content = Files.readAllBytes(written[0].toPath());
		String name = written[0].getName();

		// Waits both for the upload and for the backup crashlog to be gone, so the asserts below
		// see the finished state.
		start();
		idleUntil(() -> uploaded().length == 1 && !new File(backup, "crashlog").exists());
		String upload = uploaded()[0];
		// The uploaded name is eight digits, a dot, six digits, the version, a bracketed field,
		// then the dump name without its version prefix.
		assertTrue(upload, upload.matches("\\d{8}\\.\\d{6}-1\\.0\\.3269-\\[.+\\]-" + name.substring("1.0.3269-".length()).replace(".", "\\.")));
		assertArrayEquals(content, Files.readAllBytes(new File(ftpRoot, "log/" + upload).toPath()));
		assertFalse(new File(backup, "crashlog.upload").exists());
		assertEquals(0, dumps.list().length);
	}

	@Test
	public void onePendingDumpIsKeptAndBackupsOnlyForTestMarketCodes() throws Exception {
		// With no server running, two dumps leave the dump directory empty, and backup keeps
		// exactly one pending crashlog plus crashlog.upload.
		dump("a.dmp");
		dump("b.dmp");
		upload(false);
		assertEquals(0, dumps.list().length);
		String[] kept = backup.list();
		Arrays.sort(kept);
		assertArrayEquals(new String[] { "crashlog", "crashlog.upload" }, kept);
		String pending = new String(Files.readAllBytes(new File(backup, "crashlog").toPath()));

		// With the test flag a new dump is kept in backup under its own name, while the pending
		// crashlog stays unchanged.
		dump("c.dmp");
		upload(true);
		assertEquals(pending, new String(Files.readAllBytes(new File(backup, "crashlog").toPath())));
		assertTrue(new File(backup, "c.dmp").exists());
		assertEquals(0, dumps.list().length);
	}

	@Test
	public void failedUploadKeepsTheDumpUntilTenMinutesHavePassedOrForTestMarketCodes() throws Exception {
		dump("a.dmp");
		upload(false);
		assertTrue(new File(backup, "crashlog").exists());

		// Even with the server up, an immediate retry sends nothing: the pending dump waits.
		startFtpServer();
		upload(false);
		assertEquals(0, uploaded().length);
		assertTrue(new File(backup, "crashlog").exists());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
		// Backdating crash_upload_timestamp by 11 minutes passes the ten-minute wait, so the next
		// call sends the pending dump and removes crashlog.
		prefs.edit().putLong("crash_upload_timestamp", System.currentTimeMillis() - 11 * 60 * 1000).commit();
		upload(false);
		assertEquals(1, uploaded().length);
		// A dump without a versioned name is uploaded with unknown before its file name.
		assertTrue(uploaded()[0], uploaded()[0].matches("\\d{8}\\.\\d{6}-1\\.0\\.3269-\\[.+\\]-unknown-a\\.dmp"));
		assertFalse(new File(backup, "crashlog").exists());

		dump("b.dmp");
		// With the test flag the new dump is sent at once, without waiting for the interval.
		upload(true);
		assertEquals(2, uploaded().length);
	}
}
