/*
 * Shows a list of share and award records in a RecyclerView, followed by one trailing footer row
 * that reports paging status. getItemCount adds one slot for the footer, and getItemViewType gives
 * that type to the last position only. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder either fills a record's fields or sets the footer widgets from loadState. The
 * record list is the caller's own list object, changed in place by replaceItems and appendItems.
 * Callers move loadState through setLoadState, which redraws only the footer, or resetLoadState,
 * which waits for the next bind.
 */
package com.nortania.nobali.adapter;

import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.response.MyShareSuccessResponse;

import java.util.ArrayList;

public class RefreshLoadRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Same list object the constructor received, so replaceItems and appendItems also change the
     * caller's list; positions 0 to size-1 map straight onto it, and it must not be null because
     * getItemCount calls size().
     */
    private ArrayList<MyShareSuccessResponse.RawData> mDatas;
    /**
     * View-type codes; getItemViewType returns the footer code only for the last position.
     */
    private final int ITEM_TYPE = 0;
    private final int FOOTER_TYPE = 1;

    public static final int LOADING=0;//上拉加载
    public static final int LOAD_FINISH=1;//加载完成
    /**
     * Everything has been loaded: the footer hides the progress bar and message and shows tvBottom
     * instead.
     */
    public static final int LOAD_END=2;


    //当前加载状态
    private int loadState = LOAD_FINISH;//默认是加载完成的
    public RefreshLoadRecycleAdapter(ArrayList<MyShareSuccessResponse.RawData> mDatas) {
        this.mDatas = mDatas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE)//底部加载条
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_share_data_item_foot_layout, parent,false);
            return new FooterViewHolder(view);
        } else if (viewType == ITEM_TYPE)//item条目
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_share_data_item_layout, parent,false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    /**
     * Looks up the row's views once so binding only sets text, color and visibility; each optional
     * field is paired with its parent layout so the whole labelled block can be hidden.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView name,awardType,award,awardTime;
        RelativeLayout phoneParent,bePhoneParent,new_user_phoneParent,jde_noParent;
        TextView phone,bePhone,new_user_phone,jde_no;
        public ItemViewHolder(View itemView) {
            super(itemView);
            name =  itemView.findViewById(R.id.name);
            awardType =  itemView.findViewById(R.id.award_type_title);
            award =  itemView.findViewById(R.id.award_title);
            awardTime =  itemView.findViewById(R.id.award_time);
            phoneParent =  itemView.findViewById(R.id.phone_parent);
            phone =  itemView.findViewById(R.id.phone_title);
            bePhoneParent =  itemView.findViewById(R.id.be_phone_parent);
            bePhone =  itemView.findViewById(R.id.be_phone_title);
            new_user_phoneParent =  itemView.findViewById(R.id.new_user_phone_parent);
            new_user_phone =  itemView.findViewById(R.id.new_user_phone_title);
            jde_noParent =  itemView.findViewById(R.id.jde_no_parent);
            jde_no =  itemView.findViewById(R.id.jde_no_title);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof RefreshLoadRecycleAdapter.ItemViewHolder) {
            RefreshLoadRecycleAdapter.ItemViewHolder holder = (RefreshLoadRecycleAdapter.ItemViewHolder) viewHolder;
            // Position is always below mDatas.size() here because only the last position is bound
            // as a footer; a null entry returns before any view is touched.
            MyShareSuccessResponse.RawData bean = mDatas.get(position);
            if (bean == null) {
                return;
            }
            // Null or empty getter values become "" so setText and the "".equals checks below see
            // a single empty form.
            String activityName = TextUtils.isEmpty(bean.getPromoteActivityTitle()) ? "" : bean.getPromoteActivityTitle();
            String awardType = TextUtils.isEmpty(bean.getAwardType()) ? "" : bean.getAwardType();
            String award = TextUtils.isEmpty(bean.getAward()) ? "" : bean.getAward();
            String inviteUserPhone = TextUtils.isEmpty(bean.getInviteUserPhone()) ? "" : bean.getInviteUserPhone();
            String beInviteUserPhone = TextUtils.isEmpty(bean.getBeInviteUserPhone()) ? "" : bean.getBeInviteUserPhone();
            String newUserPhone = TextUtils.isEmpty(bean.getNewUserPhone()) ? "" : bean.getNewUserPhone();
            String jde_no = TextUtils.isEmpty(bean.getJdeNo()) ? "" : bean.getJdeNo();

            holder.name.setText(activityName);
            holder.award.setText(award);
            // Both branches set the text because holders are recycled; without the else, a row
            // with no time would keep the previous record's time.
            if (!TextUtils.isEmpty(bean.getAwardTime())){
                holder.awardTime.setText(bean.getAwardTime());
            }else {
                holder.awardTime.setText("");
            }
            // Text color follows the award type: each of the two labels in the switch gets its own
            // color, and an empty or any other label gets the same grey.
            if (TextUtils.isEmpty(awardType)) {
                holder.awardType.setTextColor(Color.parseColor("#A0A0A0"));
            } else {
                switch (awardType) {
                    case "推荐奖励":
                        holder.awardType.setTextColor(Color.parseColor("#409EFF"));
                        break;
                    case "被推荐奖励":
                        holder.awardType.setTextColor(Color.parseColor("#FF0000"));
                        break;
                    default:
                        holder.awardType.setTextColor(Color.parseColor("#A0A0A0"));
                        break;
                }
            }
            holder.awardType.setText(awardType);
            // Each optional field hides its whole parent row when empty and shows it otherwise;
            // both states are set every time because a recycled holder may carry the other one.
            if ("".equals(inviteUserPhone)) {
                holder.phoneParent.setVisibility(View.GONE);
            } else {
                holder.phoneParent.setVisibility(View.VISIBLE);
                holder.phone.setText(inviteUserPhone);
            }
            if ("".equals(beInviteUserPhone)) {
                holder.bePhoneParent.setVisibility(View.GONE);
            } else {
                holder.bePhoneParent.setVisibility(View.VISIBLE);
                holder.bePhone.setText(beInviteUserPhone);
            }
            if ("".equals(newUserPhone)) {
                holder.new_user_phoneParent.setVisibility(View.GONE);
            } else {
                holder.new_user_phoneParent.setVisibility(View.VISIBLE);
                holder.new_user_phone.setText(newUserPhone);
            }
            if ("".equals(jde_no)) {
                holder.jde_noParent.setVisibility(View.GONE);
            } else {
                holder.jde_noParent.setVisibility(View.VISIBLE);
                holder.jde_no.setText(jde_no);
            }
        } else if (viewHolder instanceof FooterViewHolder) {
            FooterViewHolder holder = (FooterViewHolder) viewHolder;
            // LOADING shows the progress bar and message; LOAD_FINISH makes them INVISIBLE so the
            // footer keeps its height; LOAD_END collapses them and shows tvBottom. Any other value
            // leaves the views as they were.
            switch (loadState) {
                case LOADING: // 正在加载
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.tvMsg.setVisibility(View.VISIBLE);
                    holder.tvBottom.setVisibility(View.GONE);
                    break;

                case LOAD_FINISH: // 加载完毕
                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                    holder.tvMsg.setVisibility(View.INVISIBLE);
                    holder.tvBottom.setVisibility(View.GONE);
                    break;

                case LOAD_END: // 已经全部加载完毕
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.tvMsg.setVisibility(View.GONE);
                    holder.tvBottom.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty list still gives a count of 1 with only the
        // footer shown.
        return mDatas.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 records the count is 4, so position 3 is the footer and positions 0 to 2 are
        // records.
        if (position+1 == getItemCount()) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The lookup is installed only if a GridLayoutManager is already set when the adapter
        // attaches; with spanCount 3 the footer returns 3 and fills the whole row, while each
        // record takes 1 cell.
        RecyclerView.LayoutManager layoutManager=recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager){
            GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == FOOTER_TYPE?gridManager.getSpanCount():1;
                }
            });
        }
    }

    /**
     * Holds the footer's three widgets, whose visibility onBindViewHolder switches per load state.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgressBar;
        TextView tvMsg,tvBottom;
        public FooterViewHolder(View itemView) {
            super(itemView);
            mProgressBar =  itemView.findViewById(R.id.progressBar);
            tvMsg =  itemView.findViewById(R.id.tvMsg);
            tvBottom =  itemView.findViewById(R.id.tvBottom);
        }
    }


    /**
     * Empties the list, then copies the new page in, and redraws every row, including the footer
     * with the current loadState.
     */
    public void replaceItems(ArrayList<MyShareSuccessResponse.RawData> items) {
        mDatas.clear();
        mDatas.addAll(0, items);
        notifyDataSetChanged();
    }
    /**
     * Adds the page after the existing records and redraws all rows.
     */
    public void appendItems(ArrayList<MyShareSuccessResponse.RawData> items) {
        mDatas.addAll(items);
         notifyDataSetChanged();

    }
    /**
     * The footer sits at position mDatas.size(), so only that row is rebound; with 10 records that
     * is position 10.
     */
    public  void  setLoadState(int loadState){
        this.loadState = loadState;
        notifyItemRangeChanged(mDatas.size(), 1);
    }


    /**
     * Stores the state without notifying, so the footer shows it only at its next bind, for
     * example after replaceItems or appendItems.
     */
    public void resetLoadState(int loadState) {
        this.loadState = loadState;
    }

    public int getLoadState(){
        return loadState;
    }
}
