/*
 * Answers the diff-update interface used by other loaded modules: queries return a status string
 * or the activity's timestamp, commands either release a task waiting to patch or restart the
 * update as a manual run, and a forced exit closes the activity. A restart runs
 * DiffUpdateAsyncTask with mDiffUpdateTaskListener. publishDiffUpdateStatus() turns that
 * listener's callbacks into status messages for the logic module, and sends a command to the host
 * once an update completes. Handled codes return 0 and unknown codes return -1.
 */
package cn.seldanix.diff_update;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.seldanix.diff_update.multiplets.CommonInterfaceCodeDup;
import cn.seldanix.diff_update.multiplets.DiffUpdateConstants;
import cn.seldanix.diff_update.processor.DiffUpdateReturnCode.RetCode;

import com.talvadex.dynamicload.sample.docommon.CommonInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.HostInterface;
import com.talvadex.dynamicload.sample.docommon.HostInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.LogicModuleInterfaceManager;

public class DiffUpdateInterfaceImp implements DiffUpdateInterfaceManager.DiffUpdateInterface
{
	private final static String TAG = "DiffUpdateInterfaceImp";
	
	
	@Override
	public int onQuery(int querycode, StringBuffer result)
	{
		int error = 0;
		switch(querycode)
		{
		case CommonInterfaceCodeDup.DIFFUPDATE_QUERYCODE_GetDiffUpdateStatus:
		{
			// The status query answers with the processing message whatever the task's state.
			CommonInterfaceManager.setResult(result, CommonInterfaceCodeDup.MESSAGE_DiffUpdateStatusProcessing);
			break;
		}
		
		case CommonInterfaceCodeDup.DIFFUPDATE_QUERYCODE_GetDiffUpdateTimeStamp:
		{
			String timestamp = DiffUpdateMainActivity.getActivity().getDiffUpdateTimeStamp();
			CommonInterfaceManager.setResult(result, timestamp);
			break;
		}
		
		default:
			error = -1;
			Log.e(TAG, "Unprocessed DiffUpdateInterfaceImp::onQuery(" + querycode + ", " + result + ")");
			break;
		}
		return error;
	}

	
	@Override
	public int onCommand(int cmdcode, String command)
	{
		int error = 0;
		Log.d(TAG, "DiffUpdateInterfaceImp::onCommand(" + cmdcode + ", " + command + ")");
		switch(cmdcode)
		{
		case CommonInterfaceCodeDup.DIFFUPDATE_CMDCODE_StartPatchNotify:
		{
			DiffUpdateAsyncTask.getInstance().notifyForStartToPatch();
			break;
		}
		
		case CommonInterfaceCodeDup.DIFFUPDATE_CMDCODE_RestartDiffUpdateTask:
		{
			// The restart runs on a new thread because it sleeps while waiting for the old task to
			// stop and for the new one to block.
			DiffUpdateAsyncTask.getInstance().cancel(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every second until the cancelled task reports cancelled; only then is
					// the shared instance replaced.
					while(DiffUpdateAsyncTask.getInstance().isCancelled() == false)
					{
						Log.d(TAG, "Waiting for DiffUpdateAsyncTask stop");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					Context context = DiffUpdateMainActivity.getActivity().getActualActivity();
					DiffUpdateAsyncTask.reset();
					// Stores 0 as the update date before the new run; that run goes past its
					// expiry check only if checkUpdateExpired() reports expired, otherwise it ends
					// with RETCODE_STAT_NoNeedUpdate.
					DiffUpdateConstants.refreshUpdateDate(context, 0L);
					// Set before execute() so that the new run takes the silent path and blocks in
					// waitForStartToPatch().
					DiffUpdateAsyncTask.getInstance().manualUpdate();
					DiffUpdateAsyncTask.getInstance().execute(context, mDiffUpdateTaskListener, null);
					// Polls every 500 ms until the task is blocked, then releases it at once, so a
					// restarted run patches without needing a StartPatchNotify command.
					while(DiffUpdateAsyncTask.getInstance().isWaitForStartToPatch() == false)
					{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
					}
					DiffUpdateAsyncTask.getInstance().notifyForStartToPatch();
				}
			}).start();
			break;
		}
		
		default:
			error = -1;
			Log.e(TAG, "Unprocessed DiffUpdateInterfaceImp::onCommand(" + cmdcode + ", " + command + ")");
			break;
		}
		return error;
	}
	
	@Override
	public void onMessage(int msgcode, String message) 
	{
		Log.e(TAG, "Unprocessed DiffUpdateInterfaceImp::onMessage(" + msgcode + ", " + message + ")");
	}

	@Override
	public void forceExitNotify() 
	{
		Log.i(TAG, "...... Force to Exit DiffUpdate ......");
		
		Activity activity = DiffUpdateMainActivity.getActivity().getActualActivity();
		if(activity != null)
		{
			activity.finish();
		}
	
		// Releases a task blocked before patching so its background thread can continue after the
		// activity is gone.
		DiffUpdateAsyncTask.getInstance().notifyForStartToPatch();
	}
	
	/**
	 * Called on the main thread; only begin, final and failure events change the published status,
	 * while progress and success events are ignored.
	 */
	private DiffUpdateAsyncTask.Listener mDiffUpdateTaskListener = new DiffUpdateAsyncTask.Listener()
	{
		@Override
		public void onUpdateBegin(Object priv, boolean is_silentupdate) 
		{
			publishDiffUpdateStatus(DiffUpdateAsyncTask.PROGRESS_STAT_Patching);
		}
		
		@Override
		public void onProgressChanged(Object priv, long status, long count,
				long size) 
		{
		}
		
		@Override
		public void onUpdateSuccessed(Object priv, boolean is_silentupdate) 
		{
		}
		
		@Override
		public void onDone(Object priv, RetCode retcode) 
		{
			// Only RETCODE_STAT_UpdateDone publishes Done; the no-patch states publish Latest, and
			// SilentUpdate publishes nothing because onUpdateBegin follows once the task is
			// released.
			switch(retcode)
			{
			case RETCODE_STAT_Latest:
			case RETCODE_STAT_FromExternal:
			case RETCODE_STAT_NoNeedUpdate:
			case RETCODE_STAT_ForDebug:
				publishDiffUpdateStatus(DiffUpdateAsyncTask.PROGRESS_STAT_Latest);
				break;
				
			case RETCODE_STAT_UpdateDone:
				publishDiffUpdateStatus(DiffUpdateAsyncTask.PROGRESS_STAT_Done);
				break;
				
			case RETCODE_STAT_SilentUpdate:
				break;
				
			default:
				Log.e(TAG, "Unprocessed in DiffUpdateInterfaceImp onDone() retcode:" + retcode);
				break;
			}
			
		}

		@Override
		public void onFatal(Object priv) 
		{
			publishDiffUpdateStatus(DiffUpdateAsyncTask.PROGRESS_STAT_Failed);
		}
		
		@Override
		public void onError(Object priv, RetCode errcode)
		{
			publishDiffUpdateStatus(DiffUpdateAsyncTask.PROGRESS_STAT_Failed);
		}
	};

	/**
	 * Maps a PROGRESS_STAT code to a message: the five in-progress stages share one message, while
	 * Latest, Done and Failed each have their own.
	 */
	private void publishDiffUpdateStatus(int status)
	{
		String logicmodule_status = "";
		switch(status)
		{
		case DiffUpdateAsyncTask.PROGRESS_STAT_Preparing:
		case DiffUpdateAsyncTask.PROGRESS_STAT_CheckingVersion:
		case DiffUpdateAsyncTask.PROGRESS_STAT_ParsingDetailsInfos:
		case DiffUpdateAsyncTask.PROGRESS_STAT_DownloadingPatches:
		case DiffUpdateAsyncTask.PROGRESS_STAT_Patching:
			logicmodule_status = CommonInterfaceCodeDup.MESSAGE_DiffUpdateStatusProcessing;
			break;
			
		case DiffUpdateAsyncTask.PROGRESS_STAT_Latest:
			logicmodule_status = CommonInterfaceCodeDup.MESSAGE_DiffUpdateStatusLatest;
			break;
		
		case DiffUpdateAsyncTask.PROGRESS_STAT_Done:
			logicmodule_status = CommonInterfaceCodeDup.MESSAGE_DiffUpdateStatusDone;
			break;
		
		case DiffUpdateAsyncTask.PROGRESS_STAT_Failed:
			logicmodule_status = CommonInterfaceCodeDup.MESSAGE_DiffUpdateStatusFailed;
			break;
			
		default:
			Log.e(TAG, "Unknown Status:" + status);
			break;
		}
		
		// Each interface is skipped when null, and any Error raised while posting is swallowed so
		// it never reaches the task callbacks.
		try 
		{
			LogicModuleInterfaceManager.LogicModuleInterface logicmodule_interface = LogicModuleInterfaceManager.getInterface();
			if(logicmodule_interface != null)
			{
				CommonInterfaceManager.postMessage(logicmodule_interface, CommonInterfaceCodeDup.LOGICMODULE_MSGCODE_DiffUpdateStatusChanged, logicmodule_status);
			}
			// A completed update also sends the host a command, in addition to the logic-module
			// message.
			if(status == DiffUpdateAsyncTask.PROGRESS_STAT_Done)
			{
				HostInterface host_interface = HostInterfaceManager.getHostInterface();
				if(host_interface != null)
				{
					CommonInterfaceManager.postCommand(host_interface, CommonInterfaceCodeDup.LAUNCHER_CMDCODE_ClearSplashScreenFlag, null);
				}
			}
		}
		catch(Error e){/* ignore */}
	}
}
