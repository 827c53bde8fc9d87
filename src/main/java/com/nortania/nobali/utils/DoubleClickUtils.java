/*
 * Filters out repeated clicks using static state shared by every caller: one last accepted time
 * and one last button id. A click counts as a repeat only when it has the same id as the last
 * accepted click and comes within the window, which defaults to 1000 ms. A click with a different
 * id is always accepted and resets the state.
 */
package com.nortania.nobali.utils;

/**
 * 防止按钮快速重复触发点击事件
 *
 */
public class DoubleClickUtils {
    private static long lastClickTime = 0;
    private static long DIFF = 1000;
    private static int lastButtonId = -1;

    /**
     * 判断两次点击的间隔，如果小于1000，则认为是快速重复点击
     *
     * @return true、是重复点击
     */
    public static boolean isFastDoubleClick() {
        // Callers that pass no id all share id -1, so any two of them within the window count as
        // one button.
        return isFastDoubleClick(-1, DIFF);
    }

    public static boolean isFastDoubleClick(int buttonId) {
        return isFastDoubleClick(buttonId, DIFF);
    }

    public static boolean isFastDoubleClick(int buttonId, long diff) {
        long time = System.currentTimeMillis();
        long elapsed = time - lastClickTime;
        // The lastClickTime > 0 check lets the first click since startup through, even if the ids
        // happen to match.
        if ((lastButtonId == buttonId && lastClickTime > 0 && elapsed < diff)) {
            LogUtils.e("isFastDoubleClick", "短时间内按钮多次触发");
            return true;
        }
        // Only accepted clicks update the state, so rapid taps are measured from the last accepted
        // click, not from the last tap.
        lastClickTime = time;
        lastButtonId = buttonId;
        LogUtils.e("isFastDoubleClick", "++++++++++按钮触发点击事件++++++++++");
        return false;
    }

}
