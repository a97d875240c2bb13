/*
 * Static helpers and constants for a differential-update launcher. Two SharedPreferences files,
 * diff-update info and market resources, are each opened once and cached, and most methods read or
 * write keys in them. The helpers build update URLs from saved overrides, decide whether an update
 * check is due, and persist crash-dump paths and a logic-module version name. Plugin activities
 * start in two steps: the APK is loaded on a worker thread, then the activity is started on the
 * main thread. A blocking dialog can end the process.
 */
package cn.seldanix.diff_update.multiplets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import com.talvadex.dynamicload.internal.DLIntent;
import com.talvadex.dynamicload.internal.DLPluginManager;
import com.talvadex.dynamicload.internal.DLPluginPackage;
import com.talvadex.utils.DLUtils;

public class LauncherConstantsDup {
	private static final String TAG = "LauncherConstantsDup";

	public static final String DyLoadDirName = "dyload";
	public static final String DiffUpdateApkName = "diff-update.apk";
	
	/**
	 * Default server root, used when no self-debug URL override has been saved.
	 */
	private static final String mDiffUpdateBaseUrl = "https://files.launcher.example/diff_update";
	public static final String DIFFUPDATE_INFO_PREFS_FILE = "DiffUpdateInfo";
	public static final String DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME = "launcher_lastupdate_time";
	public static final String DIFFUPDATE_INFO_LAST_CHECK_DATE = "last_check_data";
	public static final String DIFFUPDATE_INFO_CHECK_INTERVAL = "check_interval";
	public static final String DIFFUPDATE_INFO_SELFDEBUG_KEY = "self_debug";
	public static final String DIFFUPDATE_INFO_SELFDEBUG_URL_KEY = "self_debug_url";
	/**
	 * 21600 seconds is six hours; checkUpdateExpired compares it against seconds since the epoch.
	 */
	public static final long DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL = 21600;  // unit: 1s
	
	
	public static final String MARKET_RES_PREFS_FILE = "market_resource";
	public static final String MARKET_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name";
	public static final String MARKET_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path";
	public static final String MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
	public static final String MARKET_RES_DIFFUPDATE_APK_KEY_PATH = "diffupdate_apk_path";
	public static final String MARKET_RES_BREAKPAD_CRASH_DUMP_PATH = "breakpad_crash_dump_path";
	public static final String MARKET_RES_BREAKPAD_LOGICMODULE_VERSION = "breakpad_logicmodule_version";
	public static final  String MARKET_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";
	
	public static final String EXTRA_SELDANIX_RSDK_FLAG = "extra.seldanix.receiver_sdk.flag";
	public static final String EXTRA_HOMEPAGE_URL = "extra.homepage.url";
    public static final String EXTRA_SELDANIX_SDK_EXIT_IN_BG = "extra.seldanix.sdk.exit_in_background";
    public static final String EXTRA_SELDANIX_SDK_EXTENSIONS = "extra.seldanix.sdk.extensions";
    public static final String EXTRA_LOCALJS_CONFIG = "extra.localjs.config";
	
	public static final String ExtensionDexPath = "ext_dex_path";
	public static final String ExtensionSharedLibPath = "ext_shared_lib_path";
	public static final String ExtensionContextClassName = "ext_ctx_class_name";
	public static final String ExtensionImplClassName = "ext_impl_class_name";
	
	/**
	 * Sentinel returned by getMarketCode when the manifest meta-data lacks "MarketCode";
	 * DUBaseInfo also uses it to detect a missing saved value.
	 */
	public static final int MarketCodeInvalidValue = -99999;
	public static final int MarketCodeForTest = 1;
	public static final int MarketCodeForDebug = 999;
	
	private static SharedPreferences mDiffUpdateInfoPrefs = null;
	private static SharedPreferences mMarketResPrefs = null;
	
	
	/**
	 * Reads the integer "MarketCode" from application meta-data. A NameNotFoundException goes to
	 * the caller instead of being caught.
	 */
	public static int getMarketCode(Context context) throws PackageManager.NameNotFoundException {
		Context appctx = context.getApplicationContext();
        ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(), PackageManager.GET_META_DATA);
		return appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);
	}
	
	
	/**
	 * Caches the application-context preferences, so the context passed on later calls is ignored.
	 * The second null check under the class lock lets only the first thread inside assign the
	 * field.
	 */
	public static SharedPreferences getDiffUpdateInfoPrefs(Context context) {
		if (mDiffUpdateInfoPrefs == null) {
			synchronized(LauncherConstantsDup.class) {
				if (mDiffUpdateInfoPrefs == null) {
					mDiffUpdateInfoPrefs = context.getApplicationContext().getSharedPreferences(DIFFUPDATE_INFO_PREFS_FILE, Context.MODE_PRIVATE);
				}
			}
		}
		return mDiffUpdateInfoPrefs;
	}
	
	/**
	 * Joins the saved override URL (or the default) with the saved self-debug key (or "stable");
	 * with nothing saved the result is the default root plus "/stable".
	 */
	public static String getDiffUpdateBaseUrl(Context context) {
		SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
		final String selfdebug_url = prefs.getString(DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, mDiffUpdateBaseUrl);
		final String selfdebug_path = prefs.getString(DIFFUPDATE_INFO_SELFDEBUG_KEY, "stable");
		return (selfdebug_url + "/" + selfdebug_path);
	}
	
	/**
	 * Adds a fixed "/diff-update" segment, e.g. "<root>/stable/diff-update".
	 */
	public static String getDiffUpdateApkBaseUrl(Context context) {
		return getDiffUpdateBaseUrl(context) + "/" + "diff-update";
	}
	
	
	/**
	 * Reports expired when the package lookup fails, when the install's lastUpdateTime differs
	 * from the saved one, or when more than the interval has passed since the last check. Example:
	 * last check 1000, interval 21600, now 22601 gives 21601 > 21600, so expired; at 22600 it is
	 * not, because equality counts as fresh.
	 */
	public static boolean checkUpdateExpired(Context context) {
		SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
		long launcher_lastupdate = prefs.getLong(DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, 0);
		boolean expired = true;
		
		final Context app_ctx = context.getApplicationContext();
		PackageInfo pi = null;
		try {
			pi = app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(), 
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			return expired;
		}
		
		// A never-saved time reads as 0, so unless the install time is itself 0 this branch
		// reports expired until a time is stored.
		if ((pi.lastUpdateTime != launcher_lastupdate)) {
			Log.w(TAG, "Launcher is not equal to saved, " + pi.lastUpdateTime + ":" + launcher_lastupdate);
			expired  = true;
		} else {
			long last_check_date = prefs.getLong(DIFFUPDATE_INFO_LAST_CHECK_DATE, 0);
			long check_interval = prefs.getLong(DIFFUPDATE_INFO_CHECK_INTERVAL, DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL);
			// Converts milliseconds to seconds to match the units of the stored check date and
			// interval.
			long curr_date = System.currentTimeMillis() / 1000;
			if ((curr_date - last_check_date) > check_interval) {
				expired = true;
			} else {
				expired = false;
			}
		}

		return expired;
	}
	
	
	public static SharedPreferences getMarketResPrefs(Context context) {
		if (mMarketResPrefs == null) {
			synchronized(LauncherConstantsDup.class) {
				if (mMarketResPrefs == null) {
					mMarketResPrefs = context.getApplicationContext().getSharedPreferences(MARKET_RES_PREFS_FILE, Context.MODE_PRIVATE);
				}
			}
		}
		return mMarketResPrefs;
	}
	
	
	/**
	 * On the first call, builds a default path under the cache dir and persists it with apply(),
	 * so later calls return the same string. Only the path is produced; no directory is created
	 * here.
	 */
	public static String getBreakpadCrashDumpsDir(Context context) {
		String crash_dump_dir = getMarketResPrefs(context).getString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, null);
		if (crash_dump_dir == null) {
			crash_dump_dir = context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/generated";
			SharedPreferences.Editor editor = getMarketResPrefs(context).edit();
			editor.putString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, crash_dump_dir);
			editor.apply();
		}

		return crash_dump_dir;
	}
	
	/**
	 * Not persisted; it is rebuilt each call as a sibling of the "generated" directory.
	 */
	public static String getBreakpadCrashBackupDir(Context context) {
		return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/backup";
	}
	
	
	public static void saveBreakpadLogicModuleVerName(Context context, String vername) {
		final SharedPreferences.Editor editor = getMarketResPrefs(context).edit();
		editor.putString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, vername);
		editor.apply();
	}
	
	
	/**
	 * Returns null until saveBreakpadLogicModuleVerName has stored a value.
	 */
	public static String loadBreakpadLogicModuleVerName(Context context) {
		return getMarketResPrefs(context).getString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, null);
	}
	
	
	/**
	 * Returns null without starting anything if the APK at libpath can't be parsed. The path is
	 * stored under "extra.dex.path", which the DLIntent overload reads back. The context is cast
	 * to Activity, so callers must pass one. The returned intent comes back at once, before the
	 * plugin activity actually starts.
	 */
	public static DLIntent startDyloadActivity(final Context context, final String libpath) {
		final PackageInfo pkg_info = DLUtils.getPackageInfo(context, libpath);
		if (pkg_info == null) {
			Log.e(TAG, "Get package info failed. dexPath = " + libpath);
			return null;
		}
		final DLIntent intent = new DLIntent(pkg_info.packageName);
		intent.putExtra("extra.dex.path", libpath);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startDyloadActivity(context, intent);
		((Activity) context).overridePendingTransition(0, 0);
		return intent;
	}
	
	
	/**
	 * Loading the APK runs on a new thread and the start is posted to the main looper. The intent
	 * must carry "extra.dex.path", or getExtras() would be dereferenced on a null bundle. A failed
	 * load is only logged, and the start is still posted.
	 */
	public static void startDyloadActivity(final Context context, final DLIntent intent) {	
		new Thread(new Runnable() {
			@Override
			public void run() {
				final DLPluginManager plugin_mgr = DLPluginManager.getInstance(context);
				
				final String libpath = intent.getExtras().getString("extra.dex.path");
				final DLPluginPackage dlpkg = plugin_mgr.loadApk(libpath);
				if (dlpkg == null) {
					Log.e(TAG, "DLPluginManager loadApk failed. dexPath = " + libpath);
				}
				
				// A main-looper Handler makes startPluginActivity run on the UI thread, whatever
				// thread loaded the APK.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						plugin_mgr.startPluginActivity(context, intent);
					}
				});
			}
	    }).start();
	}
	
	
	/**
	 * Same as the path-based variant for an intent that is already built; the context must again
	 * be an Activity.
	 */
	public static void startDyloadActivityNoAnima(Context context, DLIntent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startDyloadActivity(context, intent);
		((Activity) context).overridePendingTransition(0, 0);
	}
	

	/**
	 * The version number is the text after the last dot of versionName, e.g. "1.2.345" gives 345;
	 * with no dot the whole name is parsed. Returns 0 if the package can't be found.
	 */
	public static int getLauncherVersion(Context context) {
		int app_ver = 0;
		try {
			Context appctx = context.getApplicationContext();
			String app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
			String app_version = app_vername.substring(app_vername.lastIndexOf(".") + 1);
			app_ver = Integer.parseInt(app_version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Can't get Launcher version");
			return app_ver;
		}
		return app_ver;
	}
	
	
	
	/**
	 * Compares the "VersionNo" string that DUBaseInfo saves in the same preferences file (default
	 * "0") with the installed number; e.g. saved "340" and installed 345 gives true.
	 */
	public static boolean checkLauncherUpgraded(Context context) {
		String saved_version = getDiffUpdateInfoPrefs(context).getString("VersionNo", "0");
		int saved_ver = Integer.parseInt(saved_version);
		final int app_ver = getLauncherVersion(context);
		return (saved_ver < app_ver);
	}
	
	
	/**
	 * Prefers the saved path, falls back to the default path, and returns "" if neither is stored.
	 */
	public static String getStartupImagePath(Context context) {
		SharedPreferences prefs = getMarketResPrefs(context);
		String image_path = prefs.getString(MARKET_RES_STARTUP_IMAGE_KEY_PATH, "");
		if (image_path.isEmpty()) {
			image_path = prefs.getString(MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH, "");
		}
		return image_path;
	}
	
	
	
	/** Dialog */
		
	public static void showFatalDialog(final Activity activity, final String message, final String btntext) {
		// Not cancelable, so the only way out is the button, which ends the process. Building and
		// showing run through runOnUiThread, so any thread may call this. getButton returns the
		// button only after show(), which is why focus is requested afterwards, so key navigation
		// lands on it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(btntext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				Log.d(TAG, "fatalDialog PositiveButton onClick()");
				Log.d(TAG, "...... Exit App ......");
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog fatal_dialog = builder.create();
				fatal_dialog.show();
				final Button positive = fatal_dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positive.setFocusable(true);
				positive.requestFocus();
			}
		});
	}
	
}
