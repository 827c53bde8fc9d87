// Stand-in for com.imuxuan.floatingview.FloatingView of the FloatingView library, which no artifact
// here holds. Written from the app's calls only: one floating icon shared by the whole app, shown
// in the content view of whichever activity is attached.
package com.imuxuan.floatingview;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * One lazily made instance holds the icon and a weak reference to the attached activity's content
 * frame. add creates the icon only when a frame is attached and no icon exists yet. attach moves
 * an existing icon into the new frame, and detach takes it out and forgets that frame. The layout
 * params and listener set earlier are applied when the icon is made.
 */
public class FloatingView {

    private static volatile FloatingView mInstance;

    private EnFloatingView mEnFloatingView;
    private WeakReference<FrameLayout> mContainer;
    private FrameLayout.LayoutParams mLayoutParams = defaultLayoutParams();
    private MagnetViewListener mListener;

    private FloatingView() {
    }

    public static FloatingView get() {
        if (mInstance == null) {
            synchronized (FloatingView.class) {
                if (mInstance == null) {
                    mInstance = new FloatingView();
                }
            }
        }
        return mInstance;
    }

    /**
     * 创建悬浮窗并放进当前附着的页面; 已经有了就不再创建
     */
    public FloatingView add() {
        FrameLayout container = getContainer();
        if (mEnFloatingView != null || container == null) {
            return this;
        }
        mEnFloatingView = new EnFloatingView(container.getContext().getApplicationContext());
        mEnFloatingView.setLayoutParams(mLayoutParams);
        mEnFloatingView.setMagnetViewListener(mListener);
        container.addView(mEnFloatingView);
        return this;
    }

    public FloatingView remove() {
        if (mEnFloatingView == null) {
            return this;
        }
        EnFloatingView view = mEnFloatingView;
        mEnFloatingView = null;
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getMagnetViewListener() != null) {
            view.getMagnetViewListener().onRemove(view);
        }
        return this;
    }

    public EnFloatingView getView() {
        return mEnFloatingView;
    }

    public FloatingView attach(Activity activity) {
        FrameLayout container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        mContainer = new WeakReference<>(container);
        if (mEnFloatingView != null && mEnFloatingView.getParent() != container) {
            if (mEnFloatingView.getParent() != null) {
                ((ViewGroup) mEnFloatingView.getParent()).removeView(mEnFloatingView);
            }
            container.addView(mEnFloatingView);
        }
        return this;
    }

    public FloatingView detach(Activity activity) {
        FrameLayout container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (mEnFloatingView != null && mEnFloatingView.getParent() == container) {
            container.removeView(mEnFloatingView);
        }
        if (getContainer() == container) {
            mContainer = null;
        }
        return this;
    }

    public FloatingView listener(MagnetViewListener magnetViewListener) {
        mListener = magnetViewListener;
        if (mEnFloatingView != null) {
            mEnFloatingView.setMagnetViewListener(magnetViewListener);
        }
        return this;
    }

    public FloatingView layoutParams(FrameLayout.LayoutParams params) {
        mLayoutParams = params;
        if (mEnFloatingView != null) {
            mEnFloatingView.setLayoutParams(params);
        }
        return this;
    }

    private FrameLayout getContainer() {
        return mContainer == null ? null : mContainer.get();
    }

    /**
     * 默认放在左下角
     */
    private static FrameLayout.LayoutParams defaultLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        return params;
    }
}
