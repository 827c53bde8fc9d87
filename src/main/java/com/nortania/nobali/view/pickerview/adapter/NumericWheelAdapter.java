/*
 * Maps a wheel index to an integer: index i gives minValue + i. For example, min 1 and max 12 give
 * 12 items, where index 0 is 1 and index 11 is 12.
 */
package com.nortania.nobali.view.pickerview.adapter;

/**
 * 数字滚轮的数据: minValue 到 maxValue(含), 下标 0 为 minValue
 */
public class NumericWheelAdapter {

    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public Object getItem(int index) {
        return minValue + index;
    }
}
