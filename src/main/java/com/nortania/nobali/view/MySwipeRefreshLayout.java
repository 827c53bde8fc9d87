/*
 * Lets horizontal drags pass through to child views instead of being taken as a pull to refresh.
 * It records where each gesture starts. Once a move goes farther sideways than both the touch slop
 * and the vertical distance, it stops intercepting for the rest of that gesture.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private float startX, startY;
    private final int mTouchSlop;
    private boolean mIsXMove;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration conf = ViewConfiguration.get(context);
        // The scaled slop is in pixels for this device's density, so the threshold differs between
        // screens.
        mTouchSlop = conf.getScaledTouchSlop();
    }

    /**
     * 解决左右滑动边距问题
     *
     * @param ev
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsXMove = false;
                startX = ev.getX();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsXMove) {
                    return false;
                }
                float endX = ev.getX();
                float endY = ev.getY();
                float distanceX = Math.abs(endX - startX);
                float distanceY = Math.abs(endY - startY);
                // Example with a slop of 16: down at (100, 200) and a move to (130, 210) give dx
                // 30 and dy 10, so the gesture is marked horizontal and left to the child. A move
                // to (110, 240) gives dx 10 and goes on to the refresh logic.
                if (distanceX > mTouchSlop && distanceX > distanceY) {
                    mIsXMove = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // CANCEL and UP clear the flag, as DOWN does, so the next gesture starts unmarked.
                mIsXMove = false;
                break;
            case MotionEvent.ACTION_UP:
                mIsXMove = false;
                break;

        }
        return super.onInterceptTouchEvent(ev);

    }

}
