/*
 * Fills a breath-report summary from a BreathReportData. The pause message is built from
 * three_minutes_data, and the record time, pause count and snore-per-hour fields are shown next to
 * it. Each empty field falls back to "0". The bottom button calls the listener's restart, checked
 * at tap time, so setListener may come before or after setDataInfo.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.ButtonTypeListener;
import com.nortania.nobali.response.BreathReportData;
import com.nortania.nobali.utils.DateUtil;

import java.math.BigDecimal;

public class SleepQResult3Layout extends LinearLayout {

	private ButtonTypeListener listener;

	public SleepQResult3Layout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SleepQResult3Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SleepQResult3Layout(Context context) {
		super(context);
	}

	public void setListener(ButtonTypeListener listener) {
		this.listener = listener;
	}

	public void setDataInfo(String operation, BreathReportData data) {
		// Float.parseFloat throws on a null or empty three_minutes_data, so the whole method fails
		// before any view is set.
		String snore_count = data.three_minutes_data;
		String total_time = data.time;
		// data.time is in seconds, rounded to hours with one decimal: 5400 becomes 1.5. An empty
		// data.time counts as 0; three_minutes_data must parse as a number here.
		float total_time_hour = new BigDecimal(Float.parseFloat(TextUtils.isEmpty(total_time) ? "0" : total_time) / 3600).setScale(1,
				BigDecimal.ROUND_HALF_UP).floatValue();
		// Uses the raw count when the hours round to 0.0 (time below 180 seconds); otherwise count
		// divided by hours to two decimals, e.g. 9 over 1.5 h gives 6.0.
		float snore_per_hour = 0.0f;
		if (total_time_hour == 0) {
			snore_per_hour = Float.parseFloat(snore_count);
		} else {
			snore_per_hour = new BigDecimal(Float.parseFloat(snore_count)
					/ total_time_hour).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		}
		((TextView) findViewById(R.id.breath_info)).setText(
				String.format(getResources().getString(R.string.recording_time_pause), snore_count));
		// A new listener object replaces the old one on each call, so repeated setDataInfo calls
		// do not stack click handlers.
		findViewById(R.id.bottom_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.restart();
				}
			}
		});
		// Integer.parseInt here, unlike Float.parseFloat above, rejects a decimal time such as
		// "5400.5" and throws.
		String total_record_time = DateUtil.secToTime(TextUtils.isEmpty(data.time)?0:Integer.parseInt(data.time)).get("timeStr");
		// The displayed per-hour value comes from data.snore_per_hour as sent, defaulting to "0"
		// when empty.
		String total_pause_count = TextUtils.isEmpty(data.pause)?"0":data.pause;
		String snore_per_hour_text = TextUtils.isEmpty(data.snore_per_hour)?"0":data.snore_per_hour;
		((TextView)findViewById(R.id.total_record_time)).setText(total_record_time);
		((TextView)findViewById(R.id.total_pause_count)).setText(total_pause_count);
		((TextView)findViewById(R.id.snore_per_hour)).setText(snore_per_hour_text);
	}

}
