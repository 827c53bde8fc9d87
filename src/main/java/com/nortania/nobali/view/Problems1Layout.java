/*
 * Renders one survey question with a picture and two answer buttons, and reports the answer
 * through the WatchedImp singleton as a PROBLEM_SURVEY_FORWARD event carrying "0" or "1".
 * setProblem must be called after inflation. Its type argument, stored as genderType, decides
 * whether the buttons read as male and female and whether the answer is also saved as the user's
 * sex. The back button sends PROBLEM_SURVEY_BACK, and a separate link opens NeckCountActivity. The
 * pressed button turns blue and the other turns white, so the last choice stays visible.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.activity.NeckCountActivity;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.utils.LogUtils;

public class Problems1Layout extends LinearLayout implements View.OnClickListener {
	private TextView mProblemName;
	private ImageView mProbilemImg, mProbilemImg2;
	private LinearLayout mPointList;
	/**
	 * 0 until setProblem runs. Value 1 turns the buttons into a sex choice, and value 2 swaps in
	 * the second picture.
	 */
	private int genderType = 0;

	public Problems1Layout(Context context) {
		super(context);
	}

	public Problems1Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Problems1Layout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProblemName = findViewById(R.id.problem_name);
		mProbilemImg = findViewById(R.id.problem_pic);
		mProbilemImg2 = findViewById(R.id.problem_pic2);
		mPointList = findViewById(R.id.point_content);
		// The point list is hidden here, and nothing in this class shows it again.
		mPointList.setVisibility(GONE);


		findViewById(R.id.yes).setOnClickListener(this);
		findViewById(R.id.no).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.do_not_known_neck).setOnClickListener(this);
	}

	public void setProblem(String problemName, int pos, int pointCount, int type) {
		// The NeckCountActivity link is shown only when pointCount is 4. INVISIBLE keeps its space
		// in the layout for every other question.
		findViewById(R.id.do_not_known_neck).setVisibility(pointCount == 4 ? VISIBLE : INVISIBLE);
		mProblemName.setText(problemName);
		genderType = type;

		// For type 1, yes is labelled male and no female, matching the "0" and "1" sex values
		// stored in onClick.
		if (type == 1) {
			((TextView) findViewById(R.id.no)).setText(getResources().getString(R.string.female));
			((TextView) findViewById(R.id.yes)).setText(getResources().getString(R.string.male));
		}
		// Type 2 shows problem_pic2 and hides problem_pic. The switch below still sets
		// problem_pic's image, which then stays hidden.
		if (type == 2) {
			LogUtils.d("1111", "type: " + type + " position: " + pointCount);
			mProbilemImg2.setVisibility(View.VISIBLE);
			mProbilemImg.setVisibility(View.GONE);
		}
		// pointCount picks the picture. Values without a case, such as 5, 7 or 8, leave the
		// current image unchanged.
		switch (pointCount) {
			case 0:
				mProbilemImg.setImageResource(R.drawable.problem_0);
				break;
			case 1:
				mProbilemImg.setImageResource(R.drawable.problem_1);
				break;
			case 2:
				mProbilemImg.setImageResource(R.drawable.problem_2);
				break;
			case 3:
				mProbilemImg.setImageResource(R.drawable.problem_3);
				break;
			case 4:
				mProbilemImg.setImageResource(R.drawable.problem_4);
				break;
			case 6:
				mProbilemImg.setImageResource(R.drawable.problem_9);
				break;
			case 9:
				mProbilemImg.setImageResource(R.drawable.problem_10);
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
				// For the sex question, yes (male) is stored and forwarded as "0". For any other
				// question, yes is forwarded as "1".
				if (genderType == 1) {
					UserManger.setValue("sex", "0");
					WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_FORWARD, "0");
				} else {
					WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_FORWARD, "1");
				}
				findViewById(R.id.yes).setBackgroundResource(R.drawable.blue_round_btn);
				((TextView) findViewById(R.id.yes)).setTextColor(getResources().getColor(R.color.white));

				findViewById(R.id.no).setBackgroundResource(R.drawable.white_round_btn);
				((TextView) findViewById(R.id.no)).setTextColor(getResources().getColor(R.color.button_color));
				break;
			case R.id.no:
				// Mirror of yes: female is stored and forwarded as "1", while a plain no is
				// forwarded as "0".
				if (genderType == 1) {
					UserManger.setValue("sex", "1");
					WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_FORWARD, "1");
				} else {
					WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_FORWARD, "0");
				}
				findViewById(R.id.yes).setBackgroundResource(R.drawable.white_round_btn);
				((TextView) findViewById(R.id.yes)).setTextColor(getResources().getColor(R.color.button_color));

				findViewById(R.id.no).setBackgroundResource(R.drawable.blue_round_btn);
				((TextView) findViewById(R.id.no)).setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.back:
				WatchedImp.getInstance().notifyWatchers(IssueKey.PROBLEM_SURVEY_BACK, "");
				break;
			case R.id.do_not_known_neck:
				getContext().startActivity(new Intent(getContext(), NeckCountActivity.class));
				break;
		}
	}
}
