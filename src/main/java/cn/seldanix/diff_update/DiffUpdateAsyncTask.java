/*
 * Runs a differential update check and patch on an AsyncTask background thread and reports each
 * stage to an optional Listener. getInstance() hands out one shared task. doInBackground() checks
 * its arguments and calls checkAndDoUpdate(), which runs in this order: prepare saved info, check
 * expiry, check the version, optionally wait, then download and patch through DiffUpdateEx. Patch
 * progress comes in through mDiffUpdateListener, is mapped to PROGRESS_STAT codes and delivered on
 * the main thread, and onPostExecute() sorts the final RetCode into onDone, onFatal or onError. A
 * silent update blocks the background thread on the instance monitor until notifyForStartToPatch()
 * releases it.
 */
package cn.seldanix.diff_update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.diff_update.multiplets.DiffUpdateConstants;
import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;
import cn.seldanix.diff_update.processor.DUPatcher;
import cn.seldanix.diff_update.processor.DUPatcher.DoPatchStatus;
import cn.seldanix.diff_update.processor.DiffUpdateEx;
import cn.seldanix.diff_update.processor.DiffUpdateReturnCode.RetCode;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DiffUpdateAsyncTask extends AsyncTask<Object, Long, RetCode>
{	
	private final String TAG = "DiffUpdateAsyncTask";
	
	/**
	 * Stage codes sent as the first progress value; 0 to 4 are in-progress stages and 5 to 7 are
	 * final outcomes that callers reuse as status values.
	 */
	public final static int PROGRESS_STAT_Preparing = 0;
	public final static int PROGRESS_STAT_CheckingVersion = 1;
	public final static int PROGRESS_STAT_ParsingDetailsInfos = 2;
	public final static int PROGRESS_STAT_DownloadingPatches = 3;
	public final static int PROGRESS_STAT_Patching = 4;
	public final static int PROGRESS_STAT_Latest = 5;
	public final static int PROGRESS_STAT_Done = 6;
	public final static int PROGRESS_STAT_Failed = 7;
	
	/**
	 * Replaced only through reset(), because an AsyncTask can be executed just once.
	 */
	private static DiffUpdateAsyncTask mInstance = null;
	
	public static DiffUpdateAsyncTask getInstance() 
	{
		// Double-checked creation: the unlocked test skips the lock after the first call, and the
		// locked test stops two threads from both creating an instance.
		if(mInstance == null)
		{
			synchronized(DiffUpdateAsyncTask.class)
			{
				if(mInstance == null)
				{
					mInstance = new DiffUpdateAsyncTask();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Cancels the current task, interrupting its thread if it is running, and drops it so the next
	 * getInstance() builds a fresh task that can be executed.
	 */
	public static void reset()
	{
		getInstance().cancel(true);
		mInstance = null;
	}
	
	public static interface Listener
	{
		public void onUpdateBegin(Object priv, boolean is_silentupdate);	
		public void onProgressChanged(Object priv, long status, long count, long size);
		public void onUpdateSuccessed(Object priv, boolean is_silentupdate);
		public void onDone(Object priv, RetCode retcode);
		public void onFatal(Object priv);
		public void onError(Object priv, RetCode errcode);
	}

	private Context mContext = null;
	private DiffUpdateEx mUpdateObj = null;
	private Listener mListener = null;
	private Object mPriv = null;
	private boolean mIsWaitForStartToPatch = false;
	private boolean mManualUpdate = false;
	
	/**
	 * Returns null if checkAndDoUpdate() has not created the update object yet, or if the package
	 * finder throws; either failure is only logged.
	 */
	public String getApkPathToStart() 
	{
		String apk_path = null;
		if(mUpdateObj == null)
		{
			Log.e(TAG, "Invalid to call getLibrariesAbsName().");
		}
		else
		{
			try
			{
				apk_path = mUpdateObj.getPackageFinder().getApkPathToStart();
			}
			catch(Exception e)
			{
				printStackTrace(e);
				Log.e(TAG, "error to to getLibrariesAbsName().");
			}
		}
		return apk_path;
	}
	
	/**
	 * Uses the same null-on-failure rule as getApkPathToStart().
	 */
	public String getContentLibPath()
	{
		String solib_path = null;
		if(mUpdateObj == null)
		{
			Log.e(TAG, "Invalid to call getLibrariesAbsName().");
		}
		else
		{
			try
			{
				solib_path = mUpdateObj.getPackageFinder().getContentLibPath();
			}
			catch(Exception e)
			{
				printStackTrace(e);
				Log.e(TAG, "error to to getLibrariesAbsName().");
			}
		}
		return solib_path;
	}
	
	public void waitForStartToPatch() throws InterruptedException 
	{
		// The flag is set inside the monitor before waiting so that pollers of
		// isWaitForStartToPatch() see it; wait() releases the monitor so notifyForStartToPatch()
		// can enter.
		synchronized (getInstance())
		{
			mIsWaitForStartToPatch = true;
			getInstance().wait();
		}
	}
	
	public void notifyForStartToPatch()
	{
		// Wakes one thread waiting in waitForStartToPatch() and clears the flag; if nothing is
		// waiting, the notify has no effect.
		synchronized (getInstance())
		{
			getInstance().notify();
			mIsWaitForStartToPatch = false;
		}
	}
	
	public boolean isWaitForStartToPatch()
	{
		synchronized (getInstance()) 
		{
			return mIsWaitForStartToPatch;
		}
	}
	
	/**
	 * Must be called before execute(), because checkAndDoUpdate() and needNotifyProgress() both
	 * read this flag.
	 */
	public void manualUpdate()
	{
		mManualUpdate = true;
	}
	
	@Override
	protected RetCode doInBackground(Object... params) 
	{
		RetCode code = RetCode.RETCODE_ERR_Unknown;
		// Accepted shapes are (Context) or (Context, Listener, priv); for example,
		// execute(context, listener, null) passes three params with a null priv, which is allowed.
		if(params.length != 1 && params.length != 3)
		{
			Log.e(TAG, "doInBackground() params is not (Context "
					+ "[, Listener, Object(null)]).");
			code = RetCode.RETCODE_ERR_InvalidArgus;
		}
		else
		{
			if(!(params[0] instanceof Context))
			{
				Log.e(TAG, "doInBackground() params[0] classtype is not Context.");
				code = RetCode.RETCODE_ERR_InvalidArgus;
			}
			else
			{
				mContext = (Context)params[0];
				// With a single param no listener is set, so every listener callback is skipped.
				if(params.length == 3)
				{
					if(!(params[1] instanceof Listener))
					{
						Log.e(TAG, "doInBackground() params[1] classtype is not DiffUpdateAsyncTask.Listener.");
						return RetCode.RETCODE_ERR_InvalidArgus;
					}
					mListener = (Listener)params[1];
					mPriv = params[2];
				}
				code = checkAndDoUpdate(mContext);
			}
		}
		return code;
	}
	
	@Override
	protected void onPostExecute(RetCode result) 
	{
		// mUpdateObj is null if argument checking failed before checkAndDoUpdate() ran.
		if(mUpdateObj != null && needNotifyProgress() && mListener != null)
		{
			// Success states go to onDone, RETCODE_FATAL goes to onFatal and the listed errors go
			// to onError; any other code is reported as RETCODE_ERR_Unknown.
			switch(result)
			{
			case RETCODE_STAT_Latest:
			case RETCODE_STAT_UpdateDone:
			case RETCODE_STAT_FromExternal:
			case RETCODE_STAT_NoNeedUpdate:
			case RETCODE_STAT_ForDebug:
				mListener.onDone(mPriv, result);
				break;
					
			case RETCODE_FATAL:
				mListener.onFatal(mPriv);
				break;
			
			case RETCODE_ERR_Unknown:
			case RETCODE_ERR_InvalidArgus:
			case RETCODE_ERR_ParseXml:
			case RETCODE_ERR_XmlFormat:
			case RETCODE_ERR_VersionMatch:
			case RETCODE_ERR_GetPatchApp:
			case RETCODE_ERR_IO:
			case RETCODE_ERR_Network:
			case RETCODE_ERR_MD5Check:
			case RETCODE_ERR_Permission:
			case RETCODE_ERR_Exception:
				mListener.onError(mPriv, result);
				break;
					
			default:
				Log.e(TAG, "onPostExecute() Unexpected result:" + result);
				mListener.onError(mPriv, RetCode.RETCODE_ERR_Unknown);
				break;
			}
		}
	}
	
	@Override
    protected void onProgressUpdate(Long... values) 
	{ 
		if(needNotifyProgress() && mListener != null)
		{
			if(values.length != 3)
			{
				Log.e(TAG, "onProgressUpdate() params length is not correct.");
			}
			// Values are read by position (stage, count, size), as passed to publishProgress().
			long progress_status = values[0];
			long count = values[1];
			long size = values[2];
			Log.d(TAG, "progress_status: " + progress_status 
					+ " <> count: " + count + " /  size: " + size);
			
			mListener.onProgressChanged(mPriv, progress_status, count, size);
		}
	} 
	
	/**
	 * True unless the release info is silent and the run is automatic; mUpdateObj must already be
	 * set.
	 */
	private boolean needNotifyProgress()
	{
		return (mUpdateObj.getReleaseInfoParser().isSilentUpdate() == false)
				|| mManualUpdate;
	}
	
	/**
	 * Returns the first failing step's code, RETCODE_STAT_NoNeedUpdate if the check has not
	 * expired, or RETCODE_STAT_UpdateDone after patching; an IOException gives RETCODE_ERR_IO, and
	 * any other exception, including an interrupted wait, gives RETCODE_ERR_Exception.
	 */
	private RetCode checkAndDoUpdate(Context context)
	{
		RetCode ret = RetCode.RETCODE_ERR_Unknown;
		try
		{
			mUpdateObj = new DiffUpdateEx(context);
			// Expiry is read first, so the Preparing stage is shown only when a network check will
			// follow.
			boolean expired = LauncherConstantsDup.checkUpdateExpired(context);
			if(expired)
			{
				publishProgress((long)PROGRESS_STAT_Preparing, 0L, 0L);
			}
			ret = mUpdateObj.prepareSavedInfo();
			
			if(ret != RetCode.RETCODE_NoError)
			{
				return ret;
			}
			
			//If it's not expired yet, we don't need to connect network to update.
			if(expired == false)
			{
				Log.i(TAG, "Update check is not expired, launch directly.");
				return RetCode.RETCODE_STAT_NoNeedUpdate;
			}
	
			
			// The date is stored before the version check, so it is stored even if the check or
			// the patch then fails.
			DiffUpdateConstants.refreshUpdateDate(context);
			
			final Handler main_thread_handler = new Handler(Looper.getMainLooper());
			
			//Check version
			publishProgress((long)PROGRESS_STAT_CheckingVersion, 0L, 0L);
			ret = mUpdateObj.checkNewVersion();
			if(ret != RetCode.RETCODE_STAT_HasUpdatedData)
			{
				return ret;
			}
			
			// A manual run is forced onto the waiting path below, yet needNotifyProgress() still
			// reports progress because mManualUpdate is set.
			if(mManualUpdate)
			{
				mUpdateObj.getReleaseInfoParser().setSilentUpdate(true);
			}
			
			if(mUpdateObj.getReleaseInfoParser().isSilentUpdate())
			{
				// Listener calls are posted to the main thread because this runs on the background
				// thread; a task run with only a Context has no listener.
				main_thread_handler.post(new Runnable() {
					@Override
					public void run() {
						if(mListener != null)
							mListener.onDone(mPriv, RetCode.RETCODE_STAT_SilentUpdate);
					}
				});
				
				//Block until notifyForStartToPatch() is called
				waitForStartToPatch();
			}
			
			Log.w(TAG, "******************** Start to download and do patch");
			main_thread_handler.post(new Runnable() {
				@Override
				public void run() {
					if(mListener != null)
						mListener.onUpdateBegin(mPriv, mUpdateObj.getReleaseInfoParser().isSilentUpdate());
				}
			});
			
			
			//Download and do patch
			ret = mUpdateObj.doPatch(mDiffUpdateListener);
			if(ret != RetCode.RETCODE_NoError)
			{
				return ret;
			}
			
			//Patch succeeded
			main_thread_handler.post(new Runnable() {
				@Override
				public void run() {
					if(mListener != null)
						mListener.onUpdateSuccessed(mPriv, mUpdateObj.getReleaseInfoParser().isSilentUpdate());
				}
			});
			
		}
		catch (IOException e)
		{
			printStackTrace(e);
			ret = RetCode.RETCODE_ERR_IO;
			return ret;
		}
		catch(Exception e)
		{
			printStackTrace(e);
			ret = RetCode.RETCODE_ERR_Exception;
			return ret;
		}
		
		return RetCode.RETCODE_STAT_UpdateDone;
	}
	
	/**
	 * Maps patcher stages to PROGRESS_STAT codes; for example, STATUS_Patching becomes 4, and an
	 * unexpected status is logged and published as -1. publishProgress() moves delivery to the
	 * main thread.
	 */
	private DUPatcher.DoPatchListener mDiffUpdateListener = new DUPatcher.DoPatchListener()
	{
		@Override
		public void onProgressChanged(DoPatchStatus status, long count,
				long size) 
		{
			long progress_status = -1;
			switch(status)
			{
			case STATUS_ParsingDetailsInfos:
				progress_status = PROGRESS_STAT_ParsingDetailsInfos;
				break;
				
			case STATUS_DownloadingPatches:
				progress_status = PROGRESS_STAT_DownloadingPatches;
				break;
								
			case STATUS_Patching:
				progress_status = PROGRESS_STAT_Patching;
				break;
						
			default:
				Log.e(TAG, "mDiffUpdateListener.onProgressChanged() Unexpected status:" + status);
				break;
			}
			
			publishProgress(progress_status, count, size);
			
		}
	};
	
	/**
	 * Writes the full stack trace to the error log.
	 */
	private void printStackTrace(Exception e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		Log.e(TAG, sw.toString());
	}
}
