// Stand-in for com.bigkoo.pickerview.listener.OnOptionsSelectListener of Android-PickerView
// (com.contrarywind:Android-PickerView), which no registry here serves. Written from the app's
// calls only.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {

    /**
     * 点击确定时, 三级各自选中的下标(没有的级为 0)
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
