/*
 * Swaps a ViewPager's private mScroller for this Scroller by reflection, so every page animation
 * lasts SCROLL_DURATION. This includes animations for which the pager passes its own duration.
 * Only scrolls started after initViewPagerScroll are affected. If the field cannot be set, the
 * stack trace is printed and the pager keeps its own scroller.
 */
package com.nortania.nobali.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 放慢 ViewPager 的翻页: 换掉它的 mScroller, 每次翻页都用固定的时长
 */
public class ViewPagerScroller extends Scroller {

    /*翻页时长(毫秒)*/
    private static final int SCROLL_DURATION = 800;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration the pager asks for is ignored in favour of the fixed 800 ms.
        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
    }

    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
