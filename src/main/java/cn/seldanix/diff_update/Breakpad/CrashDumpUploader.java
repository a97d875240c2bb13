/*
 * Moves crash dumps from the dump directory into one pending file in the backup directory, then
 * uploads that file to an FTP server on a background thread. doUploadIfNeededAsync starts a thread
 * that runs doUploadIfNeeded and only prints what it throws. The pending dump lives at
 * "<backup>/crashlog" and its upload name in "<backup>/crashlog.upload"; an upload needs both, and
 * both are deleted only after every byte has been written. Outside test mode, a timestamp in the
 * default preferences limits attempts to one per ten minutes.
 */
package cn.seldanix.diff_update.Breakpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashDumpUploader {

    private static final String TAG = "CrashDumpUploader";

    /**
     * Returns at once, and any failure in the worker thread is only printed, so the caller never
     * learns whether an upload happened.
     */
    public static void doUploadIfNeededAsync(final Context context, final boolean marketcode_fortest) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doUploadIfNeeded(context, marketcode_fortest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void doUploadIfNeeded(Context context, boolean marketcode_fortest) throws Exception {

        // These three values are joined into the ftp URL below as user:password@host, so the login
        // travels inside the URL itself.
        String hostname = "crash.log.example";
        String user = "USER_PLACEHOLDER";
        String passwd = "PASSWORD_PLACEHOLDER";

        String crash_dump_dir = LauncherConstantsDup.getBreakpadCrashDumpsDir(context);
        // An empty dump directory path means no crash location is set, so neither directory is
        // touched.
        if (crash_dump_dir.isEmpty()) {
            return;
        }

        String backup_crash_dir = LauncherConstantsDup.getBreakpadCrashBackupDir(context);
        DiskIOUtils.createDir(backup_crash_dir);

        String redirect_filepath = backup_crash_dir + "/" + "crashlog";
        String uploadname = null;
        File [] filelist = new File(crash_dump_dir).listFiles();
        boolean redirect_fileexists = false;
        // A pending pair left by an earlier run stops any new dump from replacing it; later dumps
        // are then only deleted, or also copied in test mode.
        if(DiskIOUtils.isFileExist(redirect_filepath) && DiskIOUtils.isFileExist(redirect_filepath + ".upload")){
            redirect_fileexists = true;
        }
        for (File file : filelist) {
            String backup_filepath = backup_crash_dir + "/" + file.getName();
            // In test mode every dump is first copied under its own name, so a copy survives the
            // rename and delete below.
            if (marketcode_fortest) {
                DiskIOUtils.copy(file.getAbsolutePath(), backup_filepath);
            }
            // Only one pending dump is kept for upload; its name is stored in the ".upload" file
            if (!redirect_fileexists) {
                // Only the first dump seen while no pair exists becomes the pending file;
                // listFiles gives no fixed order, so which dump is kept can vary.
                DiskIOUtils.renameFile(file.getAbsolutePath(), redirect_filepath);
                uploadname = file.getName();
                // Names written by BreakpadDup already start with the app version and contain this
                // marker. Any other name gets a version prefix: with module version "1.2", "a.dmp"
                // becomes "1.2-a.dmp"; with none stored, app version "3.0" gives
                // "3.0-unknown-a.dmp".
                if (!uploadname.contains("seldanix-")) {
                    String vername = LauncherConstantsDup.loadBreakpadLogicModuleVerName(context);
                    if (vername == null) {
                        Context appctx = context.getApplicationContext();
                        vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName + "-unknown";
                    }
                    uploadname = vername + "-" + uploadname;
                }
                try (FileOutputStream fos = new FileOutputStream(new File(redirect_filepath + ".upload"))) {
                    fos.write(uploadname.getBytes());
                }
                redirect_fileexists = true;
            }
            // Every listed dump is deleted; for the renamed one this path no longer exists.
            DiskIOUtils.deleteFileOrDir(file.getAbsolutePath());
        }

        if(DiskIOUtils.isFileExist(redirect_filepath)&&DiskIOUtils.isFileExist(redirect_filepath + ".upload")){
            // uploadname is still null when the pending pair came from an earlier run, so the name
            // is read back from the .upload file in a single read of up to 4096 bytes.
            if(uploadname == null){
                FileInputStream fis = new FileInputStream(new File(redirect_filepath + ".upload"));
                byte[] buffer = new byte[4096];
                int len = fis.read(buffer);
                fis.close();
                if (len > 0) {
                    uploadname = new String(buffer, 0, len);
                }
            }

            if (uploadname == null) {
                return;
            }

            if (uploadname.isEmpty()) {
                return;
            }

            // Upload at most once every ten minutes
            if (!marketcode_fortest) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long now = System.currentTimeMillis();
                long upload_timestamp = prefs.getLong("crash_upload_timestamp", 0);
                // The now > check lets a stored time in the future (clock set back) pass. The time
                // is saved before the transfer, so a failed attempt still waits. Example: last
                // attempt at 1,000,000 ms and now 1,300,000 ms gives 300,000 < 600,000, so it
                // returns.
                if (now > upload_timestamp && now - upload_timestamp < 10 * 60 * 1000) {
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("crash_upload_timestamp", now);
                editor.apply();
            }

            try {

                String date = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault()).format(new Date());

                String device_info = "[" + Build.MANUFACTURER + "." + Build.MODEL + "." + Build.BRAND + "."
                        + Build.PRODUCT + "." + Build.DEVICE + "]";

                // Insert the device info after the version part of the name
                int sepidx = uploadname.indexOf('-');
                // A '-' is always present, because every stored name either carries a version
                // prefix ending in '-' or contains the marker. Example: "1.2-a.dmp" becomes
                // "1.2-[Maker.Model.Brand.Product.Device]-a.dmp".
                uploadname = uploadname.substring(0, sepidx) + "-" + device_info + "-" + uploadname.substring(sepidx + 1);

                // The remote path is log/<date>-<name>; Uri.encode escapes the brackets and any
                // other reserved characters in the name.
                String url = "ftp://" + user + ":" + passwd + "@" + hostname + "/" + "log" + "/" + date + "-"
                        + Uri.encode(uploadname);

                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                // setDoOutput must be set before connect so getOutputStream may be called; the
                // 5-second timeout covers connecting only.
                conn.setDoOutput(true);
                conn.connect();

                try (OutputStream os = conn.getOutputStream(); InputStream is = new FileInputStream(redirect_filepath)) {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = is.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        os.write(buffer, 0, read);
                    }
                }

                // The pair is removed only after the copy loop ends, so a transfer that throws
                // leaves it in place for the next call.
                DiskIOUtils.deleteFileOrDir(redirect_filepath);
                DiskIOUtils.deleteFileOrDir(redirect_filepath + ".upload");

                Log.i(TAG, "Crash dump file uploaded");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
