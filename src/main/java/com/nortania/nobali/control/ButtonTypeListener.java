/*
 * Actions offered on the result page: test again or record sleep.
 */
package com.nortania.nobali.control;

/**
 * 结果页按钮回调：重新测试 / 录制睡眠
 */
public interface ButtonTypeListener {
    void restart();

    void recordSleep();
}
