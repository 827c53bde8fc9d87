/*
 * Uploads one local file as a multipart request through ApiService.upload and reports the outcome
 * through OnUploadListener. getInstance lazily creates the single instance under a lock. upload
 * sends the file with the stored token and signed query parameters, and runs the call on the IO
 * scheduler. On the main thread it maps the server reply to one listener method.
 */
package com.nortania.nobali.utils.client;

import android.content.Context;
import android.text.TextUtils;

import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.UploadFileResponse;
import com.nortania.nobali.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 上传文件
 */
public class ApiImp {

    private static ApiImp sInstance;

    public static synchronized ApiImp getInstance() {
        if (sInstance == null) {
            sInstance = new ApiImp();
        }
        return sInstance;
    }

    private ApiImp() {
    }

    /**
     * 上传文件, 结果在主线程回调listener
     */
    public void upload(Context context, String filePath, final OnUploadListener listener) {
        File file = new File(filePath);
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        Map<String, RequestBody> map = new HashMap<>();
        // Retrofit writes a PartMap key into the name="..." field of the part's
        // Content-Disposition. The embedded quotes therefore yield name="file"; filename="<local
        // file name>", so the server receives a file part named after the local file.
        map.put("file\"; filename=\"" + file.getName(), body);
        ApiManager.getApiService().upload("Bearer " + UserManger.getValue("token"), map, HttpParamsUtil.getSignParams(new HashMap<String, String>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UploadFileResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport and HTTP failures arrive here and are reported as upload
                        // errors.
                        LogUtils.e("ApiImp", "upload error: " + e.getMessage());
                        listener.onUploadError();
                    }

                    @Override
                    public void onNext(UploadFileResponse response) {
                        // Success needs code "200" and a non-empty fileurl. A "200" without a url
                        // falls through to the final else and is reported as an error.
                        if ("200".equals(response.code) && response.data != null && !TextUtils.isEmpty(response.data.fileurl)) {
                            listener.onUploadResult(response.data.fileurl);
                        } else if ("100".equals(response.code) || "111".equals(response.code)) {
                            listener.loginTimeOut();
                        } else {
                            listener.onUploadError();
                        }
                    }
                });
    }
}
