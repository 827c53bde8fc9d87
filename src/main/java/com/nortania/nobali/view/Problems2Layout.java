/*
 * Asks for a year on a wheel running from 1900 to 2030 and reports it through the WatchedImp
 * singleton. onFinishInflate fills the wheel and wires the back and confirm buttons, while
 * setProblem only sets the question text. Confirm sends PROBLEM_SURVEY_FORWARD with the chosen
 * year as a string, and back sends PROBLEM_SURVEY_BACK.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.view.pickerview.adapter.NumericWheelAdapter;
import com.nortania.nobali.view.pickerview.lib.WheelView;
import com.nortania.nobali.view.pickerview.listener.OnItemSelectedListener;

public class Problems2Layout extends LinearLayout implements View.OnClickListener {
	private TextView mProblemName;
	private LinearLayout mPointList;

	private WheelView yearWheel;


	public Problems2Layout(Context context) {
		super(context);
	}

	public Problems2Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Problems2Layout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProblemName = findViewById(R.id.problem_name);
		mPointList = findViewById(R.id.point_content);
		yearWheel = findViewById(R.id.options1);
		setYearData();
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
	}

	public void setProblem(String problemName, int pos, int pointCount) {
		mProblemName.setText(problemName);
	}

	private void layoutPoint(int total, int current) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < total; i++) {
			View view = inflater.inflate(R.layout.problem_point_item, null);
			view.findViewById(R.id.problem_point).setSelected(i == current);
			mPointList.addView(view);
		}
	}

	/**
	 * 设置年份选择（1900 - 2030）
	 */
	private void setYearData() {
		yearWheel.setAdapter(new NumericWheelAdapter(1900, 2030));
		yearWheel.setCyclic(false);
		yearWheel.setTextSize(16);
		// Index 80 preselects 1980, since onClick maps index i to the year 1900 + i.
		yearWheel.setCurrentItem(80);

		// The selection callback does nothing; the year is read from the wheel only when confirm
		// is clicked.
		yearWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sure:
				// The confirm button turns blue with white text once pressed, and it stays that
				// way.
				findViewById(R.id.sure).setBackgroundResource(R.drawable.blue_round_btn);
				((TextView) findViewById(R.id.sure)).setTextColor(getResources().getColor(R.color.white));
				// The year is rebuilt from the wheel index, for example index 95 gives "1995".
				// This relies on the adapter starting at 1900, as set in setYearData.
				WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_FORWARD, (1900 + yearWheel.getCurrentItem()) + "");
				break;
			case R.id.back:
				WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_BACK, "");
				break;
		}
	}
}
