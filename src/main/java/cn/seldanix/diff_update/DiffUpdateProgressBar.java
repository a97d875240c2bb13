/*
 * Wraps the prompt text, clipped progress image and percent text of the update screen, looked up
 * from DiffUpdateMainActivity's layout. It shows a level from 0 to 10000 both as the clip and as a
 * percentage.
 */
package cn.seldanix.diff_update;

import android.graphics.drawable.ClipDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class DiffUpdateProgressBar {
	
	//Final static fiels
	public static final int LEVEL_MAX = 10000;

	//Member fields
	private TextView mTextPrompt = null;
	private FrameLayout mLayoutProgress = null;
	private ClipDrawable mClipProgress = null;
	private TextView mTextPercent = null;

	//Constructer
	public DiffUpdateProgressBar(DiffUpdateMainActivity main_activity) {
		//UIオブジェクトを保持
		mTextPrompt = main_activity.findViewById(R.id.diffupdate_progress_prompt);
		// The views are looked up at construction, so the activity's content view must already be
		// set.
		mLayoutProgress = main_activity.findViewById(R.id.diffupdate_progress_bar);
		ImageView img_progress = mLayoutProgress.findViewById(R.id.progress_bar_clip);
		mClipProgress = (ClipDrawable)img_progress.getDrawable();
		mTextPercent = main_activity.findViewById(R.id.progress_bar_precent);

		//初期化
		mClipProgress.setLevel(0);
	}
	
	//Public methods
	public void setVisibility(int visibility) {
		mTextPrompt.setVisibility(visibility);
		mLayoutProgress.setVisibility(visibility);
		mTextPercent.setVisibility(visibility);
	}
	
	/**
	 * The quantify text is ignored; only the prompt is shown.
	 */
	public void setPrompt(String prompt, String quantify) {
		if(mTextPrompt != null) {
			mTextPrompt.setText(prompt);
		}
	}
	
	//level min:0 ～ max:10000
	public void setLevel(int level) {
		if(mClipProgress != null) {
			mClipProgress.setLevel(level);

			// The percent is level/100 with two decimals in the default locale, so 4500 shows as
			// 45.00%. The full level is shown as 100% instead.
			String percent = String.format(Locale.getDefault(), "%.02f%%", ((float)level / 100));
			if(level == LEVEL_MAX) {
				percent = "100%";
			}

			mTextPercent.setText(percent);
		}
	}
}
