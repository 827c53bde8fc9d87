/*
 * Calls onLoadMore when scrolling comes to rest with the last item fully visible, after a scroll
 * toward the end of the list. onScrolled records the direction of each scroll step, and
 * onScrollStateChanged checks it when the scroll stops.
 */
package com.nortania.nobali.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 滑动监听
 */
public abstract class RecycleOnScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // The RecyclerView must use a LinearLayoutManager; any other layout manager fails this
        // cast.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

        //滑动停止时，最后一个Item完全可见且此前是向上滑动的情况
        if (newState == RecyclerView.SCROLL_STATE_IDLE && manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1
                && isSlidingUp) {
            this.onLoadMore();
        }
    }


    public abstract void onLoadMore();


    /**
     * 是否向上滑动
     */
    private boolean isSlidingUp = false;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        //大于0表示正在向上滑动，小于等于0表示停止或向下滑动
        isSlidingUp = dy > 0;
    }

}
