/*
 * Runs the splash screen of the diff-update stage. On creation it turns on crash reporting,
 * uploads the previous crash log, shows a startup image and a hidden progress bar, and starts the
 * DiffUpdateAsyncTask singleton with mDiffUpdateTaskListener. The listener maps task progress onto
 * a 0–10000 level on DiffUpdateProgressBar. A done, error or fatal result goes through
 * notifyResult, which either shows a fatal dialog or launches the updated APK as a dynamically
 * loaded activity. mExitOnDestroy stays true until a result arrives, so stopping or destroying the
 * activity before then ends the process, and Back key presses are swallowed throughout.
 */
package cn.seldanix.diff_update;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.base_utils.FileUtils;
import cn.seldanix.diff_update.Breakpad.CrashDumpUploader;
import cn.seldanix.diff_update.multiplets.BreakpadDup;
import cn.seldanix.diff_update.multiplets.DiffUpdateConstants;
import cn.seldanix.diff_update.multiplets.LauncherConstantsDup;
import cn.seldanix.diff_update.processor.DiffUpdateReturnCode;

import com.talvadex.dynamicload.internal.DLIntent;
import com.talvadex.dynamicload.seldanix_proxies.DiffUpdatePluginActivity;
import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.HostInterface;
import com.talvadex.dynamicload.sample.docommon.HostInterfaceManager;
import com.talvadex.utils.DLUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiffUpdateMainActivity extends DiffUpdatePluginActivity {
	
	private static final String TAG = "DiffUpdateMainActivity";
	
	//单实例
	private static DiffUpdateMainActivity mActivity = null;

	//控制进度条显示
	private DiffUpdateProgressBar mProgressBar = null;

	//控制退出App
	private boolean mExitOnDestroy = true;

	//timestamp array for debug
	private JSONArray mTimeStampArray = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("StartUpTimeStamp", "DiffUpdateMainActivity::onCreate() refactored timestamp(msec) " + SystemClock.elapsedRealtime());

		super.onCreate(savedInstanceState);

		// 启动崩溃过程上报模块
		boolean bret = BreakpadDup.enableCrashReporter(that);
		if(!bret) {
			Log.w(TAG, "Enable breakpad is failed.");
		}

		{
			// Crash logs are backed up only for the test or debug market codes. If the market-code
			// lookup throws NameNotFoundException, the flag stays false and the upload still runs.
			boolean backup_crashlog = false;
			try {
				int marketcode = LauncherConstantsDup.getMarketCode(that);
				if (marketcode == LauncherConstantsDup.MarketCodeForTest ||
					marketcode == LauncherConstantsDup.MarketCodeForDebug) {
					backup_crashlog = true;
				}	
			} catch (PackageManager.NameNotFoundException e1) {}
			
			//发送上一次Crash Log
			CrashDumpUploader.doUploadIfNeededAsync(that, backup_crashlog);
		}

		//create timestamp object
		mTimeStampArray = new JSONArray();

		// Every entry records elapsedRealtime, so this first entry is the reference point for
		// later ones such as the entry added in notifyResult.
		appendTimeStampToArray("DiffUpdateMainActivity::onCreate()", 0.0);

		// Set before the task starts so that getActivity() and the fatal path in notifyResult can
		// reach this instance. It holds the latest created instance and is null until the first
		// onCreate.
		mActivity = this;

		// The layout must be set before showStartScreen, because its findViewById lookups and the
		// DiffUpdateProgressBar constructor read views from it.
		setContentView(R.layout.activity_main);

		//启动Progress画面
		showStartScreen();

		//Set Interface
		DiffUpdateInterfaceManager.setInterface(new DiffUpdateInterfaceImp());

		//启动DiffUpdateTask
		DiffUpdateAsyncTask.getInstance().execute(that, mDiffUpdateTaskListener, null);
		
		// print the real version
		try {
			Log.d(TAG, "DiffUpdate real vername = " + getPackageInfo(that).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// ignored.
		}

		float scale = getResources().getDisplayMetrics().density;
		Log.w(TAG, "************* scale = " + scale);
	}

	@Override
	public void onStart() {
		super.onStart();

		HostInterface host_interface = HostInterfaceManager.getHostInterface();
		if(host_interface != null) {
			// Errors thrown by the host interface are swallowed, so a failing splash call does not
			// stop startup.
			try {
				host_interface.openSplashScreen();
		
				//SplashScreenのStatus文言を変更する。
				String[] prompt_list = getResources().getStringArray(R.array.splashscreen_status_checking_version);
				// Replaces the host splash status text with the checking-version prompt list.
				host_interface.changeSplashScreenStatus(prompt_list, 10.0, new int[]{ 5000, 10000 });
			}
			catch(Error e) {}
		}

		Log.d(TAG, "onStart() from " + mFrom + " mExitOnDestroy:" + mExitOnDestroy);
	}

	@Override
	public void onStop() {
		super.onStop();	

		HostInterface host_interface = HostInterfaceManager.getHostInterface();
		if(host_interface != null) {
			boolean is_top = DiffUpdateConstants.isTopActivity(that);

			Log.i("SplashScreen", "DiffUpdateMainActivity::onStop() isTopActivity:" + is_top);

			// The host splash is closed only when this activity is still reported as the top one.
			if(is_top) {
				host_interface.closeSplashScreen();
			}
		}

		Log.d(TAG, "onStop() from " + mFrom + " mExitOnDestroy:" + mExitOnDestroy);

		// Until a result arrives mExitOnDestroy is still true, so any stop of this screen ends the
		// whole process.
		exitAppIfNeeded();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() from " + mFrom + " mExitOnDestroy:" + mExitOnDestroy);

		// Runs before mProxyActivity is cleared and before super.onDestroy, so the process can end
		// here before the rest of destruction runs.
		exitAppIfNeeded();

		mProxyActivity = null;

		super.onDestroy();
	}

	@Override
	 public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		Log.e(TAG, "dispatchKeyEvent() " + keyEvent.getAction() + " - " + keyEvent.getKeyCode() + " - " + keyEvent.getRepeatCount());

		boolean ret = false;
		// Back is consumed here and never reaches super, so the user cannot leave the update
		// screen with it. All other keys go through the normal dispatch.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, "dispatchKeyEvent()  KeyEvent.KEYCODE_BACK: true");
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(keyEvent);
		}

		return ret;
	}

	////////////////////////////////////////////////////////////////////////////
	//Public functions
	public static DiffUpdateMainActivity getActivity() { return mActivity; }

	/**
	 * Returns the timestamp entries as JSON text. It is only valid after onCreate, since
	 * mTimeStampArray is null before then.
	 */
	public String getDiffUpdateTimeStamp() {
		return mTimeStampArray.toString();
	}

	////////////////////////////////////////////////////////////////////////////
	//Private functions

	private void appendTimeStampToArray(String prompt, double estimated_time) {
		JSONObject keypoint = new JSONObject();

		try {
			// Each entry holds the URL-encoded prompt, the elapsedRealtime in milliseconds and the
			// estimated time. If building it throws, the stack trace is printed and the entry is
			// dropped.
			keypoint.put("prompt", URLEncoder.encode(prompt, "UTF-8"));
			keypoint.put("timestamp", SystemClock.elapsedRealtime());
			keypoint.put("estimated_time", estimated_time);

			mTimeStampArray.put(keypoint);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void exitAppIfNeeded() {
		// Cancels the update task and ends the process while no result has been received.
		// notifyResult clears this flag so that launching the updated APK is not cut short.
		if (mExitOnDestroy) {
			Log.d(TAG, "...... Exit App ......");
			
			DiffUpdateAsyncTask.getInstance().cancel(true);
			
			System.exit(0);
			
			//杀死自身进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	private void showStartScreen() {
		FrameLayout layout_root = findViewById(R.id.diffupdate_rootview);

		// A second guard for Back on the root layout, consuming the key the same way
		// dispatchKeyEvent does.
		View.OnKeyListener back_key_listener = new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				Log.e(TAG, "RootLayout.setOnKeyListener::onKey() " + event.getAction() + " - " + event.getKeyCode() + " - " + event.getRepeatCount());
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					ret = true;
				}

				return ret;
			}
			};

		layout_root.setOnKeyListener(back_key_listener);

		SharedPreferences prefs = LauncherConstantsDup.getMarketResPrefs(that);
		ImageView image_container = findViewById(R.id.startup_screen_image_container);
		if(prefs != null
				&& prefs.getInt("game_start", 0) == 1) {
			Log.d(TAG, "exit_game_start_seldanix: game_start=" + prefs.getInt("game_start", 0));
		}

		if(prefs != null && prefs.getString(LauncherConstantsDup.MARKET_RES_STARTUP_IMAGE_KEY_NAME, "").isEmpty()) {
		}

		String image_path = LauncherConstantsDup.getStartupImagePath(that);

		// The startup image is shown only when a path is set and the file exists; otherwise the
		// image view keeps its layout default.
		if(!image_path.isEmpty() && DiskIOUtils.isFileExist(image_path)) {
			Bitmap bitmap_src = BitmapFactory.decodeFile(image_path);
			image_container.setImageBitmap(bitmap_src);
		}

		mProgressBar = new DiffUpdateProgressBar(this);

		// The bar starts at level 0 and hidden. Later setPrompt and setLevel calls still update
		// its views.
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Callbacks from DiffUpdateAsyncTask. onDone, onError and onFatal all end in notifyResult,
	 * with codes 0, -1 and -2 respectively.
	 */
	private DiffUpdateAsyncTask.Listener mDiffUpdateTaskListener = new DiffUpdateAsyncTask.Listener() {
		public void onUpdateBegin(Object priv, boolean is_silentupdate) {
			//Silent Updateの場合は何もしない
			if(is_silentupdate == false) {
				HostInterface host_interface = HostInterfaceManager.getHostInterface();
				if(host_interface != null) {
					try {
						//Start Updateの場合
						host_interface.clearSplashScreenFlag();
						host_interface.openSplashScreen();
					}
					catch(Error e) {}
				}
			}
		}
		
		public void onProgressChanged(Object priv, final long status, final long count, final long size) {
			int level = 0;
			final int scale = 1000;
			int info_id = R.string.returncode_err_unknown;
			String quantify = "";

			// Maps each stage to a slice of the 0–10000 level: preparing 0, version check 500,
			// parsing 1000, downloading 1000–8000 and patching 8000–10000, each moving in
			// proportion to count/size.
			switch((int)status) {
				case DiffUpdateAsyncTask.PROGRESS_STAT_Preparing:
					level = 0;
					info_id = R.string.progress_status_preparing;
					break;
				case DiffUpdateAsyncTask.PROGRESS_STAT_CheckingVersion:
					level = (scale / 2);
					info_id = R.string.progress_status_checking_version;
					break;
				case DiffUpdateAsyncTask.PROGRESS_STAT_ParsingDetailsInfos:
					level = (scale);
					info_id = R.string.progress_status_parsing_detailsinfo;
					quantify = count + "/" + size;
					break;
				case DiffUpdateAsyncTask.PROGRESS_STAT_DownloadingPatches:
					// The long cast keeps scale*7*count from overflowing int for large byte
					// counts. For example, 3 MB of 6 MB gives 1000 + 7000*3/6 = 4500, which is
					// shown as 45.00%.
					level = (int)(scale + (scale * (long)7 * count / size));
					info_id = R.string.progress_status_downloading_patches;
					quantify = FileUtils.readableFileSize(count) + "/" + FileUtils.readableFileSize(size);
					break;
				case DiffUpdateAsyncTask.PROGRESS_STAT_Patching:
					// Patching fills the last fifth of the bar. For example, 5 of 10 gives 8000 +
					// 2000*5/10 = 9000.
					level = (int)((scale * 8) + (scale * (long)2 * count / size));
					info_id = R.string.progress_status_patching;
					quantify = count + "/" + size;
					break;
				// An unknown status keeps level 0 and the unknown-error prompt, and both are still
				// applied to the bar.
				default:
					Log.e(TAG, "Unexpected value");

				break;
			}

			if (mProgressBar != null) {
				mProgressBar.setPrompt(getString(info_id), quantify);
				mProgressBar.setLevel(level);
			}
		}
		
		public void onUpdateSuccessed(Object priv, boolean is_silentupdate) {
			// Only a silent update clears the host splash flag on success. A visible update
			// already cleared it in onUpdateBegin.
			if(is_silentupdate) {
				HostInterface host_interface = HostInterfaceManager.getHostInterface();
				if(host_interface != null) {
					try {
						//Silent Updateの場合
						host_interface.clearSplashScreenFlag();
					}
					catch(Error e) {}
				}
			}
		}
		
		public void onDone(Object priv, final DiffUpdateReturnCode.RetCode retcode) {
			notifyResult(0, retcode);
		}

		public void onFatal(Object priv) {
			notifyResult(-2 /* Special Code */, DiffUpdateReturnCode.RetCode.RETCODE_FATAL);
		}
		
		public void onError(Object priv, final DiffUpdateReturnCode.RetCode errcode) {
			notifyResult(-1, errcode);
		}
		
		private void notifyResult(final int retcode, final DiffUpdateReturnCode.RetCode retval) {

			appendTimeStampToArray("DiffUpdateMainActivity::notifyResult()", 0.0);

			Log.i(TAG, "notifyResult retcode:" + retcode + " retval" + retval);

			// The result code is turned into text, and the bar is filled to LEVEL_MAX whatever the
			// outcome.
			String info = DiffUpdateReturnCode.convertRetCode(that, retval);
			
			mProgressBar.setPrompt(info, "");
			mProgressBar.setLevel(DiffUpdateProgressBar.LEVEL_MAX);

			// Clearing the flag before the launch keeps onStop and onDestroy from ending the
			// process when the next activity covers this one.
			mExitOnDestroy = false;
			
			//LowerLauncherのSplashScreenのStatusを変更できる場合は、プログレス値を変更する。
			HostInterface host_interface = HostInterfaceManager.getHostInterface();
			
			try {
				String[] prompt_list = getResources().getStringArray(R.array.splashscreen_status_loading_logicmodule);
				if(host_interface != null) {
					host_interface.changeSplashScreenStatus(prompt_list, 10.0, new int[]{ 5000, 10000 });
				}
			}
			catch(Error e) {}

			//for DEBUG: update_done timestamp
			Log.i("StartUpTimeStamp", "DiffUpdateMainActivity->updateDoneNotify() timestamp(msec) " + SystemClock.elapsedRealtime());
			
			String apk_path = DiffUpdateAsyncTask.getInstance().getApkPathToStart();
			String solib_path = DiffUpdateAsyncTask.getInstance().getContentLibPath();
			Log.i(TAG, "===== ApkPath:" + apk_path);
			Log.i(TAG, "===== NativeLibPath:" + solib_path);

			// The do/while(false) block lets the fatal path break out and skip the launch step.
			do {
				// On a fatal result the host splash is closed and a fatal dialog is shown on the
				// actual activity. If that throws an Error, the host is notified instead and the
				// launch is skipped.
				if(retcode == -2 /* Fatal */) {
					if(host_interface != null) {
						try{
							host_interface.closeSplashScreen();
						}
						catch(Error e) {}
					}

					try {
						LauncherConstantsDup.showFatalDialog(mActivity.getActualActivity(),
								mActivity.getActualActivity().getString(R.string.fatal_dialog_message),
								mActivity.getActualActivity().getString(R.string.fatal_dialog_exit));
						
						Log.i(TAG, "notifyResult() fatal.");

						return;
					}
					catch(Error e) {
						e.printStackTrace();

						if(host_interface != null) {
							host_interface.updateDoneNotify(that, retcode, apk_path);
						}
						break;
					}
				}

				try {
					PackageInfo pkg_info = DLUtils.getPackageInfo(that, apk_path);
					// A null package info is turned into an Error, so it takes the same
					// host-notification path as other launch failures.
					if(pkg_info == null) {
						throw new Error("Get package info failed. dexPath = " + apk_path);
					}
					
					// The intent targets the updated APK's package and carries its dex path and
					// native library path for the dynamic loader.
					DLIntent launch_intent = new DLIntent(pkg_info.packageName);
					launch_intent.putExtra("extra.dex.path", apk_path);
					try {
						launch_intent.putExtra("extra.content.solib.path", solib_path);
					}
					catch(Error e) {
						launch_intent.putExtra("extra.content.solib.path", solib_path);
					}
	
					launch_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	
					LauncherConstantsDup.startDyloadActivity(that, launch_intent);
	
					// Zero animations on both sides, together with FLAG_ACTIVITY_NO_ANIMATION,
					// switch to the loaded activity without a transition.
					that.overridePendingTransition(0 /* NO-ANIM */, 0 /* NO-ANIM */);
				}
				catch(Error e) {
					e.printStackTrace();
					
					if(host_interface != null) {
						host_interface.updateDoneNotify(that, retcode, apk_path);
					}
				}
			} while(false);
			
			Log.i("StartUpTimeStamp", "DiffUpdateMainActivity->updateDoneNotify()end timestamp(msec) " + SystemClock.elapsedRealtime());

			Log.i(TAG, "notifyResult() finish.");
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  

		Log.d(TAG, "onActivityResult resultCode=" + resultCode);	
		
		// A result code of 1 finishes this screen; other codes are only logged.
		if (resultCode == 1){
			that.finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}   
}
