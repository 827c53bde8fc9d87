package com.nortania.nobali.control;

/**
 * 两个按钮的弹框回调：exit() 为确定/同意，cancel() 为取消/不同意
 */
public interface AppExitListener {
    void exit();

    void cancel();
}
