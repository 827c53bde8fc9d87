/*
 * Pager adapter over a fixed list of views built in advance. The pager shows only the first
 * mShowPageCount of them, all of them by default. Pages are added to and removed from the
 * container as the pager asks.
 */
package com.nortania.nobali.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 用已经建好的 View 做页面的 ViewPager 适配器
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * The list is kept as passed, not copied, so later changes to it show up in the pager.
     */
    private final List<? extends View> mViews;
    /**
     * Must stay between 0 and the list size, or instantiateItem reads past the end of the list.
     */
    private int mShowPageCount;

    public ViewPagerAdapter(List<? extends View> views) {
        mViews = views;
        mShowPageCount = views.size();
    }

    /**
     * 显示的页数（前 count 个 View）
     */
    public void setShowPageCount(int count) {
        mShowPageCount = count;
        // Without this the pager would keep its old count and could fail on the mismatch.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShowPageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view may have only one parent; addView throws if this view was never removed from an
        // earlier container.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view but keeps it in the list so it can be added again later.
        container.removeView((View) object);
    }
}
