/*
 * Finds or fetches the libraries the diff update loads, looking in this app's own data and
 * native-library directories, in an installed app of the same package type and signature, in a
 * debug directory, or downloading them. The constructor builds the data, native-library and dyload
 * paths and reads back any external location stored by DiffUpdateConstants.
 * findLibrariesPathFromExternal revalidates or rescans that external location and stores whatever
 * it finds. extractLibrariesInternal and downloadLibrariesFromInternet fill the private dyload
 * directory. Every lookup ends in findLibraryFromBasePath's three-place search, and a non-null
 * mLibrariesExternalPath redirects all of them to the external location.
 */
package cn.seldanix.diff_update.processor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.base_utils.BulkDownload;
import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.base_utils.FileUtils;
import cn.seldanix.diff_update.multiplets.DiffUpdateConstants;
import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 差量更新override模块中的一部分，实现查找lib所在的路径，可能出现的情况是：
 * 1 .so在app/lib下
 * 2 其他app的长按开机app下面（或者assets中）
 * 3 .so下载到本地
 *  
 */
public class DUPackageFinder {
	private final String TAG = "DiffUpdate";

	private Context mContext;
	private String mDebugPath;
	private String mAppSoLibPath;
	private String mAppDataPath;

	private String mLibrariesExternalPath;
	private String mLibrariesExternalSoLibPath;
	private String mDyLoadDirName;

	public DUPackageFinder(Context ctx) {
		mContext = ctx;
		// May be null, meaning no external location is cached, so lookups use this app's own
		// directories.
		mLibrariesExternalPath = DiffUpdateConstants.getDiffUpdateExternalPackagePath(ctx);
		mLibrariesExternalSoLibPath = DiffUpdateConstants.getDiffUpdateExternalPackageSoLibPath(ctx);
		
		// getting application internal data path. /data/data/xxx/
		mAppDataPath = mContext.getApplicationInfo().dataDir + "/";
		// getting application native libraries path. /data/app-lib/xxx/
		mAppSoLibPath = mContext.getApplicationInfo().nativeLibraryDir + "/";
		
		// getting dyLoad directory name under /data/data/xxx/ path.
		File dyLoadDir = mContext.getDir(LauncherConstantsDup.DyLoadDirName, Context.MODE_PRIVATE);
		// Only the directory name is kept, so the same name can be joined onto another app's data
		// directory during lookups.
		mDyLoadDirName = dyLoadDir.getName();
		
		// Used only by getLibAbsPath; the trailing slash lets a library name be appended directly.
		mDebugPath = "/data/local/tmp/";

		// build dyload directory
		try {
			// CREATE DYLOAD's DIRECTORY AND CHMOD TO 0755		
			DiskIOUtils.createDir(mAppDataPath + "/" + mDyLoadDirName);			
			// Failures are only printed; extracting or downloading into the directory later then
			// fails on its own.
			DUBaseInfo.chmod(mAppDataPath + "/" + mDyLoadDirName, 0755); // modify dyload path...
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}

	public boolean canUseLibrariesFromExternal() {
		return DUBaseInfo.getInstance().canUseExternalLibraries();
	}
	
	/**
	 * extract dyload libraries from assets under dyload directory.
	 */
	public boolean extractLibrariesInternal(String[] libsnames) throws Exception {
		boolean result = true;

		// extract libraries which are packaged in the apk archive (except .so files), and chmod them to 0755
		for (String libname : libsnames) {
			// .so files are not extracted because they are expected in the native library
			// directory, which findLibraryFromBasePath searches second.
			if (libname.endsWith(".so")) {
				continue;
			}
			
			// mAppDataPath already ends in "/", so the path holds a doubled slash, which the file
			// system treats as one.
			String libabsname = mAppDataPath + "/" + mDyLoadDirName + "/" + libname;
			try {

				Log.d(TAG, "extractDyLoadLibraries() name:" + libabsname);
				Log.i("StartUpTimeStamp", "extractDyLoadLibraries()->extractFromAssets() timestamp(msec): " + SystemClock.elapsedRealtime());
				FileUtils.extractFromAssets(mContext, libname, libabsname);
				Log.i("StartUpTimeStamp", "extractDyLoadLibraries()->extractFromAssets()end timestamp(msec): " + SystemClock.elapsedRealtime());
				// The executable mode matters because findLibraryFromBasePath accepts a file only
				// when DUBaseInfo.isFileExecutable passes.
				DUBaseInfo.chmod(libabsname, 0755);
				
			} catch (Exception e) {
				Log.e(TAG, "Extract " + libname + " failed from Assets.");
				// The first failure stops the loop, so earlier libraries stay extracted and later
				// ones are never tried.
				return false;
			}
		}

		return result;
	}	
	
	/**
	 * find all parts of libraries from other apks with the same package type and signature,
	 * falling back to the debug path for a debug version.
	 */
	public boolean findLibrariesPathFromExternal(String[] libsnames) throws PackageManager.NameNotFoundException {

		// The cached location is checked again because the other app's files may no longer hold
		// every library.
		if (mLibrariesExternalPath != null) {
			// checking... it could be cached.
			if (checkAllLibrariesBasePath(mContext, mLibrariesExternalPath, mLibrariesExternalSoLibPath, libsnames)) {
				// over...
				return true;
				
			} else {
				// it is no longer available.
				mLibrariesExternalPath = null;
			}
		}

		// let's start to find each libraries from external packages.		
		String pkgtype = DUBaseInfo.getInstance().getPackageType();

		boolean found = false;
		PackageManager pm = mContext.getPackageManager();
		// GET_META_DATA makes metaData available; apps without meta-data are skipped below.
		List<ApplicationInfo> installed_app_infos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo extern_appinfo : installed_app_infos) {
			Bundle extern_bundle = extern_appinfo.metaData;
			if (extern_bundle != null) {
				String extern_pkgtype = extern_bundle.getString("PackageType");

				// A candidate needs the same "PackageType" meta-data value as this app and a
				// matching signature; the first that holds every library wins and the scan stops.
				if (extern_pkgtype != null && extern_pkgtype.equals(pkgtype)
						&& pm.checkSignatures(mContext.getPackageName(), extern_appinfo.packageName) == PackageManager.SIGNATURE_MATCH) {
					String extern_path = extern_appinfo.dataDir;
					String extern_solibpath = extern_appinfo.nativeLibraryDir;

					// to check all of libraries is available. the so libs is under /data/app-lib/xxx/ dir.
					if (checkAllLibrariesBasePath(mContext, extern_path, extern_solibpath, libsnames)) {
						
						mLibrariesExternalPath = extern_path;
						mLibrariesExternalSoLibPath = extern_solibpath;
						
						// Storing both paths lets a later DUPackageFinder read them in its
						// constructor without scanning again.
						DiffUpdateConstants.setDiffUpdateExternalPackagePath(mContext, mLibrariesExternalPath);
						DiffUpdateConstants.setDiffUpdateExternalPackageSoLibPath(mContext, mLibrariesExternalSoLibPath);
						
						found = true;
						break;
					}
				}
			}
		}

		// no external package has them, a debug version tries the debug path.
		if (!found && DUBaseInfo.getInstance().getMarketCode() == LauncherConstantsDup.MarketCodeForDebug) {
			// Base and solib path are the same directory, so each library is checked there in all
			// three lookup steps.
			String debug_path = "/data/local/tmp";
			if (checkAllLibrariesBasePath(mContext, debug_path, debug_path, libsnames)) {
				mLibrariesExternalPath = debug_path;
				mLibrariesExternalSoLibPath = debug_path;

				DiffUpdateConstants.setDiffUpdateExternalPackagePath(mContext, mLibrariesExternalPath);
				DiffUpdateConstants.setDiffUpdateExternalPackageSoLibPath(mContext, mLibrariesExternalSoLibPath);

				found = true;
			}
		}

		return found;
	}

	/**
	 * download all parts of libraries from internet.
	 */
	public boolean downloadLibrariesFromInternet(String[] libsnames) {

		// request lib files into local cache path.
		String version_str = DUBaseInfo.getInstance().getVersionNo();
		String base_url = DUBaseInfo.getInstance().getBaseUrl();
		String cache_path = DUBaseInfo.getInstance().getCachePath();

		// Each entry starts as name and url; the download step is expected to add
		// "download_result" and "local_path", which the move loop reads.
		JSONArray lib_list = new JSONArray();
		try {
			for (String libname : libsnames) {
				JSONObject lib_obj = new JSONObject();
				lib_list.put(lib_obj);
				
				lib_obj.put("name", libname);
				// The url is relative to base_url; under the test market code "core.jar" becomes
				// "<version>/core-<marketcode>.jar.dat".
				lib_obj.put("url", version_str + "/" + getRedirectLibName(libname));
			}

			Log.d(TAG, "downloadLibrariesFromInternet() " + lib_list.toString());
						
			// A nonzero code aborts at once; with a zero code each entry's own result is still
			// checked below.
			if (bulkDownloadSync(lib_list, base_url, cache_path, null) != 0) {
				Log.e(TAG, "failed to download libraries files from internet.");
				return false;
			}

			// move files to data/data/dyload/ directory.
			for (int idx = 0; idx < lib_list.length(); ++idx) {
				JSONObject lib_obj = lib_list.getJSONObject(idx);

				if (!lib_obj.optBoolean("download_result", false)) {
					Log.e(TAG, "failed to download library from " + base_url + "/" + lib_obj.getString("url"));
					return false;
				}

				String name = lib_obj.getString("name");
				String local_path = lib_obj.getString("local_path");
				DUBaseInfo.chmod(local_path, 0755);
				// The file lands in the dyload directory under its plain name, the first place
				// findLibraryFromBasePath looks.
				DiskIOUtils.renameFile(local_path, mAppDataPath + mDyLoadDirName + "/" + name);	
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
			
		} finally {
			// delete all files in the temporary cache directory.
			DUBaseInfo.getInstance().removeCacheDir();
		}

		return true;
	}
	
	public boolean checkAllLibrariesFromExternal(String[] libsnames) {
		// Without a cached external location this answers false without touching the disk.
		return (mLibrariesExternalPath != null) ? 
				checkAllLibrariesBasePath(mContext, mLibrariesExternalPath, mLibrariesExternalSoLibPath, libsnames) : false;
	}

	public boolean checkAllLibrariesFromInternal(String[] libsnames) {
		return checkAllLibrariesBasePath(mContext, mAppDataPath, mAppSoLibPath, libsnames);
	}
	
	public String getApkPathToStart() throws Exception {
		// Depends on index 0 of DUBaseInfo's library list being the apk to start and index 1 the
		// content library; a shorter list throws ArrayIndexOutOfBoundsException.
		return getLibAbsPath(DUBaseInfo.getInstance().getLibrariesList()[0]);
	}
	
	public String getContentLibPath() throws Exception {
		return getLibAbsPath(DUBaseInfo.getInstance().getLibrariesList()[1]);
	}
	
	public void clearDyLoadLibraries() throws Exception {

		if (mLibrariesExternalPath != null) {
			mLibrariesExternalPath = null;
			// Only the base path is reset; a null base path is what the other methods test to
			// decide no external location is cached.
			DiffUpdateConstants.setDiffUpdateExternalPackagePath(mContext, mLibrariesExternalPath);
		}

		String[] libs_list = DUBaseInfo.getInstance().getLibrariesList();
		for (String libname : libs_list) {
			String lib_abspath = findFromDyloadDir(libname);
			if (lib_abspath != null) {
				DiskIOUtils.deleteFileOrDir(lib_abspath);
				// Existence is checked after deleting, and a surviving file raises IOException
				// instead of being ignored.
				if (DiskIOUtils.isFileExist(lib_abspath))
					throw new IOException("DiffUpdate " + lib_abspath + " can't be removed.");
			}
		}
	}
	
	public String findFromDyloadDir(String libname) {
		String libpath = mAppDataPath + "/" + mDyLoadDirName + "/" + libname;
		return DiskIOUtils.isFileExist(libpath) ? libpath : null;
	}

	public static int bulkDownloadSync(JSONArray info_list, String base_url, String cache_path, BulkDownload.Listener listener)
			throws JSONException, InterruptedException {
		
		BulkDownload bulk_download = new BulkDownload();
		for (int idx = 0; idx < info_list.length(); ++idx) {
			JSONObject info = info_list.getJSONObject(idx);
			// Entries without a name get one derived from their url; entries are changed in place,
			// so the caller's array sees the added names.
			if (!info.has("name")) {
				String name = BulkDownload.convertPathToLocalName(info.getString("url"));
				info.put("name", name);
			}
		}

		// Waits for the whole batch; the code is returned unchanged, and
		// downloadLibrariesFromInternet treats 0 as success.
		return bulk_download.syncDownload(base_url, cache_path, info_list, listener);
	}
	
	public String getInternalDyLoadPath() {
		return mAppDataPath + "/" + mDyLoadDirName + "/";
	}

	public String getLibAbsPath(String libname) throws Exception {
		String libabsname = null;

		// When an external location is cached, this app's own directories and the debug path are
		// not consulted.
		if (mLibrariesExternalPath != null) {
			libabsname = findLibraryFromBasePath(mContext, mLibrariesExternalPath, mLibrariesExternalSoLibPath, libname);

		} else {
			libabsname = findLibraryFromBasePath(mContext, mAppDataPath, mAppSoLibPath, libname);
			if (libabsname == null && DUBaseInfo.getInstance().getMarketCode() == LauncherConstantsDup.MarketCodeForDebug) {
				libabsname = mDebugPath + libname;
				// The debug fallback tests plain existence, not the executable check used by the
				// other lookups.
				libabsname = DiskIOUtils.isFileExist(libabsname) ? libabsname : null;
			}
		}

		return libabsname;
	}
	
	private String getRedirectLibName(String libname) {
		String redirectname = libname;
		int marketcode = DUBaseInfo.getInstance().getMarketCode();
		if(marketcode == LauncherConstantsDup.MarketCodeForTest) {
			// Splits at the last dot, so "a.b.jar" gives name "a.b" and ext ".jar"; a name with no
			// dot makes lastIndexOf return -1 and substring throw.
			String name = libname.substring(0, libname.lastIndexOf('.'));
			String ext = libname.substring(libname.lastIndexOf('.'));
			redirectname = name + "-" + marketcode + ext + ".dat"; 
		}
		
		return redirectname;
	}

	private boolean checkAllLibrariesBasePath(Context ctx, String extern_path, String solib_abspath, String[] libsnames) {

		// An empty array yields true; the loop stops at the first library that cannot be found.
		boolean result = true;
		for (String libname : libsnames) {
			String libabsname = findLibraryFromBasePath(mContext, extern_path, solib_abspath, libname);

			if (libabsname == null) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * FIND THE ABSOLUTE PATH OF LIBS, MOST FIRST FIND THE DYLOAD_LIBS_DIR, 
	 * THEN FIND THE APP SOLIB_DIR FINALLY FIND THE APP_CONTENT_DIR.
	 */
	private String findLibraryFromBasePath(Context ctx, String extern_path, String solib_abspath, String libname) {
		
		// Search order is base/dyload/name, then solib/name, then base/name, and the first
		// executable file wins, so a copy in dyload hides one with the same name in the native
		// library directory.
		String libabsname = extern_path + "/" + mDyLoadDirName + "/" + libname;
		if (!DUBaseInfo.isFileExecutable(libabsname)) {
			libabsname = solib_abspath + "/" + libname;

			if (!DUBaseInfo.isFileExecutable(libabsname)) {
				libabsname = extern_path + "/" + libname;
				// no library file exists or current user cannot be access.
				libabsname = DUBaseInfo.isFileExecutable(libabsname) ? libabsname : null;
			}
		}

		return libabsname;
	}
}
