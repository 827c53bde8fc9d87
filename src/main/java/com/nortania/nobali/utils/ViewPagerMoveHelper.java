/*
 * Listens to a ViewPager and, on each page selection, tells SleepQResultActivity which dot to mark
 * through onPointSelect.
 */
package com.nortania.nobali.utils;

import android.support.v4.view.ViewPager;

import com.nortania.nobali.activity.SleepQResultActivity;

/**
 * 结果页翻页时移动下方的圆点：选中的页面通过 SleepQResultActivity.onPointSelect 标出
 */
public class ViewPagerMoveHelper {
    private final SleepQResultActivity mActivity;
    private final int mPageCount;

    public ViewPagerMoveHelper(SleepQResultActivity activity, ViewPager viewPager, int pageCount) {
        mActivity = activity;
        mPageCount = pageCount;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The modulo folds positions past the page count back into the dot range: with 3
                // pages, position 7 selects dot 1. pageCount must be above 0, or the first page
                // change throws ArithmeticException.
                mActivity.onPointSelect(position % mPageCount);
            }
        });
    }
}
