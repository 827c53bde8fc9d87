/*
 * WheelView calls this once the wheel has settled, passing the adapter index of the centred row.
 */
package com.nortania.nobali.view.pickerview.listener;

/**
 * 滚轮停下后, 选中项的下标
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
