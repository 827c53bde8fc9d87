/*
 * Asks for one number, either a height in centimetres or a kilogram value, in an edit field with a
 * matching unit label and picture. It forwards the typed text through the WatchedImp singleton.
 * setProblem must be called after inflation to prefill a default value and pick the unit, and
 * changePersonImage can later swap the picture by a "0" or "1" code. Confirm sends
 * PROBLEM_SURVEY_FORWARD with the raw text, or shows a prompt if the field is empty. Back sends
 * PROBLEM_SURVEY_BACK.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;

public class Problems3Layout extends LinearLayout implements View.OnClickListener {
	private TextView mProblemName;
	private ImageView mProblemPic;
	private EditText mValueEdit;
	private LinearLayout mPointList;
	private TextView unitView;

	public Problems3Layout(Context context) {
		super(context);
	}

	public Problems3Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Problems3Layout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProblemName = findViewById(R.id.problem_name);
		mPointList = findViewById(R.id.point_content);
		mValueEdit = findViewById(R.id.values);
		unitView = findViewById(R.id.unit);
		mProblemPic = findViewById(R.id.problem_pic);
		findViewById(R.id.yes).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	public void setProblem(String problemName, int pos, int pointCount, String unit) {
		// unit must not be null. Exactly "Cm" selects the centimetre setup with 175 prefilled. Any
		// other value, including "cm", selects the kilogram setup with 65.
		if (unit.equals("Cm")) {
			mValueEdit.setText("175");
			mProblemPic.setImageResource(R.drawable.problem_6);
			unitView.setText(getResources().getString(R.string.Cm_unit));
		} else {
			mValueEdit.setText("65");
			mProblemPic.setImageResource(R.drawable.problem_7);
			unitView.setText(getResources().getString(R.string.KGs_unit));
		}
		mProblemName.setText(problemName);
	}

	/**
	 * Only "0" (problem_6) and "1" (problem_8) change the picture, and any other string leaves it
	 * as it is. A null gender throws, because a string switch calls hashCode on it.
	 */
	public void changePersonImage(String gender) {
		switch (gender) {
			case "0":
				mProblemPic.setImageResource(R.drawable.problem_6);
				break;
			case "1":
				mProblemPic.setImageResource(R.drawable.problem_8);
				break;
		}
	}

	private void layoutPoint(int total, int current) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < total; i++) {
			View view = inflater.inflate(R.layout.problem_point_item, null);
			view.findViewById(R.id.problem_point).setSelected(i == current);
			mPointList.addView(view);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.yes:
				// Only emptiness is checked. The text is forwarded exactly as typed, without being
				// parsed as a number.
				if (!TextUtils.isEmpty(mValueEdit.getText().toString())) {
					findViewById(R.id.yes).setBackgroundResource(R.drawable.blue_round_btn);
					((TextView) findViewById(R.id.yes)).setTextColor(getResources().getColor(R.color.white));
					WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_FORWARD, mValueEdit.getText().toString());
				} else {
					// The prompt slides in from the bottom and then stays visible, since nothing
					// in this class hides it again.
					findViewById(R.id.prompt).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom));
					findViewById(R.id.prompt).setVisibility(VISIBLE);
				}
				break;
			case R.id.back:
				WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_BACK, "");
				break;
		}
	}


}
