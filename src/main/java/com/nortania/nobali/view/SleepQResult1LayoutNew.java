/*
 * Fills a sleep-result card from a score, a report type and an AHI string, and keeps the risk
 * level and score for callers to read back. setItem1Desc maps the score to one of three risk
 * labels. It then writes the AHI as a two-size, two-colour span and shows one of two disabled seek
 * bars. setResultBg stores a colour style that setAHIView reads, so calling it before setItem1Desc
 * decides whether the AHI value is drawn blue or red. Every view is found by id, so the layout's
 * children must already be inflated when these methods run.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.ButtonTypeListener;
import com.nortania.nobali.utils.NumFormatUtils;
import com.nortania.nobali.utils.SystemUtils;

public class SleepQResult1LayoutNew extends LinearLayout {

	private ButtonTypeListener listener;

	// 1-低风险 2-中风险 3-高风险
	private int riskLevel = 3;

	/**
	 * 0 selects the blue palette and any other value selects red; setAHIView reads it, so it only
	 * affects AHI text written after setResultBg has been called.
	 */
	private int bgStyle = 0;

	private double mScore = 0;

	public SleepQResult1LayoutNew(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SleepQResult1LayoutNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SleepQResult1LayoutNew(Context context) {
		super(context);
	}

	/**
	 * reportType must not be null, because equals is called on it. Only "1" shows a result; any
	 * other value shows the prompt to record sleep.
	 */
	public void setItem1Desc(String score, String reportType, String ahi) {
		// 显示睡眠评分，并且评分转化为文案
		if(reportType.equals("1")) {
			findViewById(R.id.sleep_result_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.sleep_result).setVisibility(View.VISIBLE);

			((TextView)findViewById(R.id.item1_desc)).setText(getResources().getString(R.string.sleep_result));
			// The parsed score is stored before banding, so getScore returns it even when no band
			// below matches.
			double score_temp = NumFormatUtils.getFormatDoubleNumber(score);
			mScore = score_temp;
			// Bands are 75 to 100 (low, 1), 35 up to 75 (medium, 2) and below 35 (high, 3); e.g.
			// 80 gives 1, 50 gives 2, 20 gives 3. A score above 100 matches no branch, so the
			// label text and riskLevel keep their previous values, which is 3 if none was set.
			if (score_temp <= 100 && score_temp >= 75) {
				((TextView)findViewById(R.id.sleep_result)).setText(getResources().getString(R.string.low_risk));
				riskLevel = 1;
			}
			else if(score_temp < 75 && score_temp >= 35) {
				((TextView)findViewById(R.id.sleep_result)).setText(getResources().getString(R.string.center_risk));
				riskLevel = 2;
			}
			else if (score_temp < 35){
				((TextView)findViewById(R.id.sleep_result)).setText(getResources().getString(R.string.hight_risk));
				riskLevel = 3;
			}

			// The AHI string is shown as given, without parsing, so text that the seek bars below
			// reject still appears here.
			setAHIView(ahi);

			// Runs after the text so a non-numeric AHI still shows in the label while both bars
			// are hidden.
			setProgressByAHI(ahi);
		}else {
			// INVISIBLE rather than GONE keeps the icon and label space, so the card layout does
			// not shift between the two report types.
			findViewById(R.id.sleep_result_icon).setVisibility(View.INVISIBLE);
			findViewById(R.id.sleep_result).setVisibility(View.INVISIBLE);

			((TextView) findViewById(R.id.item1_desc)).setText(
					getResources().getString(R.string.click_recording_sleep)
							+ getResources().getString(R.string.lack_breath_no_result));
		}
	}

	private void setAHIView(String ahi) {
		// Each span boundary falls at the end of the label: index 5 ends "您的AHI" and index 8 ends
		// "Your AHI", so the label is grey at 18dp and the trailing space plus the value are 32dp
		// in the bgStyle colour.
		if(SystemUtils.isZh()) {
			String str = "您的AHI " + ahi;
			SpannableString ahiText = new SpannableString(str);
			ahiText.setSpan(new AbsoluteSizeSpan(18, true), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ahiText.setSpan(new AbsoluteSizeSpan(32, true), 5, ahiText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ahiText.setSpan(new ForegroundColorSpan(Color.parseColor("#A0A0A0")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ahiText.setSpan(new ForegroundColorSpan(bgStyle == 0?getResources().getColor(R.color.text_blue_color):getResources().getColor(R.color.text_red_color)), 5, ahiText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			((TextView)findViewById(R.id.ahi)).setText(ahiText);
		}else {
			String str = "Your AHI " + ahi;
			SpannableString ahiText = new SpannableString(str);
			ahiText.setSpan(new AbsoluteSizeSpan(18, true), 0, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ahiText.setSpan(new AbsoluteSizeSpan(32, true), 8, ahiText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ahiText.setSpan(new ForegroundColorSpan(Color.parseColor("#A0A0A0")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ahiText.setSpan(new ForegroundColorSpan(bgStyle == 0?getResources().getColor(R.color.text_blue_color):getResources().getColor(R.color.text_red_color)), 8, ahiText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			((TextView)findViewById(R.id.ahi)).setText(ahiText);
		}
	}

	// 设置seekbar 颜色
	private void setProgressByAHI(String ahi_str) {
		// Null or empty AHI hides both bars and returns early, so the colour-bar image at the end
		// is not updated in that case.
		if(TextUtils.isEmpty(ahi_str)) {
			findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.INVISIBLE);
			findViewById(R.id.seekBar_above_30_parent).setVisibility(View.INVISIBLE);
			return;
		}
		try {
			// A non-numeric value throws NumberFormatException; the catch hides both bars but
			// still falls through to the image update.
			double ahi = Double.parseDouble(ahi_str);

			// Only one bar is visible at a time. For example, 12.7 shows the below-30 bar at
			// progress 12 because the cast truncates, and 45 shows the other bar at 45. Both bars
			// are disabled so the user cannot drag them.
			if(ahi < 30) {
				findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.VISIBLE);
				findViewById(R.id.seekBar_above_30_parent).setVisibility(View.INVISIBLE);
				((SeekBar)findViewById(R.id.seekBar_blew_30)).setProgress((int)ahi);
				((SeekBar)findViewById(R.id.seekBar_blew_30)).setEnabled(false);
			}else {
				findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.INVISIBLE);
				findViewById(R.id.seekBar_above_30_parent).setVisibility(View.VISIBLE);
				((SeekBar)findViewById(R.id.seekBar_above_30)).setProgress((int)(ahi));
				((SeekBar)findViewById(R.id.seekBar_above_30)).setEnabled(false);
			}
		}catch(NumberFormatException e) {
			findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.INVISIBLE);
			findViewById(R.id.seekBar_above_30_parent).setVisibility(View.INVISIBLE);
		}

		// The colour-bar image is picked by system language, matching the language split used in
		// setAHIView.
		if(SystemUtils.isZh()) {
			((ImageView)findViewById(R.id.share_view_img)).setImageResource(R.drawable.new_share_view_color_bar);
		}else {
			((ImageView)findViewById(R.id.share_view_img)).setImageResource(R.drawable.new_share_view_color_bar_en);
		}
	}

	/**
	 * Recolours the icon and three labels at once; the stored bg only reaches the AHI value the
	 * next time setAHIView runs.
	 */
	public void setResultBg(int bg) {
		bgStyle = bg;
		if(bg == 0) { // blue
			((ImageView)findViewById(R.id.sleep_result_icon)).setImageResource(R.drawable.sleep_q_result_ok);
			((TextView)findViewById(R.id.sleep_result)).setTextColor(getResources().getColor(R.color.text_blue_color));
			((TextView)findViewById(R.id.ahi_tips)).setTextColor(getResources().getColor(R.color.text_blue_color));
			((TextView)findViewById(R.id.osi_tips)).setTextColor(getResources().getColor(R.color.text_blue_color));
		}else { // red
			((ImageView)findViewById(R.id.sleep_result_icon)).setImageResource(R.drawable.sleep_q_result_error);
			((TextView)findViewById(R.id.sleep_result)).setTextColor(getResources().getColor(R.color.text_red_color));
			((TextView)findViewById(R.id.ahi_tips)).setTextColor(getResources().getColor(R.color.text_red_color));
			((TextView)findViewById(R.id.osi_tips)).setTextColor(getResources().getColor(R.color.text_red_color));
		}
	}

	public void setListener(ButtonTypeListener listener) {
		this.listener = listener;
	}

	/**
	 * Band from the last scored result, or 3 if no score has set it.
	 */
	public int getRiskLevel() {
		return riskLevel;
	}

	/**
	 * Stays 0 until a result with reportType "1" has been shown.
	 */
	public double getScore() {
		return mScore;
	}

}
