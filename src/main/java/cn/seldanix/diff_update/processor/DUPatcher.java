package cn.seldanix.diff_update.processor;

import android.util.Log;

import cn.seldanix.base_utils.BulkDownload;
import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.base_utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * this source file to do patching operation.
 * 
 * 
 */
public class DUPatcher
{
	final private String TAG = "DiffUpdate";

	/***
	 * @ingroup diff_update_group
	 * @class DUPatcher::DoPatchListener
	 * @brief the listener when do patch operation,including download patch
	 *        files and patch them to files
	 */
	public interface DoPatchListener
	{
		public void onProgressChanged(DoPatchStatus status, long current, long total);
	}

	// @arg to store patch app's name.
	private String mPatchAppLocalAbsName = null;

	// @arg to store the base information to download or patch file
	private DUBaseInfo mBaseInfo;
	// @arg to store package finder to do something.
	private DUPackageFinder mPackageFinder;
	// @arg to store the release information when update.
	private DUReleaseInfoParser mRelInfoParser;

	// @arg to store the listener when do patch operation.
	private DoPatchListener mDoPatchListener = null;

	/***
	 * @name DUPatcher constructor
	 * @detail constructor, to set base information ,package finder object,
	 *         release information object
	 */

	public DUPatcher(DUBaseInfo baseinfo, DUPackageFinder pkgfinder, DUReleaseInfoParser relinfo_parser)
	{
		mBaseInfo = baseinfo;
		mPackageFinder = pkgfinder;
		mRelInfoParser = relinfo_parser;
	}

	/***
	 * @name registerListener
	 * @detail register listener when do patch
	 * @param[in] listener
	 *            listener object to receive listener calls when do patch
	 */
	public void registerListener(DoPatchListener listener)
	{
		// This uses the same class-level lock as notifyProgress, so replacing the listener never
		// interleaves with a callback in progress.
		synchronized (DoPatchListener.class)
		{
			mDoPatchListener = listener;
		}
	}

	/***
	 * @name downloadAllPatchFiles()
	 * @detail download all patch files,just download from server
	 * @retval RetCode
	 *         return with RETCODE_ERR_Network ,if failed to download all
	 *         patch.
	 *         return with RETCODE_NoError ,if succeeded to download all patch.
	 * @throws Exception
	 */
	public DiffUpdateReturnCode.RetCode downloadAllPatchFiles() throws Exception
	{
		Log.d(TAG, "downloading all patch files or full packages.");

		JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();

		long patchsize_all = 0;
		for (int idx = 0; idx < patch_details_map.length(); ++idx)
		{
			JSONObject patch_info = patch_details_map.getJSONObject(idx);
			JSONArray patch_libs = patch_info.getJSONArray("libraries");
			long patchsize = 0;

			for (int sidx = 0; sidx < patch_libs.length(); sidx++)
			{
				// A missing patchsize counts as 0, which makes the patch path look cheaper.
				patchsize += patch_libs.getJSONObject(sidx).optInt("patchsize");
			}

			long pkgsize = patch_info.getLong("size");

			// Each library is fetched whole when its patches together are at least as large as the
			// full file, or when a straight update is requested. For example, patches of 300 and
			// 400 bytes against a 650-byte file give 700 >= 650, so the full file is fetched and
			// 650 is added to the total.
			if (patchsize >= pkgsize || mRelInfoParser.isStraightUpdate())
			{
				patch_info.put("download_direct", true);
				patchsize_all += pkgsize;
			}
			else
			{
				patch_info.put("download_direct", false);
				patchsize_all += patchsize;
			}
		}

		// This is a final copy so the anonymous listener can capture the grand total used as the
		// progress denominator.
		final long bulkdownload_size = patchsize_all;
		// shared with notifyProgress(STATUS_DownloadingPatches);

		BulkDownload.Listener patchdownload_listener = new BulkDownload.Listener()
		{
			long	bulkdownload_count	= 0;

			@Override
			public void onProgressChanged(long current, long total)
			{
				// Progress is cumulative across every file: bytes from finished files plus the
				// current file's bytes. For example, after a finished 500-byte file, 120 of the
				// next file reports 620.
				notifyProgress(DoPatchStatus.STATUS_DownloadingPatches, bulkdownload_count + current, bulkdownload_size);
				if (current == total)
				{
					// This relies on current reaching exactly total once per file; otherwise
					// finished bytes are never added and progress goes backwards on the next file.
					bulkdownload_count += total;
				}
			}

			@Override
			public void onPortionDone(long start_pos, long size)
			{
			}

			@Override
			public void onDone(boolean result)
			{
				Log.d(TAG, "Download patch files done. result = " + result);
			}
		};

		String base_url = mBaseInfo.getBaseUrl();
		String cache_path = mBaseInfo.getCachePath();

		for (int idx = 0; idx < patch_details_map.length(); ++idx)
		{
			// do bulk download ...
			JSONObject patch_info = patch_details_map.getJSONObject(idx);
			BulkDownload bulk_download = new BulkDownload();

			boolean download_direct = patch_info.getBoolean("download_direct");
			JSONArray libs_info;
			if (download_direct == true)
			{
				libs_info = new JSONArray();
				JSONObject patch = new JSONObject();
				patch.put("url", patch_info.getString("url"));
				libs_info.put(patch);
			}
			else
			{
				libs_info = patch_info.getJSONArray("libraries");
			}

			int ret = bulk_download.syncDownload(base_url, cache_path, libs_info, patchdownload_listener);
			if (ret != 0)
			{
				Log.e(TAG, "failed to download library patches.");
				for (int lidx = 0; lidx < libs_info.length(); ++lidx)
				{
					// Entries with no download_result are treated as successful, so only explicit
					// failures are logged.
					boolean result = libs_info.getJSONObject(lidx).optBoolean("download_result", true);
					if (result == false)
					{
						Log.e(TAG, "failed to download library patches: " + base_url + "/"
								+ libs_info.getJSONObject(lidx).getString("url"));
					}
				}
				return DiffUpdateReturnCode.RetCode.RETCODE_ERR_Network;
			}

			if (download_direct == true)
			{
				// For a direct download, libs_info is a throwaway array, so the downloaded path
				// must be copied back. patchAll reads local_path from the library entry.
				patch_info.put("local_path", libs_info.getJSONObject(0).getString("local_path"));
			}
		}

		return DiffUpdateReturnCode.RetCode.RETCODE_NoError;
	}

	/***
	 * @name patchAll()
	 * @detail patch files to new files.
	 * @retval DiffUpdateReturnCode.RetCode
	 *         return with RETCODE_NoError, if patch all files succeeded.
	 *         return with RETCODE_ERR_IO, if failed to do patch originality
	 *         files.
	 *         return with RETCODE_ERR_MD5Check, if failed to MD5 check after
	 *         patch.
	 * @throws Exception
	 */
	public DiffUpdateReturnCode.RetCode patchAll() throws Exception
	{
		int patch_total = 0;

		Log.d(TAG, "patching...");

		JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();

		String cache_path = mBaseInfo.getCachePath();

		// patch-swap tmp files
		String[] patch_tmp = {
				cache_path	+ "diffupdate-tmp-0",
				cache_path	+ "diffupdate-tmp-1"		};

		String patchsrc = null; // patch source name
		String patchdest = null; // patch dest name

		int patch_count = 0;

		// calculate patch count firstly.
		for (int idx = 0; idx < patch_details_map.length(); ++idx)
		{
			// A direct download counts as one step and a patched library as one step per patch,
			// matching the notifyProgress calls below.
			if (patch_details_map.getJSONObject(idx).getBoolean("download_direct") == true)
			{
				patch_total++;
			}
			else
			{
				JSONArray library_patches = patch_details_map.getJSONObject(idx).getJSONArray("libraries");
				for (int patchidx = 0; patchidx < library_patches.length(); ++patchidx)
				{
					patch_total++;
				}
			}
		}

		for (int idx = 0; idx < patch_details_map.length(); ++idx)
		{
			JSONObject library_info = patch_details_map.getJSONObject(idx);
			// This is read even for direct entries, so "libraries" must be present in every entry
			// or getJSONArray throws.
			JSONArray library_patches = library_info.getJSONArray("libraries");

			if (patch_details_map.getJSONObject(idx).getBoolean("download_direct") == false)
			{
				for (int patchidx = 0; patchidx < library_patches.length(); ++patchidx)
				{
					// do patching.
					notifyProgress(DoPatchStatus.STATUS_Patching, ++patch_count, patch_total);

					// get patch src
					if (patchidx == 0)
					{
						// The first patch applies to the installed library. Each later patch
						// applies to the previous output.
						patchsrc = mPackageFinder.getLibAbsPath(library_info.getString("name")); // original
																									// library
					}
					else
					{
						// Destinations alternate between two temp files, so the source and
						// destination of one step always differ. For three patches:
						// original→tmp-0, tmp-0→tmp-1, tmp-1→tmp-0.
						patchsrc = patchdest; // last result, tmp result.
					}

					// get patch dest (if the destination is last patching, it
					// will be overwritten.)
					patchdest = patch_tmp[patchidx % 2];

					// execute patch.
					int ret = executePatch(patchsrc, patchdest, library_patches.getJSONObject(patchidx).getString("local_path"));
					if (ret != 0)
					{
						Log.e(TAG, "execute patch error when do patch " + library_patches.getString(patchidx) + " to " + patchsrc);
						return DiffUpdateReturnCode.RetCode.RETCODE_ERR_IO;
					}
				}
			}
			else
			{
				notifyProgress(DoPatchStatus.STATUS_Patching, ++patch_count, patch_total);

				// A full download is moved into tmp-0, so the MD5 check and final rename below
				// handle both paths alike.
				patchdest = patch_tmp[0];
				DiskIOUtils.renameFile(library_info.getString("local_path"), patchdest);
			}

			// MD5 check after file patching
			if (FileUtils.checkMD5Sum(patchdest, library_info.getString("latestmd5")) == false)
			{
				Log.e(TAG, "after execute patch error when MD5 check to " + library_info.getString("name"));
				return DiffUpdateReturnCode.RetCode.RETCODE_ERR_MD5Check;
			}

			// postprocessing picks up the verified result from cache_path plus the library name.
			DiskIOUtils.renameFile(patchdest, cache_path + library_info.getString("name"));
		}

		return DiffUpdateReturnCode.RetCode.RETCODE_NoError;
	}

	/***
	 * @name executePatch
	 * @detail execute patch command by the downloaded patch app
	 * @param[in] patchsrc
	 *            ,the source path of origin files which need to patch.
	 * @param[in] patchdest
	 *            ,the destination path of new files which is patched
	 * @param[in] patch
	 *            ,the patch file used to patch other file.
	 * @retval int
	 *         return 0: succeeded to execute the command.
	 *         return -1:failed to execute the command.
	 * @throws IOException
	 *             ,InterruptedException
	 */
	private int executePatch(String patchsrc, String patchdest, String patch) throws IOException, InterruptedException
	{
		int result = 0;

		String paramline = patchsrc + " " + patchdest + " " + patch;
		// mPatchAppLocalAbsName is set only by a successful downloadAndCheckPatchApp, which must
		// run first. exec(String) splits on whitespace, so none of the paths may contain spaces.
		String cmdline = mPatchAppLocalAbsName + " " + paramline;
		Process process = Runtime.getRuntime().exec(cmdline);

		// read output.
		char buffer[] = new char[256];
		StringBuffer output = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		int cch = -1;
		while ((cch = reader.read(buffer)) > 0)
		{
			output.append(buffer, 0, cch);
		}
		reader.close();

		// read err output..
		output.setLength(0);
		// Standard output is discarded. Only text on standard error decides failure.
		reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		while ((cch = reader.read(buffer)) > 0)
		{
			output.append(buffer, 0, cch);
		}
		reader.close();
		// The exit value from waitFor is not used.
		process.waitFor();

		// check result: any error output counts as failure
		if (output.length() > 0)
		{
			Log.e(TAG, "executePatch failed i!!!");
			Log.e(TAG, "CommandLine: " + cmdline);
			Log.e(TAG, "Error Info: " + output.toString());

			result = -1;
		}

		return result;
	}

	/***
	 * @name postprocessing
	 * @detail post deal with patched files:1.replace the new files to old
	 *         files.2.rewrite patch information in configure to latest
	 *         version.
	 * @retval void
	 * @throws Exception
	 */
	public void postprocessing() throws Exception
	{
		JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();

		String cache_path = mBaseInfo.getCachePath();// 缓存的绝对路径

		// The flushing flag brackets the file moves and the config save. It is cleared only if
		// every step completes without throwing.
		mBaseInfo.triggerFlushingFlag(true);

		// Replace to new files.
		Log.d(TAG, "replacing libraries to new");
		for (int idx = 0; idx < patch_details_map.length(); ++idx)
		{
			JSONObject library_info = patch_details_map.getJSONObject(idx);
			String target_path = mPackageFinder.getInternalDyLoadPath() + library_info.getString("name");// 内部存储so库路径

			if (mRelInfoParser.isSilentUpdate() == true)
			{
				// A silent update writes beside the live library as *.latest, leaving the loaded
				// file untouched until checkAndReplaceSilentUpgradedLibraries swaps it in.
				target_path += ".latest";
			}

			DiskIOUtils.renameFile(cache_path + library_info.getString("name"), target_path);
			DUBaseInfo.chmod(target_path, 0755);
		}

		// save new version info into configfile.
		Log.d(TAG, "saving latest info.");
		String latest_ver = mRelInfoParser.getLatestVersion();// 最新版本号

		if (mRelInfoParser.isSilentUpdate() == true)
		{
			mBaseInfo.setSilentUpdatedVersionNo(latest_ver);
		}
		else
		{
			mBaseInfo.setVersionNo(latest_ver);
		}
		mBaseInfo.saveBaseInfo();
		mBaseInfo.triggerFlushingFlag(false);
	}

	/***
	 * @name checkAndReplaceSilentUpgradedLibraries
	 * @detail to check and replace the silently upgraded libraries
	 * @retval void
	 */
	public void checkAndReplaceSilentUpgradedLibraries()
	{
		String silent_version = mBaseInfo.getSilentUpdatedVersionNo();
		// A null silent version means no pending silent update, so nothing is touched.
		if (silent_version != null)
		{
			Log.i(TAG, "has silent libraries, replace them");

			mBaseInfo.triggerFlushingFlag(true);

			String[] libs_list = mBaseInfo.getLibrariesList();// 获取库文件列表
			for (int idx = 0; idx < libs_list.length; ++idx)
			{
				String lib_fullname = mPackageFinder.getInternalDyLoadPath() + libs_list[idx];// 静默更新的库文件为*.latest
				// Only libraries that have a .latest file are replaced. The silent version is
				// still adopted for the rest.
				if (DiskIOUtils.isFileExist(lib_fullname + ".latest") == true)
				{
					DiskIOUtils.renameFile(lib_fullname + ".latest", lib_fullname);
				}
			}

			// version update
			mBaseInfo.setSilentUpdatedVersionNo(null);
			mBaseInfo.setVersionNo(silent_version);
			mBaseInfo.saveBaseInfo();

			mBaseInfo.triggerFlushingFlag(false);
		}
	}

	/***
	 * @name downloadAndCheckPatchApp()
	 * @detail to be sure the existence of patch app.
	 * @retval RetCode
	 *         return with RETCODE_ERR_Network: failed to download patch app.
	 *         return with RETCODE_ERR_MD5Check: failed to MD5 check by
	 *         partchApp with patchApp.md5 file.
	 *         return with RETCODE_ERR_Permission: failed to set permission to
	 *         patchApp,exe.
	 * @throws Exception
	 */
	public DiffUpdateReturnCode.RetCode downloadAndCheckPatchApp() throws Exception
	{
		String base_url = mBaseInfo.getBaseUrl();
		String cache_path = mBaseInfo.getCachePath();

		String patchapp_name = mRelInfoParser.getPatchAppName();

		String app_name = cache_path + BulkDownload.convertPathToLocalName(patchapp_name);
		File patchapp = new File(app_name);

		File patchappmd5 = new File(app_name + ".md5");

		// download when not existed.
		if (!patchapp.exists() || !patchappmd5.exists())
		{
			JSONArray app_array = new JSONArray();

			JSONObject app = new JSONObject();
			app.put("url", patchapp_name);
			app_array.put(app);

			JSONObject app_md5 = new JSONObject();
			app_md5.put("url", patchapp_name + ".md5");
			app_array.put(app_md5);

			int ret = DUPackageFinder.bulkDownloadSync(app_array, base_url, cache_path, null);
			if (ret != 0)
			{
				Log.e(TAG, "failed to download patch app.");
				return DiffUpdateReturnCode.RetCode.RETCODE_ERR_Network;
			}
		}

		// check md5sum
		if (checkMD5Sum(app_name) == false)
		{
			// Both files are removed, so the existence check above triggers a fresh download on
			// the next call.
			DiskIOUtils.deleteFileOrDir(app_name);
			DiskIOUtils.deleteFileOrDir(app_name + ".md5");
			Log.e(TAG, "patch app check md5sum: error.");
			return DiffUpdateReturnCode.RetCode.RETCODE_ERR_MD5Check;
		}

		// do set executable of module.
		int ret = DUBaseInfo.chmod(app_name, 0755);
		if (ret != 0)
		{
			Log.e(TAG, "failed to set patch app executable.");
			return DiffUpdateReturnCode.RetCode.RETCODE_ERR_Permission;
		}

		// The path is recorded only after the download, MD5 check and chmod have all passed.
		mPatchAppLocalAbsName = app_name;
		return DiffUpdateReturnCode.RetCode.RETCODE_NoError;
	}

	/***
	 * @enum DoPatchStatus
	 * @brief Patch status
	 */
	public enum DoPatchStatus
	{
		STATUS_ParsingDetailsInfos, STATUS_DownloadingPatches, STATUS_Patching
	}

	/***
	 * @name checkMD5Sum()
	 * @detail check the file against the md5sum saved in its .md5 file.
	 * @retval boolean
	 *         return true: MD5 check is ok
	 *         return false: MD5 check is bad.
	 * @throws IOException
	 *             ,NoSuchAlgorithmException
	 */
	private boolean checkMD5Sum(String path) throws IOException, NoSuchAlgorithmException
	{
		byte buffer[] = new byte[8192];

		// The whole .md5 file content is passed on as the expected sum, including any trailing
		// whitespace. Each chunk is decoded separately with the platform charset.
		StringBuffer md5_saved = new StringBuffer("");

		FileInputStream fis = new FileInputStream(path + ".md5");
		int ccb = -1;
		while ((ccb = fis.read(buffer)) > 0)
		{
			md5_saved.append(new String(buffer, 0, ccb));
		}
		fis.close();

		return FileUtils.checkMD5Sum(path, md5_saved.toString());
	}

	/***
	 * @name notifyProgress()
	 * @detail notify to user the progress of the current status.
	 * @param[in] status
	 *            ,Status object to record the current status of patch
	 * @param[in] current
	 *            , long long value to record have finished how much when patch
	 * @param[in] total
	 *            , long long value to record total reading when patch
	 * @retval void
	 */
	private void notifyProgress(DoPatchStatus status, long current, long total)
	{
		synchronized (DoPatchListener.class)
		{
			// Progress callbacks are suppressed entirely during silent updates.
			if (!mRelInfoParser.isSilentUpdate())//如果不是静默更新的话
			{
				if (mDoPatchListener != null)
				{
					mDoPatchListener.onProgressChanged(status, current, total);
				}
			}
		}
	}
}
