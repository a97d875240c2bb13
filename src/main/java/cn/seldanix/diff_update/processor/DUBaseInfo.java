/*
 * Process-wide singleton that holds the differential update's base identity: package type, market
 * code, current version and the version after a silent update. init must run first; it opens the
 * shared diff-update preferences and loads the stored values. If any required value is missing,
 * they are rebuilt from manifest meta-data and versionName, then saved. It also owns the cache
 * directory paths and a persisted "FlushingFlag", plus helpers that fall back to java.io.File when
 * a DiskIOUtils call throws an Error.
 */
package cn.seldanix.diff_update.processor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;
import cn.seldanix.diff_update.processor.DiffUpdateReturnCode.RetCode;

import java.io.File;
import java.util.HashMap;

public class DUBaseInfo {
	private final String TAG = "DiffUpdate";
	
	private static DUBaseInfo mInstance = null; 
	
	private Context mContext;
	private String mCacheAbsPath;
	private String mBaseUrl;
	
	private SharedPreferences mPrefs;
	private String mPackageType;
	private int mMarketCode;
	private String mVersionNo;
	private String mSilentUpdatedVersionNo;
	
	/**
	 * The keys are the only package types resetBaseInfo accepts; getLibrariesList returns null for
	 * any other type.
	 */
	private final HashMap<String, String[]> mLibrariesMap = new HashMap<String, String[]>() {
		private static final long serialVersionUID = 2738431888161470557L;
	{
		put("receiver", new String[] { "cast-receiver.apk", "libcontent_shell_content_view.so" });
		put("sender", new String[] { "cast-sender.apk", "libcontent_shell_content_view.so" });
	}};
	
	/**
	 * Overwritten by init with the stored flag, which also defaults to true when it has never been
	 * written.
	 */
	private boolean mBeInterrupted = true;
	
	
	public DUBaseInfo() {
		
	}
	
	/**
	 * Creates the instance but does not initialise it; callers still need init before using the
	 * getters.
	 */
	public static DUBaseInfo getInstance() {
		if (mInstance == null) {
			synchronized(DUBaseInfo.class) {
				if (mInstance == null) {
					mInstance = new DUBaseInfo();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * mPrefs must be set before getFlushingFlag and loadBaseInfo, which both read it. Any
	 * exception during loading, such as an unsupported package type, turns into RETCODE_FATAL.
	 */
	public RetCode init(Context context) {
		mContext = context;
		// A trailing slash is added so callers can append relative file names directly.
		mBaseUrl = LauncherConstantsDup.getDiffUpdateBaseUrl(mContext) + "/";
		mCacheAbsPath = mContext.getCacheDir().getAbsolutePath() + "/diff_update/";
		mPrefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(mContext);
		mBeInterrupted = getFlushingFlag();
		
		try {
			loadBaseInfo(mContext);
		} catch (Exception e) {
			return RetCode.RETCODE_FATAL;
		}
		
		return RetCode.RETCODE_NoError;
	}
	
	
	public boolean checkLauncherUpgraded() {
		return LauncherConstantsDup.checkLauncherUpgraded(mContext);
	}
	
	
	public boolean canUseExternalLibraries() {
		return mPackageType.equals("receiver-standalone");   
	}
	
	
	public boolean beInterrupted() {
		return mBeInterrupted;
	}
	
	public String getPackageType() {
		return mPackageType;
	}
	
	public int getMarketCode() {
		return mMarketCode;
	}
	
	public String getVersionNo() {
		return mVersionNo;
	}
	
	public void setVersionNo(String ver) {
		mVersionNo = ver;
	}
	
	
	
	/**
	 * An empty stored string is treated the same as null.
	 */
	public String getSilentUpdatedVersionNo() {
		if (mSilentUpdatedVersionNo == null || mSilentUpdatedVersionNo.isEmpty())
			return null;
		else
			return mSilentUpdatedVersionNo;
	}
	
	
	public void setSilentUpdatedVersionNo(String ver) {
		mSilentUpdatedVersionNo = ver;
	}
	
	
	/**
	 * E.g. type "receiver" and market code 1 give "receiver-1".
	 */
	public String getBranchName() {
		return mPackageType + "-" + mMarketCode;
	}
	
	public String[] getLibrariesList() {
		return mLibrariesMap.get(mPackageType);
	}

	
	public String getBaseUrl() {
		return mBaseUrl;
	}
	
	
	public String getCachePath() {
		return mCacheAbsPath;
	}

	
	
	/**
	 * Creates the directory and then sets 0755 (owner rwx, others rx). Any exception is reported
	 * as RETCODE_ERR_IO.
	 */
	public RetCode makeCacheDir() {
		Log.d(TAG, "check and create cache folder: " + mCacheAbsPath);
		try {
			boolean bret = DiskIOUtils.createDir(mCacheAbsPath);
			if (!bret) {
				Log.e(TAG, "can't make dir " + mCacheAbsPath);
				return RetCode.RETCODE_ERR_IO;
			}
			chmod(mCacheAbsPath, 0755);
			
		} catch(Exception e) {
			Log.e(TAG, "can't make dir " + mCacheAbsPath);
			return RetCode.RETCODE_ERR_IO;
		}

		return RetCode.RETCODE_NoError;
	}
	
	/**
	 * Success is judged by whether the path still exists after the delete, not by the delete call
	 * itself.
	 */
	public RetCode removeCacheDir() {
		Log.d(TAG, "check and create cache folder: " + mCacheAbsPath);

		DiskIOUtils.deleteFileOrDir(mCacheAbsPath);
		final RetCode code = DiskIOUtils.isFileExist(mCacheAbsPath) ? RetCode.RETCODE_ERR_IO : RetCode.RETCODE_NoError;
		if (code != RetCode.RETCODE_NoError){
			Log.e(TAG, "can't remove dir " + mCacheAbsPath);
		}

		return code;
	}
	
	
	
	/**
	 * A missing type, market code or version triggers a full reset; a missing silent-update
	 * version alone does not.
	 */
	private void loadBaseInfo(Context context) throws Exception {
		mPackageType = mPrefs.getString("PackageType", null);
		mMarketCode = mPrefs.getInt("MarketCode", LauncherConstantsDup.MarketCodeInvalidValue);
		mVersionNo = mPrefs.getString("VersionNo", null);
		mSilentUpdatedVersionNo = mPrefs.getString("SilentUpdatedVersionNo", null);
		if (mPackageType == null || mMarketCode == LauncherConstantsDup.MarketCodeInvalidValue || mVersionNo == null) {
			resetBaseInfo();
		}
	}
	
	/**
	 * The type is validated before the market code, and an exception stops the method before
	 * saveBaseInfo, so the stored preferences stay unchanged. The version uses the same
	 * suffix-after-last-dot rule as getLauncherVersion, and the silent-update version is cleared.
	 */
	public void resetBaseInfo() throws Exception {
		// PackageType
		final ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		mPackageType = appinfo.metaData.getString("PackageType");
		if (!mLibrariesMap.containsKey(mPackageType))
			throw new Exception("DiffUpdate is not support for PackageType: " + mPackageType);
		
		// MarketCode
		mMarketCode = LauncherConstantsDup.getMarketCode(mContext);
		if (mMarketCode == LauncherConstantsDup.MarketCodeInvalidValue) {
			throw new Exception("DiffUpdate can not get valid MarketCode.");
		}
		
		// VersionNo
		final PackageInfo pkg_info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		mVersionNo = pkg_info.versionName.substring(pkg_info.versionName.lastIndexOf(".") + 1);
		
		// mSilentUpdatedVersionNo
		mSilentUpdatedVersionNo = null;
		
		saveBaseInfo();
	}
	
	
	public void saveBaseInfo() {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("PackageType", mPackageType);
		editor.putInt("MarketCode", mMarketCode);
		editor.putString("VersionNo", mVersionNo);
		editor.putString("SilentUpdatedVersionNo", mSilentUpdatedVersionNo);
		editor.apply();
	}
	
	
	/**
	 * Only writes the preference; beInterrupted() reflects the new value after the next init.
	 */
	public void triggerFlushingFlag(boolean flushing) {
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("FlushingFlag", flushing);
		editor.apply();
	}


	private boolean getFlushingFlag() {
		return mPrefs.getBoolean("FlushingFlag", true);
	}
	
	
	/**
	 * Only an Error thrown by the path-based call triggers the File-based fallback; exceptions
	 * still reach the caller.
	 */
	public static int chmod(String path, int mode) throws Exception {
		int chmod = 1;
		try {
			chmod = DiskIOUtils.chmod(path, mode);
		} catch (Error e) {
			final File file = new File(path);
			chmod = DiskIOUtils.chmod(file, mode);
		}

		return chmod;
	}
	
	
	public static boolean isFileExecutable(String filepath) {
		boolean can_exe = false;
		try {
			can_exe = DiskIOUtils.isFileExecutable(filepath);
		} catch (Error e) {
			final File file = new File(filepath);
			can_exe = file.canExecute();
		}

		return can_exe;
	}

}
