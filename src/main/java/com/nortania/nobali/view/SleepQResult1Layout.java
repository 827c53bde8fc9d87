/*
 * Fills a sleep questionnaire result card whose bottom button either restarts or starts recording,
 * depending on whether a result exists. setItem1Desc chooses one of two layouts. With a result, it
 * shows the formatted score, a risk label and a disabled seek bar, and records a risk level;
 * without one, it hides the result views and shows a recording prompt. Button taps go to the
 * ButtonTypeListener from setListener, which is read at click time, so it can be set before or
 * after setItem1Desc. setResultBg separately colors the result views blue or red.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.ButtonTypeListener;
import com.nortania.nobali.utils.NumFormatUtils;

public class SleepQResult1Layout extends LinearLayout {
    /**
     * Read when the bottom button is clicked; while it is null, taps do nothing.
     */
    private ButtonTypeListener listener;

    /**
     * 1 is low, 2 is center and 3 is high; the value stays 3 until a scored call sets it.
     */
    private int riskLevel = 3;

    public SleepQResult1Layout(Context context) {
        super(context);
    }

    public SleepQResult1Layout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SleepQResult1Layout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * reportType must be non-null. "1" means a result exists, and any other value shows the prompt
     * to record sleep instead. ahi is never read.
     */
    public void setItem1Desc(String scoreText, String reportType, String ahi) {
        if (reportType.equals("1")) {
            findViewById(R.id.result_score_parent_layout).setVisibility(GONE);
            if (!TextUtils.isEmpty(scoreText)) {
                ((TextView) findViewById(R.id.result_score)).setText(NumFormatUtils.getFormatNumber(scoreText));
            }
            ((TextView) findViewById(R.id.item1_desc)).setText(getResources().getString(R.string.sleep_result));
            findViewById(R.id.sleep_result).setVisibility(VISIBLE);
            findViewById(R.id.progressBar_parent).setVisibility(VISIBLE);
            // The score is parsed again as a number for banding. For example, 82.6 falls in 75 to
            // 100 and gives the low-risk label with riskLevel 1, 40 gives 2, and 20 gives 3.
            // Scores above 100 match no branch, so the label text and riskLevel keep their earlier
            // values.
            double score = NumFormatUtils.getFormatDoubleNumber(scoreText);
            // 1 = low, 2 = center, 3 = high risk
            if (score <= 100 && score >= 75) {
                ((TextView) findViewById(R.id.sleep_result)).setText(getResources().getString(R.string.low_risk));
                riskLevel = 1;
            } else if (score < 75 && score >= 35) {
                ((TextView) findViewById(R.id.sleep_result)).setText(getResources().getString(R.string.center_risk));
                riskLevel = 2;
            } else if (score < 35) {
                ((TextView) findViewById(R.id.sleep_result)).setText(getResources().getString(R.string.hight_risk));
                riskLevel = 3;
            }
            ((TextView) findViewById(R.id.bottom_button)).setText(getResources().getString(R.string.start_again));
            // Each call installs a new click listener that replaces the previous one, so calling
            // again with a different reportType switches the button's action.
            findViewById(R.id.bottom_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.restart();
                    }
                }
            });
            findViewById(R.id.sleep_result_icon).setVisibility(VISIBLE);
            SeekBar seekBar = findViewById(R.id.seekBar);
            // Disabled so the user cannot drag it; it only displays the score.
            seekBar.setEnabled(false);
            // Progress is 100 minus the score truncated to an int: 82.6 becomes 82, which gives
            // progress 18, so lower scores put the thumb further along.
            seekBar.setProgress(100 - (int) score);
        } else {
            findViewById(R.id.progressBar_parent).setVisibility(GONE);
            ((TextView) findViewById(R.id.bottom_button)).setText(getResources().getString(R.string.recording_sleep));
            findViewById(R.id.result_score_parent_layout).setVisibility(GONE);
            findViewById(R.id.sleep_result).setVisibility(GONE);
            // INVISIBLE, unlike GONE, keeps the space of the icon and the line in the layout.
            findViewById(R.id.sleep_result_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.view_line).setVisibility(View.INVISIBLE);
            // Joins the two string resources with no separator between them.
            String str = getResources().getString(R.string.click_recording_sleep) + getResources().getString(R.string.lack_breath_no_result);
            ((TextView) findViewById(R.id.item1_desc)).setText(str);
            findViewById(R.id.bottom_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.recordSleep();
                    }
                }
            });
        }
    }

    /**
     * Type 0 gives the icon the ok image and colors the risk label, score tips, score text and
     * divider line blue; any other value uses the error image and red.
     */
    public void setResultBg(int type) {
        if (type == 0) {
            ((ImageView) findViewById(R.id.sleep_result_icon)).setImageResource(R.drawable.sleep_q_result_ok);
            ((TextView) findViewById(R.id.sleep_result)).setTextColor(getResources().getColor(R.color.text_blue_color));
            ((TextView) findViewById(R.id.result_score_tips)).setTextColor(getResources().getColor(R.color.text_blue_color));
            ((TextView) findViewById(R.id.result_score)).setTextColor(getResources().getColor(R.color.text_blue_color));
            findViewById(R.id.view_line).setBackgroundColor(getResources().getColor(R.color.text_blue_color));
        } else {
            ((ImageView) findViewById(R.id.sleep_result_icon)).setImageResource(R.drawable.sleep_q_result_error);
            ((TextView) findViewById(R.id.sleep_result)).setTextColor(getResources().getColor(R.color.text_red_color));
            ((TextView) findViewById(R.id.result_score_tips)).setTextColor(getResources().getColor(R.color.text_red_color));
            ((TextView) findViewById(R.id.result_score)).setTextColor(getResources().getColor(R.color.text_red_color));
            findViewById(R.id.view_line).setBackgroundColor(getResources().getColor(R.color.text_red_color));
        }
    }

    public void setListener(ButtonTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the level from the most recent scored call, because the no-result branch never
     * changes it.
     */
    public int getRiskLevel() {
        return riskLevel;
    }
}
