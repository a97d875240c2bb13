/*
 * Static helpers over the diff-update preferences that LauncherConstantsDup supplies. Each setter
 * writes its keys through apply(), which updates the in-memory preferences at once and writes them
 * to disk in the background. The two external-package path keys are private to this class, and
 * their getters return null when nothing is stored. One more helper checks whether the given
 * context's class is the top activity of a running task.
 */
package cn.seldanix.diff_update.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class DiffUpdateConstants {

    private final static String TAG = "DiffUpdateConstants";

    public static final String MARKET_RES_SELDANIX_TV_CONFIG_KEY_NAME = "seldanix_tv_config_name";
    public static final String MARKET_RES_SELDANIX_TV_CONFIG_KEY_PATH = "seldanix_tv_config_path";
    public static final String MARKET_RES_SELDANIX_TV_CONFIG_DEFVAL_NAME = "seldanix_tv_config.json";

    public static final String DyLoadOptimizedDirName = "optimized";

    // below are used by diffupdate related
    // ### BEGIN ###

    private final static String DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH = "external_package_path";
    /**
     * Key for the native library path; it is kept apart from the package path above and set
     * separately.
     */
    private final static String DIFFUPDATE_INFO_EXTERNAL_PACKAGE_SOLIB_PATH = "external_package_solib_path";

    public static SharedPreferences getMarketResPrefs(Context context) {
        return LauncherConstantsDup.getMarketResPrefs(context);
    }

    public static SharedPreferences getDiffUpdateInfoPrefs(Context context) {
        return LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
    }

    public static void setDiffUpdateSelfDebugUrl(Context context, String selfdebug_url) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, selfdebug_url);
        editor.apply();
    }

    public static void setDiffUpdateSelfDebug(Context context, String selfdebug_path) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_KEY, selfdebug_path);
        editor.apply();
    }

    public static void refreshUpdateDate(Context context) {
        // Stored in seconds, not milliseconds: for example, 5,000 ms becomes 5.
        long curr_date = System.currentTimeMillis() / 1000;
        refreshUpdateDate(context, curr_date);
    }

    /**
     * Stores the app's lastUpdateTime from PackageManager, in milliseconds, together with the
     * given check time. If the package lookup fails, only the check time is written, still in one
     * apply.
     */
    public static void refreshUpdateDate(Context context, long timesec) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        Context app_ctx = context.getApplicationContext();
        try {
            editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(), PackageManager.GET_ACTIVITIES).lastUpdateTime);
        }catch (Exception e){
            Log.e(TAG, "refresh Launcher LastUpdateTime Failed.");
        }
        editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAST_CHECK_DATE, timesec);
        editor.apply();
    }

    /**
     * The value is stored as given, with no check on its range or unit.
     */
    public static void setUpdateInterval(Context context, long interval) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_CHECK_INTERVAL, interval);
        editor.apply();
    }

    public static void setDiffUpdateExternalPackageSoLibPath(Context context, String external_solibpath){
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_SOLIB_PATH, external_solibpath);
        editor.apply();
    }

    public static String getDiffUpdateExternalPackageSoLibPath(Context context){
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        return prefs.getString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_SOLIB_PATH, null);
    }

    public static void setDiffUpdateExternalPackagePath(Context context, String external_path){
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH, external_path);
        editor.apply();
    }

    public static String getDiffUpdateExternalPackagePath(Context context){
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        return prefs.getString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH, null);
    }

    /**
     * Every task returned is checked, not only the first, so true means the context's class is the
     * top activity of some task.
     */
    public static boolean isTopActivity(Context context){
        boolean is_top_activity = false;

        List<ActivityManager.RunningTaskInfo> taskinfo_list = ((ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);
        for(ActivityManager.RunningTaskInfo taskinfo : taskinfo_list) {
            // Matching is by class name, so any instance of the same activity class counts as a
            // match.
            if (taskinfo.topActivity.getClassName().equals(context.getClass().getName())) {
                is_top_activity = true;
                break;
            }
        }

        return is_top_activity;
    }

    // ### END ###
}
