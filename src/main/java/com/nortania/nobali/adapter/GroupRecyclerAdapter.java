/*
 * Flattens a list of groups into one RecyclerView sequence in which each group gives a header row
 * followed by getChildCount(group) child rows. A flat position maps back to a group and child by
 * walking the groups in order. Subclasses supply holder creation, binding and child counts, and
 * the base class routes each flat position to the right hook and to the optional click listeners.
 * mItemCount caches the flat size and is recomputed by updateItemCount whenever the groups change.
 * A second set of methods treats every group as a HistoryBreathReportData and manages per-report
 * edit and checked flags for a multi-select delete flow, passing checked and total counts to an
 * UpdateBottomViewListener.
 */
package com.nortania.nobali.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nortania.nobali.response.BreathReportData;
import com.nortania.nobali.response.HistoryBreathReportResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器
 * 父类、为那些有分组需求得recycleView提供 Adapter.
 */
public abstract class GroupRecyclerAdapter<G,
        GVH extends RecyclerView.ViewHolder,
        CVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {

    /**
     * 用于绑定   headView
     *
     * @param holder
     * @param groupPosition
     */
    protected abstract void onBindGroupViewHolder(GVH holder, int groupPosition);

    /**
     * 用于绑定   itemView
     *
     * @param holder
     * @param groupPosition
     */
    protected abstract void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition);

    /**
     * 用于Create headView
     *
     * @param parent
     * @return
     */
    protected abstract GVH onCreateGroupViewHolder(ViewGroup parent);

    /**
     * 用于Create itemView
     *
     * @param parent
     * @return
     */
    protected abstract CVH onCreateChildViewHolder(ViewGroup parent);

    /**
     * 一个节点间的孩子数量 具体的适配器须关注这个
     *
     * @param group
     * @return
     */
    protected abstract int getChildCount(G group);

    /**
     * 类型:头部
     */
    private static final int TYPE_GROUP = 1;
    /**
     * 类型:子模块
     */
    private static final int TYPE_CHILD = 2;

    /**
     * 无效位置 用以判断组index
     */
    public static final int INVALID_POSITION = -1;

    /**
     * 所有组
     */
    private List<G> mGroups;
    /**
     * 项目数量
     */
    private int mItemCount;
    /**
     * Group单击侦听器
     */
    private OnGroupClickListener mOnGroupClickListener;
    /**
     * 子单击侦听器
     */
    private OnChildClickListener mOnChildClickListener;

    /**
     * 构造函数
     *
     * @param groups
     */
    public GroupRecyclerAdapter(List<G> groups) {

        // A null list becomes a new empty list. A non-null list is kept by reference, so add,
        // update and deleteItems also change the caller's list.
        mGroups = groups == null
                ? new ArrayList<G>()
                : groups;

        // The row count is computed once here and getItemCount only returns this cached value.
        // totalChildCount is not set here; it stays 0 until add, update or deleteItems calls
        // initTotalCount.
        updateItemCount();
    }

    /**
     * 获取组单击侦听器
     *
     * @return
     */
    public OnGroupClickListener getOnGroupClickListener() {
        return mOnGroupClickListener;
    }

    /**
     * 设置组单击侦听器
     *
     * @param onGroupClickListener
     */
    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        mOnGroupClickListener = onGroupClickListener;
    }

    /**
     * 获取子单击侦听器
     *
     * @return
     */
    public OnChildClickListener getOnChildClickListener() {
        return mOnChildClickListener;
    }

    /**
     * 设置子单击侦听器
     *
     * @param onChildClickListener
     */
    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        mOnChildClickListener = onChildClickListener;
    }

    /**
     * 创造下 ViewHolder
     *
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only headers get TYPE_GROUP from getItemViewType; every other type, including both child
        // variants, creates a child holder.
        if (viewType == TYPE_GROUP) {
            final GVH viewHolder = onCreateGroupViewHolder(parent);
            // The click handler is attached only if a group listener is already set when the
            // holder is created; setting a listener later does not reach holders that already
            // exist.
            if (mOnGroupClickListener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checked again at click time because the listener may have been set to
                        // null after the holder was built.
                        if (mOnGroupClickListener == null) {
                            return;
                        }

                        // The position is read at click time rather than captured at creation,
                        // since the same holder is rebound to different rows as the list scrolls.
                        int adapterPosition = viewHolder.getAdapterPosition();
                        Position position = getGroupChildPosition(adapterPosition);
                        int groupPosition = position.group;

                        mOnGroupClickListener.onGroupItemClick(v, groupPosition);
                    }
                });
            }

            return viewHolder;
        } else {
            final CVH viewHolder = onCreateChildViewHolder(parent);
            // As with headers, the handler is attached only when a child listener exists at
            // creation time.
            if (mOnChildClickListener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mOnChildClickListener == null) {
                            return;
                        }

                        int adapterPosition = viewHolder.getAdapterPosition();
                        // Converts the flat row into group and child indexes, so the listener gets
                        // the child's index within its group, not the adapter position.
                        Position position = getGroupChildPosition(adapterPosition);
                        int groupPosition = position.group;
                        int childPosition = position.child;

                        mOnChildClickListener.onChildClick(v, groupPosition, childPosition);
                    }
                });
            }

            return viewHolder;
        }
    }

    /**
     * 绑定ViewHolder
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A child of INVALID_POSITION marks a header row. The casts rely on onCreateViewHolder
        // having built the matching holder type for this position's view type.
        Position pos = getGroupChildPosition(position);
        if (pos.child == INVALID_POSITION) {
            onBindGroupViewHolder((GVH) holder, pos.group);
        } else {
            onBindChildViewHolder((CVH) holder, pos.group, pos.child);
        }
    }

    /**
     * 获取组位置
     *
     * @param flatPosition
     * @return
     */
    public GroupRecyclerAdapter.Position getGroupChildPosition(
            int flatPosition) {
        // Walks the groups in order, with current holding the flat index of each group's header.
        // Example with child counts 2 and 3 (rows 0 header, 1-2, 3 header, 4-6): for flatPosition
        // 4, group 0 gives child 3, which is not below 2, so current becomes 3 and group becomes
        // 1. Group 1 then gives child 0, which is below 3, so it returns group 1, child 0.
        Position pos = new Position();
        int current = 0;
        for (G g : mGroups) {
            if (flatPosition == current) {
                pos.child = INVALID_POSITION;
                return pos;
            }
            current++;
            // Offset of flatPosition from this group's first child row.
            pos.child = flatPosition - current;

            int childCount = getChildCount(g);
            if (pos.child < childCount) {
                return pos;
            }
            current = current + childCount;
            pos.group++;
        }
        // Reached only when flatPosition is at or past the total row count: group then equals the
        // group count and child holds the last offset computed, so callers pass in-range
        // positions.
        return pos;
    }

    /**
     * 总数量
     *
     * @return
     */
    @Override
    public int getItemCount() {
        // Returns the value cached by updateItemCount; nothing is recounted on each call.
        return mItemCount;
    }

    /**
     * 获取项目类型
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // FIRST_CHILD and NOT_FIRST_CHILD both map to TYPE_CHILD, so that distinction is only
        // available through getItemType.
        ItemType type = getItemType(position);
        if (type == ItemType.GROUP_TITLE) {
            return TYPE_GROUP;
        } else {
            return TYPE_CHILD;
        }
    }


    /**
     * 更新项目数
     */
    private void updateItemCount() {
        int itemCount = 0;
        for (G g : mGroups) {
            // Each group adds one header plus its children; for example, counts 2 and 3 give 3 + 4
            // = 7 rows. A group with no children still shows its header.
            itemCount = itemCount + 1 + getChildCount(g);
        }
        mItemCount = itemCount;
    }

    /**
     * 获取组数
     *
     * @return
     */
    public int getGroupCount() {
        return mGroups.size();
    }


    /**
     * Add是否有数据添加
     *
     * @param groups
     */
    public void add(List<G> groups) {
        // The old row count is the flat index where the appended groups' rows begin.
        int startPosition = getItemCount();
        addGroups(groups);
        updateItemCount();
        this.initTotalCount();
        // Only the appended range is announced. For example, 7 existing rows plus one group with 2
        // children inserts 3 rows starting at position 7. This relies on the existing groups'
        // child counts being unchanged.
        notifyItemRangeInserted(startPosition, mItemCount - startPosition);
    }

    public void update(List<G> groups) {
        // Clears the held list in place, refills it, and then refreshes the whole view, because
        // every position may have shifted.
        mGroups.clear();
        addGroups(groups);
        updateItemCount();
        this.initTotalCount();
        notifyDataSetChanged();

    }

    private void addGroups(List<G> groups) {
        // A null list adds nothing.
        if (groups != null) {
            mGroups.addAll(groups);
        }
    }

    /**
     * 获取组
     *
     * @param position
     * @return
     */
    public G getGroup(int position) {
        // Takes a group index, not a flat position; an out-of-range index throws from List.get.
        return mGroups.get(position);
    }


    /**
     * Uses the same walk as getGroupChildPosition but classifies the row. With counts 2 and 3, row
     * 0 is GROUP_TITLE, 1 is FIRST_CHILD, 2 is NOT_FIRST_CHILD, 3 is GROUP_TITLE and 4 is
     * FIRST_CHILD.
     */
    public ItemType getItemType(int flatPosition) {
        int current = 0;
        for (G group : mGroups) {
            if (flatPosition == current) {
                return ItemType.GROUP_TITLE;
            }
            current++;
            // The child-count test keeps the header after an empty group from being reported as
            // that group's first child; the next loop pass returns GROUP_TITLE for it instead.
            if (flatPosition == current && getChildCount(group) > 0) {
                return ItemType.FIRST_CHILD;
            }
            current = current + getChildCount(group);
            if (flatPosition < current) {
                return ItemType.NOT_FIRST_CHILD;
            }
        }

        // Positions at or past the total row count end here.
        throw new IllegalStateException("Could not find item type for item position "
                + flatPosition);
    }

    private UpdateBottomViewListener listener;

    /**
     * Counts the reports across all groups into totalChildCount, which singleClick and
     * checkAllOrUnCheckAll use as the total for the listener and as the all-checked threshold.
     * Every group must be a HistoryBreathReportData, and null groups or null report lists are
     * skipped. With no groups, the previous total is kept.
     */
    public void initTotalCount() {
        if (this.mGroups != null && this.mGroups.size() > 0) {
            int totalCount = 0;
            for (HistoryBreathReportResponse.HistoryBreathReportData data
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (data != null && data.reports != null && data.reports.size() > 0) {
                    for (BreathReportData report : data.reports) {
                        totalCount++;
                    }
                }
            }
            this.totalChildCount = totalCount;
        }
    }

    /**
     * Switches edit mode on or off for every report; leaving edit mode also clears every checked
     * flag. NearlyItemViewHolder.update reads both flags at bind time, hence the full refresh.
     */
    public void setViewCanEdit(boolean flag) {
        if (this.mGroups != null && this.mGroups.size() > 0) {
            for (HistoryBreathReportResponse.HistoryBreathReportData data
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (data != null && data.reports != null && data.reports.size() > 0) {
                    for (BreathReportData report : data.reports) {
                        report.isEdited = flag;
                        if (!flag) {
                            report.hasChecked = false;
                        }
                    }
                }
            }
            notifyDataSetChanged();//所有视图都可以编辑
        }
    }

    /**
     * Toggles one report's checked flag, recounts the checked reports across all groups, and
     * passes that count with totalChildCount to the listener. For example, checking a third report
     * out of 5 calls refreshView(3, 5). With no groups, the flag still flips but nothing is
     * refreshed or reported.
     */
    public void singleClick(BreathReportData data) {

        if (data.hasChecked)
            data.hasChecked = false;
        else
            data.hasChecked = true;

        int count = 0;
        if (this.mGroups != null && this.mGroups.size() > 0) {
            for (HistoryBreathReportResponse.HistoryBreathReportData groupData
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (groupData != null && groupData.reports != null && groupData.reports.size() > 0) {
                    for (BreathReportData report : groupData.reports) {
                        if (report.hasChecked)
                            count++;
                    }
                }
            }
            notifyDataSetChanged();
            if (listener != null) {
                this.listener.refreshView(count, this.totalChildCount);
            }
        }

    }

    /**
     * Total number of reports across all groups, maintained only by initTotalCount.
     */
    private int totalChildCount = 0;

    /**
     * Set by deleteItems and never reset within this class.
     */
    private boolean deleteAction = false;

    public boolean getDeleteAction() {
        return deleteAction;
    }


    public void checkAllOrUnCheckAll() {
        if (this.mGroups != null && this.mGroups.size() > 0) {

            int count = 0;
            for (HistoryBreathReportResponse.HistoryBreathReportData data
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (data != null && data.reports != null && data.reports.size() > 0) {
                    for (BreathReportData report : data.reports) {
                        if (report.hasChecked) {
                            count = count + 1;
                        }
                    }
                }
            }

            // Fewer than all checked means select everything: for example, with 3 of 5 checked,
            // all 5 are turned on and (5, 5) is reported. Otherwise every report is cleared and
            // (0, 5) is reported. This depends on totalChildCount being current.
            if (count < totalChildCount) {
                for (HistoryBreathReportResponse.HistoryBreathReportData data
                        : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                    if (data != null && data.reports != null && data.reports.size() > 0) {
                        for (BreathReportData report : data.reports) {
                            report.hasChecked = true;
                        }
                    }
                }
                if (this.listener != null) {
                    this.listener.refreshView(totalChildCount, totalChildCount);
                }
            } else {
                for (HistoryBreathReportResponse.HistoryBreathReportData data
                        : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                    if (data != null && data.reports != null && data.reports.size() > 0) {
                        for (BreathReportData report : data.reports) {
                            report.hasChecked = false;
                        }
                    }
                }

                if (this.listener != null) {
                    this.listener.refreshView(0, this.totalChildCount);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Joins the ids of checked reports in group order, separated by commas. With nothing checked,
     * or with no groups, the result stays empty.
     */
    public String getDeleteItemId() {
        String ids = "";
        if (this.mGroups != null && this.mGroups.size() > 0) {
            List<BreathReportData> allData = new ArrayList<BreathReportData>();
            for (HistoryBreathReportResponse.HistoryBreathReportData data
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (data != null && data.reports != null && data.reports.size() > 0) {
                    for (BreathReportData report : data.reports) {
                        if (report.hasChecked)
                            allData.add(report);
                    }
                }
            }

            if (allData.size() == 1) {
                ids = allData.get(0).id;
            }

            if (allData.size() > 1) {
                StringBuffer buffer = new StringBuffer();
                for (BreathReportData content : allData) {
                    buffer.append(content.id + ",");
                }

                // Drops the trailing comma the loop leaves, so "7,9," becomes "7,9".
                ids = buffer.substring(0, buffer.length() - 1);
            }
        }
        return ids;
    }

    /**
     * Removes every checked report, then every group whose report list is empty, recounts rows and
     * reports, and refreshes the whole list.
     */
    public void deleteItems() {
        if (this.mGroups != null && this.mGroups.size() > 0) {
            for (HistoryBreathReportResponse.HistoryBreathReportData data
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (data != null && data.reports != null && data.reports.size() > 0) {
                    // Checked reports are collected first and removed afterwards, because removing
                    // from a standard java.util list while a for-each is iterating it throws
                    // ConcurrentModificationException.
                    List<BreathReportData> checkedReports = new ArrayList<BreathReportData>();
                    for (BreathReportData report : data.reports) {
                        if (report.hasChecked)
                            checkedReports.add(report);

                    }

                    for (BreathReportData content : checkedReports)
                        data.reports.remove(content);

                }
            }

            // Empty groups are gathered and then removed in a separate loop for the same reason.
            // This also drops groups that were already empty; groups whose report list is null are
            // kept.
            List<HistoryBreathReportResponse.HistoryBreathReportData> emptyGroups = new ArrayList
                    <HistoryBreathReportResponse.HistoryBreathReportData>();

            for (HistoryBreathReportResponse.HistoryBreathReportData data
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (data != null && data.reports != null && data.reports.size() == 0) {
                    emptyGroups.add(data);
                }
            }

            for (HistoryBreathReportResponse.HistoryBreathReportData data : emptyGroups) {
                mGroups.remove(data);
            }

            deleteAction = true;
            // Both recounts are needed: mItemCount drives getItemCount, and totalChildCount drives
            // the select-all logic.
            updateItemCount();
            this.initTotalCount();
            notifyDataSetChanged();
        }

    }

    /**
     * Returns the first report of the first group that has any reports, or null when no group has
     * one.
     */
    public BreathReportData getLastItem() {
        if (this.mGroups != null && this.mGroups.size() > 0) {
            for (HistoryBreathReportResponse.HistoryBreathReportData data
                    : (List<HistoryBreathReportResponse.HistoryBreathReportData>) (List) mGroups) {
                if (data != null && data.reports != null && data.reports.size() > 0) {
                    return data.reports.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Receives the number of checked reports and the total number of reports after each selection
     * change.
     */
    public interface UpdateBottomViewListener {
        public void refreshView(int checkedItemCount, int totalItemCount);
    }

    public void setListener(UpdateBottomViewListener listener) {
        this.listener = listener;
    }

    /**
     * 结构体类
     */
    public static class Position {
        /**
         * Index into the group list. child stays INVALID_POSITION for a header row; otherwise it
         * is the index within that group.
         */
        public int group;
        public int child = INVALID_POSITION;
    }

    /**
     * 类型
     */
    public enum ItemType {
        GROUP_TITLE,
        /**
         * Marks the row right after a header, but only when that group has at least one child.
         */
        FIRST_CHILD,
        NOT_FIRST_CHILD,
    }
}
