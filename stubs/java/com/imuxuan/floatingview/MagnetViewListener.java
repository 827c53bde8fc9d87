// Stand-in for com.imuxuan.floatingview.MagnetViewListener of the FloatingView library, which no
// artifact here holds. Written from the app's calls only.
package com.imuxuan.floatingview;

public interface MagnetViewListener {

    /**
     * 悬浮窗被移除
     */
    void onRemove(FloatingMagnetView magnetView);

    /**
     * 悬浮窗被点击
     */
    void onClick(FloatingMagnetView magnetView);
}
