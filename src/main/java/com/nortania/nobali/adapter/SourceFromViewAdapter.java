/*
 * Shows a searchable list of source items by their name-and-short text, with a click callback. It
 * keeps the full list in mDatas and the displayed list in filterDatas; both start as the
 * constructor's list. getFilter swaps filterDatas for a matching subset and notifies. Binding, the
 * row count and getItem all read filterDatas, so click positions refer to the filtered rows.
 * Clicks are ignored until setClickListener supplies a listener.
 */
package com.nortania.nobali.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.response.SourceFromBean;

import java.util.ArrayList;
import java.util.List;

public class SourceFromViewAdapter extends RecyclerView.Adapter<SourceFromViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full unfiltered list, which each filter pass scans; it is not reassigned after the
     * constructor.
     */
    private List<SourceFromBean.SourceItem> mDatas;
    /**
     * Rows currently shown; it is the same object as mDatas until a filter result is published.
     */
    private List<SourceFromBean.SourceItem> filterDatas;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public SourceFromViewAdapter(Context context, List<SourceFromBean.SourceItem> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mDatas = data;
        this.filterDatas = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public SourceFromViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.source_from_item, parent, false);
        return new SourceFromViewAdapter.ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(SourceFromViewAdapter.ViewHolder holder, int position) {
        if (filterDatas==null){
            return;
        }
        SourceFromBean.SourceItem sourceEntity = filterDatas.get(position);
        if (sourceEntity == null) {
            return;
        }
        String sourceCodeAndName = TextUtils.isEmpty(sourceEntity.getNameAndShort()) ? "" : sourceEntity.getNameAndShort();
        holder.nameView.setText(sourceCodeAndName);
        // Only the last shown row hides its divider, and INVISIBLE keeps its height; with 5
        // filtered rows only position 4 hides it. The other rows set VISIBLE again because holders
        // are recycled.
        if (position == filterDatas.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return filterDatas.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        View divider;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            divider = itemView.findViewById(R.id.sp);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time and skipped while it is NO_POSITION, such as
            // during a pending layout; the item comes from filterDatas, so it matches the visible
            // row.
            if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) mClickListener.onItemClick(view, getAdapterPosition(), getItem(getAdapterPosition()));
        }
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; android.widget.Filter runs performFiltering on a
        // worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<SourceFromBean.SourceItem> results;
                // An empty query restores the full list object. Otherwise a case-sensitive
                // substring match on getNameAndShort keeps the original order, so "ab" matches
                // "xabc" but not "AB".
                if (charString.isEmpty()) {
                    results = mDatas;
                } else {
                    List<SourceFromBean.SourceItem> filteredList = new ArrayList<>();
                    for (SourceFromBean.SourceItem sourceFromEntity : mDatas) {
                        if (sourceFromEntity.getNameAndShort().contains(charString)) {
                            filteredList.add(sourceFromEntity);
                        }
                    }
                    results = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The only place filterDatas changes after construction; the full rebind moves the
                // hidden divider to the new last row.
                filterDatas = (List<SourceFromBean.SourceItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for item clicks
    public interface ItemClickListener {
        void onItemClick(View view, int position, SourceFromBean.SourceItem entity);
    }

    // convenience method for getting data at click position
    SourceFromBean.SourceItem getItem(int id) {
        return filterDatas.get(id);
    }
}
