package cn.seldanix.diff_update.processor;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;

/**
 * A class to process patch algorithm extension.
 */

public class DiffUpdateEx {
    private final String TAG = "DiffUpdateEx";

    private Context mContext = null;
    
    private DUPackageFinder mPackageFinder = null;
    private DUReleaseInfoParser mRelInfoParser = null;
    private DUBaseInfo mBaseInfo = null;
    private DUPatcher mPatcher = null;
    
    public DiffUpdateEx(Context context){
        mContext = context;
        
        mBaseInfo = DUBaseInfo.getInstance();
        mPackageFinder = new DUPackageFinder(mContext);
        mRelInfoParser = new DUReleaseInfoParser();
        // The patcher shares the same base info, finder and parser instances, so state set by
        // prepareSavedInfo() and checkNewVersion() is what doPatch() works on.
        mPatcher = new DUPatcher(mBaseInfo, mPackageFinder, mRelInfoParser);
    }
    
    /**
     * Prepare the saved libraries: reset them to the origin point when needed,
     * otherwise replace silently upgraded ones.
     * @return RETCODE_NoError if no error. RETCODE_FATAL if fatal.
     */
	public DiffUpdateReturnCode.RetCode prepareSavedInfo() throws Exception {
		Log.i("StartUpTimeStamp", "DiffUpdate::prepareSavedInfo() timestamp(msec): "
				+ SystemClock.elapsedRealtime());
		Log.d(TAG,"prepareSavedInfo()");
		
		DiffUpdateReturnCode.RetCode retval = DiffUpdateReturnCode.RetCode.RETCODE_ERR_Unknown;
		
		try {
			retval = mBaseInfo.init(mContext);
			if (retval != DiffUpdateReturnCode.RetCode.RETCODE_NoError) {
				return retval;
			}
						
			// first of all, check for whether is first run, update failed or interrupted
			boolean beInterrupted = mBaseInfo.beInterrupted();

			String[] libraries = mBaseInfo.getLibrariesList();

			// to check for update
			boolean isUpdateApp = mBaseInfo.checkLauncherUpgraded();
			if (isUpdateApp) {
				// An upgraded launcher is treated like an interrupted update, so saved libraries
				// are rebuilt from the new package.
				beInterrupted = true;
			}

			// check for whether has provided libraries from internal
			if (!mPackageFinder.checkAllLibrariesFromInternal(libraries)) {
				// check for all libraries from external
				if (mPackageFinder.checkAllLibrariesFromExternal(libraries)) {
					// All libraries found externally ends the preparation here, before the cache
					// dir is made and before any reset or silent update.
					return DiffUpdateReturnCode.RetCode.RETCODE_STAT_FromExternal;
				}

				// Missing internal libraries with no complete external set force the same reset
				// path as a first run or upgrade.
				beInterrupted = true;
			}

			retval = mBaseInfo.makeCacheDir();
			if (retval != DiffUpdateReturnCode.RetCode.RETCODE_NoError) {
				return retval;
			}
			
			Log.d(TAG, "Libraries status <:> beInterrupted = "+ beInterrupted);
			
			// market code 999 marks a debug version
			if (beInterrupted || mBaseInfo.getMarketCode() == LauncherConstantsDup.MarketCodeForDebug) {
				Log.i(TAG, "Libraries is first run, update failed or for debug. reset to origin point");
				// clear all saved libraries
				Log.i("StartUpTimeStamp", "prepareSavedInfo()->clearDyLoadLibraries() timestamp(msec): "
						+ SystemClock.elapsedRealtime());
				mPackageFinder.clearDyLoadLibraries();
				// extract libraries internally
				Log.i("StartUpTimeStamp", "prepareSavedInfo()->extractOrFindDyLoadLibraries() timestamp(msec): "
						+ SystemClock.elapsedRealtime());
				// The flushing flag is raised before the saved libraries are rebuilt and only
				// lowered after resetBaseInfo(), so an early return or exception in between leaves
				// it set.
				mBaseInfo.triggerFlushingFlag(true);

				boolean isReady = mPackageFinder.extractLibrariesInternal(libraries);
				if (!isReady) {
					// External sources are tried only when internal extraction fails; with them
					// unavailable, or with both external lookup and download failing, the result
					// is RETCODE_FATAL.
					if (!mPackageFinder.canUseLibrariesFromExternal()) {
						return DiffUpdateReturnCode.RetCode.RETCODE_FATAL;
					}
					
					if (!mPackageFinder.findLibrariesPathFromExternal(libraries)) {
						// not found externally, try to download from internet
						if (!mPackageFinder.downloadLibrariesFromInternet(libraries)) {
							return DiffUpdateReturnCode.RetCode.RETCODE_FATAL;
						}
					}
				}
				
				Log.i("StartUpTimeStamp", "prepareSavedInfo()->resetBranchInfo() timestamp(msec): "
						+ SystemClock.elapsedRealtime());
				// Base info is reset only after a complete library set is in place, whichever
				// source supplied it.
				mBaseInfo.resetBaseInfo();

				mBaseInfo.triggerFlushingFlag(false);
			} else {
				// just do silent update
				mPatcher.checkAndReplaceSilentUpgradedLibraries();
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Any exception during preparation is reported as RETCODE_FATAL rather than rethrown,
			// although the method declares throws Exception.
			retval = DiffUpdateReturnCode.RetCode.RETCODE_FATAL;
			return retval;
		}
		
		Log.i("StartUpTimeStamp", "prepareSavedInfo()end timestamp(msec): "
				+ SystemClock.elapsedRealtime());
		
		retval = DiffUpdateReturnCode.RetCode.RETCODE_NoError;
        return retval;
    }
    
    /***
     * Check for whether has new version.
     * @return RETCODE_STAT_ForDebug for a debug version, otherwise the result of parsing the release info.
     * @throws Exception
     */
    public DiffUpdateReturnCode.RetCode checkNewVersion() throws Exception {
    	 // This log reuses the prepareSavedInfo() label, so it cannot be told apart by text alone
    	 // in startup timing logs.
    	 Log.i("StartUpTimeStamp", "DiffUpdate::prepareSavedInfo() timestamp(msec): "
             + SystemClock.elapsedRealtime());
    	 
         DiffUpdateReturnCode.RetCode retval =DiffUpdateReturnCode.RetCode.RETCODE_ERR_Unknown;
      // a debug version (market code 999) is not checked for update
       	if (mBaseInfo.getMarketCode() == LauncherConstantsDup.MarketCodeForDebug) {
       		Log.w(TAG, "Current version is for debug, will be not check new version");
       		retval = DiffUpdateReturnCode.RetCode.RETCODE_STAT_ForDebug;
       	} else {
       		// parse release information
            retval = mRelInfoParser.parseRelatedInfo();
       	}
       	
       	return retval;
 
    }

    /**
     * Do patch algorithm.
     * Noted: must sure info items that from prepareSavedInfo() is over.
     * @return RETCODE_NoError if no error, otherwise the code of the failed step.
     */
    public DiffUpdateReturnCode.RetCode doPatch(DUPatcher.DoPatchListener listener) throws Exception {

        Log.d(TAG, "doPatch()");

        DiffUpdateReturnCode.RetCode retval = DiffUpdateReturnCode.RetCode.RETCODE_ERR_Unknown;

        // no patch info list when already at the latest version
        if (mRelInfoParser.isLatestVersion()) {
            Log.e(TAG, "Can't get patch info list.");
        } else {
            try {
                retval = mRelInfoParser.parseDetailInfos();
                if (retval == DiffUpdateReturnCode.RetCode.RETCODE_NoError) {

                    Log.d(TAG, "do patches.");
                    mPatcher.registerListener(listener);

                    // Steps run in order: all patch files, then the patch application, then
                    // patching; the first failing step's code is returned and later steps are
                    // skipped.
                    retval = mPatcher.downloadAllPatchFiles();
                    if (retval != DiffUpdateReturnCode.RetCode.RETCODE_NoError) {
                        return retval;
                    }

                    Log.d(TAG, "downloading patch application(bspatch).");

                    retval = mPatcher.downloadAndCheckPatchApp();
                    if (retval != DiffUpdateReturnCode.RetCode.RETCODE_NoError) {
                        Log.e(TAG, "failed to download patch app.");
                        return retval;
                    }

                    retval = mPatcher.patchAll();
                    if (retval != DiffUpdateReturnCode.RetCode.RETCODE_NoError) {
                        return retval;
                    }

                    // Postprocessing runs only after every patch succeeded, and its outcome does
                    // not change the returned code.
                    mPatcher.postprocessing();

                    retval = DiffUpdateReturnCode.RetCode.RETCODE_NoError;
                }
            } catch (Exception e) {
                throw e;
            } finally {
                Log.d(TAG, "delete cache.");
                // The cache dir is removed on every exit path of the patch attempt, including
                // early returns and rethrown exceptions.
                mBaseInfo.removeCacheDir();
            }
        }

        return retval;
    }

    public DUReleaseInfoParser getReleaseInfoParser() {
    	return mRelInfoParser;
    }
    
    public DUPackageFinder getPackageFinder() {
    	return mPackageFinder;
    }

}
