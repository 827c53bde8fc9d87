/*
 * Reports whether a captcha check passed or failed.
 */
package com.nortania.nobali.control;

/**
 * 图形验证码校验结果回调
 */
public interface AppCodeListener {
    void codeSuccess();

    void codeFailure();
}
