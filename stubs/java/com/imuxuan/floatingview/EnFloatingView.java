// Stand-in for com.imuxuan.floatingview.EnFloatingView of the FloatingView library, which no
// artifact here holds. Written from the app's calls only: the floating view holding one icon.
package com.imuxuan.floatingview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class EnFloatingView extends FloatingMagnetView {

    private final ImageView mIcon;

    public EnFloatingView(Context context) {
        super(context);
        mIcon = new ImageView(context);
        addView(mIcon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setIconImage(int resId) {
        mIcon.setImageResource(resId);
    }

    /**
     * 图标以给定的宽高(像素)显示
     */
    public void setIconImageSize(int resId, int width, int height) {
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIcon.setImageResource(resId);
        mIcon.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }
}
