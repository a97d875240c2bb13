/*
 * Installs a process-wide uncaught-exception handler that writes a JSON crash report into the dump
 * directory and then ends the process. enableCrashReporter must run first: it creates the
 * directory and stores the context and path in static fields that processException reads on the
 * crashing thread. The report is a JSON array of single-key objects (SystemInfo, Launcher,
 * DiffUpdate, LogicModule, Details). It is written with two-space indentation to a .dmp file whose
 * name CrashDumpUploader keeps as is when it later uploads it.
 */
package cn.seldanix.diff_update.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.diff_update.processor.DUBaseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakpadDup {

    private static final String TAG = "BreakpadDup";

    /**
     * Set by enableCrashReporter and read by the handler on whichever thread crashes.
     */
    private static Context mContext = null;

    /**
     * Stays null until enableCrashReporter succeeds; while it is null, processException writes
     * nothing.
     */
    private static String mCrashDumpsDir = null;

    /**
     * Returns false without installing the handler if the directory can't be created. On success,
     * any earlier default handler is replaced and is not called again.
     */
    public static boolean enableCrashReporter(Context context) {

        String crash_dumps_dir = LauncherConstantsDup.getBreakpadCrashDumpsDir(context);

        try {
            DiskIOUtils.createDir(crash_dumps_dir);
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }

        mContext = context;
        mCrashDumpsDir = crash_dumps_dir;

        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImp());

        return true;
    }

    /**
     * Anything thrown here is caught by the handler, so a failed report still lets the process
     * end.
     */
    private static void processException(Thread thread, Throwable ex) throws JSONException, IOException, PackageManager.NameNotFoundException {

        Log.e(TAG, "uncaughtException thread: " + thread.toString() + " ex:" + ex);

        if (mCrashDumpsDir == null) {
            return;
        }

        String proc_name = "unknown";
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        // The process is matched by pid; if no entry matches, the name stays "unknown".
        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            if (info.pid == pid) {
                proc_name = info.processName;
            }
        }

        // Only the low 64 bits of a random UUID go into the name, written in hex, so that two
        // dumps don't share a file name.
        UUID uuid = UUID.randomUUID();

        Context appctx = mContext.getApplicationContext();
        String app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
        int app_vercode = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionCode;

        // The name starts with the app version and a '-', so CrashDumpUploader adds no prefix and
        // inserts the device info right after the version.
        String crash_filename = mCrashDumpsDir + "/" + app_vername + "-seldanix-diffupdate-" + proc_name + "-crashdump-"
                + Long.toHexString(uuid.getLeastSignificantBits()) + ".dmp";

        JSONArray crash_info = new JSONArray();
        JSONObject crash_info_sysinfo = new JSONObject();
        JSONObject crash_info_sysinfo_node = new JSONObject();
        crash_info.put(crash_info_sysinfo);
        crash_info_sysinfo.put("SystemInfo", crash_info_sysinfo_node);

        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        crash_info_sysinfo_node.put("CrashDate", date);
        crash_info_sysinfo_node.put("DeviceName", Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.BRAND + "-"
                + Build.PRODUCT + "-" + Build.DEVICE);
        // The memory fields hold the text "null", not a JSON null.
        crash_info_sysinfo_node.put("MemoryInfo", "null");
        crash_info_sysinfo_node.put("MemoryUsage", "null");

        JSONObject crash_info_launcher = new JSONObject();
        JSONObject crash_info_launcher_node = new JSONObject();
        crash_info.put(crash_info_launcher);
        crash_info_launcher.put("Launcher", crash_info_launcher_node);
        crash_info_launcher_node.put("PackageName", mContext.getApplicationContext().getPackageName());
        crash_info_launcher_node.put("MarketCode", LauncherConstantsDup.getMarketCode(mContext));
        crash_info_launcher_node.put("VersionName", app_vername);
        crash_info_launcher_node.put("VersionCode", app_vercode);

        // The DiffUpdate node reads package info through mContext itself, not through its
        // application context as the Launcher node does.
        app_vername = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        app_vercode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

        JSONObject crash_info_diffupdate = new JSONObject();
        JSONObject crash_info_diffupdate_node = new JSONObject();
        crash_info.put(crash_info_diffupdate);
        crash_info_diffupdate.put("DiffUpdate", crash_info_diffupdate_node);
        crash_info_diffupdate_node.put("PackageName", mContext.getPackageName());
        crash_info_diffupdate_node.put("VersionName", app_vername);
        crash_info_diffupdate_node.put("VersionCode", app_vercode);

        JSONObject crash_info_logicmodule = new JSONObject();
        JSONObject crash_info_logicmodule_node = new JSONObject();
        crash_info.put(crash_info_logicmodule);
        crash_info_logicmodule.put("LogicModule", crash_info_logicmodule_node);
        // The LogicModule fields come from the DUBaseInfo singleton as it stands at crash time.
        crash_info_logicmodule_node.put("BranchName", DUBaseInfo.getInstance().getBranchName());
        crash_info_logicmodule_node.put("PackageType", DUBaseInfo.getInstance().getPackageType());
        crash_info_logicmodule_node.put("VersionNo", DUBaseInfo.getInstance().getVersionNo());

        JSONObject crash_info_details = new JSONObject();
        JSONObject crash_info_details_node = new JSONObject();
        crash_info.put(crash_info_details);
        crash_info_details.put("Details", crash_info_details_node);
        crash_info_details_node.put("Process", proc_name);
        crash_info_details_node.put("Thread", thread.toString());
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        crash_info_details_node.put("CallStack", sw.toString());

        File file = new File(crash_filename);
        FileOutputStream fos = new FileOutputStream(file);
        // toString(2) writes the array with two-space indentation.
        fos.write(crash_info.toString(2).getBytes());
        fos.close();

        Log.e(TAG, "crash dump file is saved to " + crash_filename);
    }

    private static class UncaughtExceptionHandlerImp implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            try {
                processException(thread, ex);
            } catch (Exception e) {
                Log.e(TAG, "generate crash dump file failed.");
            }

            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.e("UncaughtException", sw.toString());

            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
