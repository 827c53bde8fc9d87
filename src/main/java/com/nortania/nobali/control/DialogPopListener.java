/*
 * Called when the popup should be closed.
 */
package com.nortania.nobali.control;

/**
 * 关闭活动弹框
 */
public interface DialogPopListener {
    void closeDialog();
}
