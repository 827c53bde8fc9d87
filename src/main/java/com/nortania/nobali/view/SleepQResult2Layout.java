/*
 * Shows a recommendation text picked by risk level and hides the download prompt. setDataInfo maps
 * level 1, 2 and 3 to the low, middle and high suggestion strings.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.ButtonTypeListener;

public class SleepQResult2Layout extends LinearLayout {

	private ButtonTypeListener listener;

	public SleepQResult2Layout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SleepQResult2Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SleepQResult2Layout(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initClickListener();
	}

	private void initClickListener() {

	}

	public void setListener(ButtonTypeListener listener) {
		this.listener = listener;
	}

	public void setDataInfo(int level, int count) {
		// Any level outside 1 to 3 leaves this empty string, so the recommendation text is cleared
		// rather than kept.
		String recommond_suggestion = "";
		switch (level) {
		case 1:
			recommond_suggestion = getResources().getString(R.string.recommond_suggestion_low);
			break;
		case 2:
			recommond_suggestion = getResources().getString(R.string.recommond_suggestion_middle);
			break;
		case 3:
			recommond_suggestion = getResources().getString(R.string.recommond_suggestion_high);
			break;
		}
		((TextView)findViewById(R.id.recommend_text)).setText(recommond_suggestion);
		// INVISIBLE keeps the prompt's space in the layout.
		findViewById(R.id.recommend_download_text).setVisibility(View.INVISIBLE);
	}

	private void updateFromQQ() {
		Uri uri;
		try {
			uri = Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.resmed.superapp");
			// Opens the address with ACTION_VIEW from this view's context; any exception, such as
			// no activity able to handle it, is caught and nothing is shown.
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			getContext().startActivity(intent);
		}catch(Exception e) {

		}
	}

}
