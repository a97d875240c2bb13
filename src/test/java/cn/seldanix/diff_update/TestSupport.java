package cn.seldanix.diff_update;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.seldanix.diff_update.multiplets.DiffUpdateConstants;
import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;
import cn.seldanix.diff_update.processor.DUBaseInfo;

import com.talvadex.dynamicload.internal.DLPluginManager;
import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.HostInterface;
import com.talvadex.dynamicload.sample.docommon.HostInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.LogicModuleInterfaceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the launcher around the module in tests: fresh statics, native library dir, start, waits. */
public class TestSupport {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears what one Robolectric test leaves in the module's statics, and points the update URL at url. */
	public static void freshStart(String url) throws Exception {
		// Robolectric can run several tests in one sandbox, where these statics survive. Each is
		// nulled so its next use builds it again for this test's application.
		setStatic(LauncherConstantsDup.class, "mDiffUpdateInfoPrefs", null);
		setStatic(LauncherConstantsDup.class, "mMarketResPrefs", null);
		setStatic(DUBaseInfo.class, "mInstance", null);
		setStatic(DiffUpdateAsyncTask.class, "mInstance", null);
		setStatic(DLPluginManager.class, "sInstance", null);
		// The interfaces are cleared so a host or module set by an earlier test gets no calls.
		HostInterfaceManager.setHostInterface(null);
		DiffUpdateInterfaceManager.setInterface(null);
		LogicModuleInterfaceManager.setInterface(null);
		context().getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
		// This runs after the prefs field is nulled, so it clears the prefs of the current
		// application.
		LauncherConstantsDup.getDiffUpdateInfoPrefs(context()).edit().clear().commit();
		DiffUpdateConstants.setDiffUpdateSelfDebugUrl(context(), url);
	}

	/** Publishes a release tree (stubs/update-server/publish.sh) into a new folder and returns it. */
	public static File publish(String... options) throws Exception {
		// serve() serves the folder above the returned one, so request paths begin with
		// "/stable/".
		File dir = Files.createTempDirectory("diffupdate-server").toFile();
		List<String> command = new ArrayList<String>(Arrays.asList("bash", "stubs/update-server/publish.sh", dir.getPath()));
		command.addAll(Arrays.asList(options));
		Process process = new ProcessBuilder(command).inheritIO().start();
		// A non-zero exit of the script fails the test before any server starts.
		if (process.waitFor() != 0) {
			throw new IOException("publish failed");
		}
		return new File(dir, "stable");
	}

	/** Replaces the regex from by to in the published file path. */
	public static void edit(File tree, String path, String from, String to) throws IOException {
		Path file = new File(tree, path).toPath();
		// from is a regex and to a replacement string, so "$" and "\" in to are special. The file
		// is read and written as UTF-8.
		Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replaceAll(from, to).getBytes("UTF-8"));
	}

	/** Serves the folder above tree over http on 127.0.0.1 and returns its url; requests are logged. */
	public static String serve(File tree, final List<String> requests) throws IOException {
		final File root = tree.getParentFile();
		// Port 0 takes any free port, and the returned url carries the chosen one.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// This runs on the server's thread, so the caller passes a list that is safe across
			// threads.
			requests.add(path);
			File file = new File(root, path);
			if (file.isFile()) {
				// Length -1 on the 404 means an empty body.
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** An http url on this machine where nothing listens. */
	public static String closedUrl() throws Exception {
		// Once the socket is closed nothing listens on the port, so a connection is refused at
		// once instead of waiting for a timeout.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	/** Starts the activity as the launcher does; the crash handler it installs is taken back. */
	public static DiffUpdateMainActivity start() {
		// The activity installs its own default handler. The old one is put back so a failure in a
		// later test doesn't reach it.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Reset before building, so each start runs a new task.
		DiffUpdateAsyncTask.reset();
		ActivityController<DiffUpdateMainActivity> controller = Robolectric.buildActivity(DiffUpdateMainActivity.class).setup();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		return controller.get();
	}

	/** Idles the main looper until done is true, for at most 60 s. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		// 1200 passes with a 50 ms sleep, plus idle time, make about 60 s.
		for (int i = 0; i < 1200; ++i) {
			// Posted main-thread work, including AsyncTask results, runs before done is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the logic module's start and returns its intent. */
	public static Intent awaitLogicModuleStart(DiffUpdateMainActivity activity) throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so it is kept once found.
		idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	public static String prompt(DiffUpdateMainActivity activity) {
		return ((TextView) activity.findViewById(R.id.diffupdate_progress_prompt)).getText().toString();
	}

	public static String percent(DiffUpdateMainActivity activity) {
		return ((TextView) activity.findViewById(R.id.progress_bar_precent)).getText().toString();
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The launcher's side: records the commands it is sent and the apks handed back to it. */
	public static class RecordingHost implements HostInterface {
		/**
		 * Calls come from whatever thread reaches the host, hence the synchronized list.
		 */
		public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		public void openSplashScreen() {}
		public void changeSplashScreenStatus(String[] prompts, double progress, int[] timings) {}
		public void closeSplashScreen() {}
		public void clearSplashScreenFlag() {}
		/**
		 * getPath normalizes the path so it compares equal to the File paths used in tests.
		 */
		public void updateDoneNotify(Context context, int retcode, String apkPath) { calls.add("updateDoneNotify " + new File(apkPath).getPath()); }
		public int onCommand(int cmdcode, String command) { calls.add("onCommand " + cmdcode); return 0; }
	}
}
