/*
 * Binds a list of ApplyInfo records to apply_history_item rows in a RecyclerView. onBindViewHolder
 * copies the time, status text, receiver name and address. It shows the reason row only when type
 * is 0, the PDF area only when a report path exists and the delete icon only for status "0".
 * Clicks on the row, the delete icon and the PDF area all go through ViewHolder.onClick to the one
 * ItemClickListener set with setClickListener, which receives the view, position and item.
 */
package com.nortania.nobali.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.response.ApplyDeviceBean;

import java.util.List;

public class ApplyHistoryAdapter extends RecyclerView.Adapter<ApplyHistoryAdapter.ViewHolder> {

    /**
     * Held by reference, not copied: the caller's list is what is shown, so changes to it need a
     * notify call to appear.
     */
    private List<ApplyDeviceBean.ApplyInfo> mDatas;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private int type = 0;//0-显示申请原因

    public ApplyHistoryAdapter(Context context, List<ApplyDeviceBean.ApplyInfo> data, int type) {
        this.mInflater = LayoutInflater.from(context);
        this.mDatas = data;
        // Any type other than 0 hides the reason row for every item.
        this.type = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.apply_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mDatas == null) {
            return;
        }
        ApplyDeviceBean.ApplyInfo info = mDatas.get(position);
        if (info == null) {
            return;
        }
        // Empty or null strings become "", so a recycled row never keeps text from its previous
        // item.
        holder.mTime.setText(TextUtils.isEmpty(info.getCreateTimeTxt()) ? "" : info.getCreateTimeTxt());
        holder.mStatus.setText(TextUtils.isEmpty(info.getApplyStatusTxt()) ? "" : info.getApplyStatusTxt());
        holder.nameTitle.setText(TextUtils.isEmpty(info.getReceiverName()) ? "" : info.getReceiverName());
        holder.addressTitle.setText(TextUtils.isEmpty(info.getAddress()) ? "" : info.getAddress());
        // Each visibility below is set in both branches because holders are recycled; a missing
        // branch would carry over the previous row's state.
        if (type == 0) {
            holder.applyLayout.setVisibility(View.VISIBLE);
            holder.applyTitle.setText(TextUtils.isEmpty(info.getApplyReason()) ? "" : info.getApplyReason());
        } else {
            holder.applyLayout.setVisibility(View.GONE);
        }
        // The PDF area appears only when getReportPathApi is non-empty.
        if (TextUtils.isEmpty(info.getReportPathApi())) {
            holder.viewPDF.setVisibility(View.GONE);
        } else {
            holder.viewPDF.setVisibility(View.VISIBLE);
        }

        // Only status "0" shows the delete icon; for example "1" or null hides it.
        if ("0".equals(info.getApplyStatus())) {
            holder.mDelete.setVisibility(View.VISIBLE);
        } else {
            holder.mDelete.setVisibility(View.GONE);
        }
        // With 3 items the row at position 2 is last, so its divider is INVISIBLE and keeps its
        // space, while positions 0 and 1 show it.
        if (position == mDatas.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout main;
        TextView mTime;
        TextView mStatus;
        TextView nameTitle;
        RelativeLayout applyLayout;
        TextView applyTitle;
        TextView addressTitle;
        ImageView mDelete;
        RelativeLayout viewPDF;
        LinearLayout divider;

        ViewHolder(View itemView) {
            super(itemView);
            main = itemView.findViewById(R.id.main_layout);
            mTime = itemView.findViewById(R.id.time);
            mStatus = itemView.findViewById(R.id.status);
            nameTitle = itemView.findViewById(R.id.name_title);
            applyLayout = itemView.findViewById(R.id.apply_parent);
            applyTitle = itemView.findViewById(R.id.apply_title);
            addressTitle = itemView.findViewById(R.id.address_title);
            mDelete = itemView.findViewById(R.id.delete);
            viewPDF = itemView.findViewById(R.id.pdf_parent);
            divider = itemView.findViewById(R.id.child_view_bottom);
            // Tags mark which area was tapped; onClick itself switches on view ids, so listeners
            // may use either.
            mDelete.setTag("itemDelete");
            mDelete.setOnClickListener(this);
            main.setTag("itemClick");
            main.setOnClickListener(this);
            viewPDF.setTag("itemViewPDF");
            viewPDF.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // All three ids lead to the same callback; the listener tells them apart from the view
            // it is passed.
            switch (view.getId()) {
                case R.id.delete:
                case R.id.main_layout:
                case R.id.pdf_parent:
                    // NO_POSITION occurs while the item is being removed or before layout, and
                    // passing it to getItem would throw.
                    if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        mClickListener.onItemClick(view, getAdapterPosition(), getItem(getAdapterPosition()));
                    break;

                default:
                    break;
            }
        }
    }

    // convenience method for getting data at click position
    ApplyDeviceBean.ApplyInfo getItem(int id) {
        // Callers must pass a valid current position, and mDatas must be non-null here.
        return mDatas.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // Can be set or replaced at any time, and null turns click callbacks off, since onClick
        // checks it on every tap.
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to item click events
    public interface ItemClickListener {
        void onItemClick(View view, int position, ApplyDeviceBean.ApplyInfo info);
    }
}
