package com.nortania.nobali.utils.client;

/**
 * 文件上传结果, 在主线程回调
 */
public interface OnUploadListener {

    // 上传失败
    void onUploadError();

    // 上传成功, fileUrl 为文件在服务器上的地址
    void onUploadResult(String fileUrl);

    // 登录失效
    void loginTimeOut();
}
