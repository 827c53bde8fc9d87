/*
 * Root layout that watches global layout passes while attached to a window and reports when the
 * soft keyboard shows, hides or changes height. onAttachedToWindow registers the single listener
 * instance, and onDetachedFromWindow removes that same instance. The listener compares the visible
 * window frame with the root view height. It keeps the last state in mIsKeyboardActive and
 * mKeyboardHeight, so callbacks fire only on a change.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 页面根布局: 软键盘弹出或收起时通知 KeyboardLayoutListener
 */
public class KeyboardLayout extends FrameLayout {

    private KeyboardLayoutListener mListener;
    private boolean mIsKeyboardActive = false;
    private int mKeyboardHeight = 0;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // 窗口可见区域底部到屏幕底部的距离就是键盘的高度
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            int screenHeight = getRootView().getHeight();
            int keyboardHeight = screenHeight - rect.bottom;
            // 超过屏幕高度的 1/4 才算键盘弹出, 排除导航栏
            boolean isActive = keyboardHeight > screenHeight / 4;
            // Notifies when the open/closed state flips, or when an open keyboard changes height.
            // Layout passes with unchanged state are ignored.
            if (isActive != mIsKeyboardActive || (isActive && keyboardHeight != mKeyboardHeight)) {
                mIsKeyboardActive = isActive;
                mKeyboardHeight = isActive ? keyboardHeight : 0;
                // State is updated even when no listener is set, so a listener attached later
                // hears only the next change.
                if (mListener != null) {
                    mListener.onKeyboardStateChanged(mIsKeyboardActive, mKeyboardHeight);
                }
            }
        }
    };

    public KeyboardLayout(Context context) {
        super(context);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyboardListener(KeyboardLayoutListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public interface KeyboardLayoutListener {
        /**
         * @param isActive       键盘是否弹出
         * @param keyboardHeight 键盘高度(像素), 收起时为 0
         */
        void onKeyboardStateChanged(boolean isActive, int keyboardHeight);
    }
}
