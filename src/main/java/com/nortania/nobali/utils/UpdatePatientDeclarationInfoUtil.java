/*
 * Sends two account requests, the declaration consent and account deletion, through the shared
 * private request method. Each public method builds signed parameters and an Authorization header
 * and hands the Observable to request. request subscribes on the IO scheduler and delivers results
 * on the main thread. It shows the Activity's progress dialog at subscription and dismisses it on
 * every outcome. ResultListener reduces the response to a boolean, which each public method maps
 * to the caller's resSuccess or resError.
 */
package com.nortania.nobali.utils;

import com.nortania.nobali.activity.BaseActivity;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 患者声明的同意记录, 以及注销账号。结果在主线程回调, 服务器返回"200"为成功
 */
public class UpdatePatientDeclarationInfoUtil {

    /**
     * 记录用户同意了患者声明(两项)。token 由调用方给出, 因为此时登录结果还没有保存
     */
    public static void UpdatePatientDeclarationInfo(String token, BaseActivity activity, final UpdatePatientDeclarationListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("declarationOne", "1");
        params.put("declarationTwo", "1");
        // Both declaration flags are sent as "1". The params are signed here, so timestamp and
        // sign reflect the moment of this call.
        request(ApiManager.getApiService().updatePatientDeclarationInfo("Bearer " + token, HttpParamsUtil.getSignParams(params)),
                activity, new ResultListener() {
                    @Override
                    public void result(boolean success) {
                        if (success) {
                            listener.resSuccess();
                        } else {
                            listener.resError();
                        }
                    }
                });
    }

    /**
     * 注销当前登录的账号
     */
    public static void UserDelete(BaseActivity activity, final UserDeleteListener listener) {
        // The token is read from UserManger at call time. An empty map is still signed, so the
        // request carries timestamp and sign.
        request(ApiManager.getApiService().userDelete("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<String, String>())),
                activity, new ResultListener() {
                    @Override
                    public void result(boolean success) {
                        if (success) {
                            listener.resSuccess();
                        } else {
                            listener.resError();
                        }
                    }
                });
    }

    private static void request(Observable<BaseResponse> observable, final BaseActivity activity, final ResultListener listener) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onStart() {
                        // onStart runs synchronously on the thread that calls subscribe, before
                        // the request starts; observeOn does not move it to the main thread.
                        activity.showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        // After a successful onNext this dismisses the dialog a second time; every
                        // terminal path calls dismissProgressDialog.
                        activity.dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.dismissProgressDialog();
                        LogUtils.e("1111", "UpdatePatientDeclarationInfoUtil onError: " + e.getMessage());
                        // Network failures, non-2xx HTTP responses and conversion failures all
                        // arrive here and are reported as false.
                        listener.result(false);
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        activity.dismissProgressDialog();
                        // Only a code of exactly "200" counts as success; a null code or any other
                        // value, such as "111", gives false.
                        listener.result("200".equals(response.code));
                    }
                });
    }

    /**
     * Internal boolean callback that lets both public methods share one subscriber.
     */
    private interface ResultListener {
        void result(boolean success);
    }

    public interface UpdatePatientDeclarationListener {
        void resError();

        void resSuccess();
    }

    public interface UserDeleteListener {
        void resError();

        void resSuccess();
    }
}
