/*
 * Holds one group header row: it shows the group's date and toggles a headline view through
 * setheadLineVisible.
 */
package com.nortania.nobali.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.response.HistoryBreathReportResponse;

public class NearlyGroupViewHolder extends RecyclerView.ViewHolder {

    public NearlyGroupViewHolder(View itemView) {
        super(itemView);
        mTitleView = itemView.findViewById(R.id.date);
        mheadLine = itemView.findViewById(R.id.headline);
    }

    public void update(HistoryBreathReportResponse.HistoryBreathReportData data) {
        // A null or empty date shows as blank text.
        mTitleView.setText(TextUtils.isEmpty(data.date)? "" : data.date);
    }

    public void setheadLineVisible(boolean visible){
        if (visible) {
            mheadLine.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the headline from the layout, so the header closes up instead of
            // leaving a gap.
            mheadLine.setVisibility(View.GONE);
        }
    }


    private TextView mTitleView;
    private View mheadLine;
}
