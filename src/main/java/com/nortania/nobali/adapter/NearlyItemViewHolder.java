/*
 * Binds one report to a child row. It shows the formatted score, a risk label chosen from score
 * bands, and the pauses per hour. It also sets a check box whose visibility and image follow the
 * isEdited and hasChecked flags that the adapter's selection methods set.
 */
package com.nortania.nobali.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.response.BreathReportData;
import com.nortania.nobali.utils.NumFormatUtils;

public class NearlyItemViewHolder extends RecyclerView.ViewHolder {
    public NearlyItemViewHolder(View itemView) {
        super(itemView);
        scoreView = itemView.findViewById(R.id.score);
        qualityView = itemView.findViewById(R.id.quality);
        pausePerHourView = itemView.findViewById(R.id.pause_per_hour);

        bottomView = itemView.findViewById(R.id.child_view_bottom);
        checkBox = itemView.findViewById(R.id.img_tag);
    }

    public void update(BreathReportData data, Context context) {
        scoreView.setText(NumFormatUtils.getFormatNumber(data.total_points));
        //quality
        double score = NumFormatUtils.getFormatDoubleNumber(data.total_points);
        // A score above 100 gets the low-risk label here; none of the branches below match such a
        // score, so this label stands.
        if (score > 100) {
            qualityView.setText(context.getString(R.string.low_risk));
        }
        // The bands are 75 to 100 low, 35 up to but not including 75 center, and below 35 high;
        // for example, 74.5 shows center risk.
        if (score <= 100 && score >= 75) {
            qualityView.setText(context.getString(R.string.low_risk));
        } else if (score < 75 && score >= 35) {
            qualityView.setText(context.getString(R.string.center_risk));
        } else if (score < 35) {
            qualityView.setText(context.getString(R.string.hight_risk));
        }

        //每小时暂停次数
        pausePerHourView.setText(String.format(context.getString(R.string.pause_per_hour), NumFormatUtils
                .getPerHourPause(data.pause, data.time)));

        if(data.isEdited){
            checkBox.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the check box's space, so the row layout does not
            // shift when edit mode toggles.
            checkBox.setVisibility(View.INVISIBLE);
        }

        if(data.hasChecked){
            checkBox.setImageResource(R.drawable.check_box_checked);
        }else{
            checkBox.setImageResource(R.drawable.check_box_unchecked);
        }

    }

    public void setBottomViewVisible(boolean visible) {
        if (visible) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            // GONE takes the bottom view out of the layout entirely, so the row closes up.
            bottomView.setVisibility(View.GONE);
        }
    }

    private TextView scoreView;//得分
    private TextView qualityView;//质量
    private TextView pausePerHourView;//每小时暂停次数
    private LinearLayout bottomView;
    private ImageView checkBox;
}
