// Stand-in for com.imuxuan.floatingview.FloatingMagnetView of the FloatingView library, which no
// artifact here holds. Written from the app's calls only: a view that can be dragged, moves back
// to the nearer side edge when let go, and reports a tap to its MagnetViewListener.
package com.imuxuan.floatingview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A touch that stays within the touch slop counts as a tap and goes to the listener's onClick on
 * release. Once the finger leaves the slop, the view follows it. On release or cancel the view is
 * clamped vertically inside its parent and slides over 300 ms to whichever side edge its centre is
 * nearer.
 */
public class FloatingMagnetView extends FrameLayout {

    private MagnetViewListener mMagnetViewListener;
    private ObjectAnimator mMoveAnimator;
    private float mDownRawX;
    private float mDownRawY;
    private float mDownX;
    private float mDownY;
    private boolean mMoved;
    private final int mTouchSlop;

    public FloatingMagnetView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setMagnetViewListener(MagnetViewListener magnetViewListener) {
        this.mMagnetViewListener = magnetViewListener;
    }

    MagnetViewListener getMagnetViewListener() {
        return mMagnetViewListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                releaseAnimation();
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = getX();
                mDownY = getY();
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (!mMoved && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
                    break;
                }
                mMoved = true;
                setX(mDownX + dx);
                setY(mDownY + dy);
                break;
            case MotionEvent.ACTION_UP:
                if (mMoved) {
                    moveToEdge();
                } else if (mMagnetViewListener != null) {
                    mMagnetViewListener.onClick(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mMoved) {
                    moveToEdge();
                }
                break;
        }
        return true;
    }

    /**
     * 松手后吸附到较近的左边或右边
     */
    private void moveToEdge() {
        View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        float targetX = getX() + getWidth() / 2f < parent.getWidth() / 2f ? 0 : parent.getWidth() - getWidth();
        float maxY = Math.max(0, parent.getHeight() - getHeight());
        setY(Math.min(Math.max(0, getY()), maxY));
        mMoveAnimator = ObjectAnimator.ofFloat(this, "x", getX(), targetX);
        mMoveAnimator.setDuration(300);
        mMoveAnimator.start();
    }

    public void releaseAnimation() {
        if (mMoveAnimator != null) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }
    }
}
