/*
 * Sleep-result card that shows only what its inflated layout contains; setListener stores a
 * listener and setDataInfo takes a risk level, but neither call changes any view.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nortania.nobali.control.ButtonTypeListener;

public class SleepQResult5Layout extends LinearLayout {

	private ButtonTypeListener listener;

	public SleepQResult5Layout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SleepQResult5Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SleepQResult5Layout(Context context) {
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

	public void setDataInfo(int level) {
	}

}
