/*
 * Runs three background requests through ApiManager with RxJava. Each request signs an empty
 * parameter map with HttpParamsUtil, runs on the io scheduler and delivers its result on the
 * Android main thread. Results are stored in shared singletons: version data in
 * SharedPreferencesManager, and popup and device-apply state in ActivityManager. Interested
 * screens are then told through the AppUpdateListener callback or through WatchedImp notifications
 * under IssueKey values. The version check treats code "200" as success, while the two loaders
 * expect "0".
 */
package com.nortania.nobali.utils;

import android.text.TextUtils;

import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.AppUpdateResponse;
import com.nortania.nobali.response.ApplyDeviceBean;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AppUpdateUtil {

    /**
     * 检查app是否有新版本
     */
    public static void checkAppVersion(AppUpdateListener listener) {

        HashMap<String, String> params = new HashMap<>();
        Map<String, String> signParams = HttpParamsUtil.getSignParams(params);
        ApiManager.getApiService().getAppInfo(signParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AppUpdateResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only a failed request (network or parsing error) reaches AppError; a
                        // non-"200" code or incomplete data calls neither listener method.
                        if (listener != null) {
                            listener.AppError();
                        }
                    }


                    @Override
                    public void onNext(AppUpdateResponse response) {
                        // Any code other than "200" ends handling here, with nothing stored and
                        // the listener not called.
                        if (!"200".equals(response.code)) {
                            return;
                        }
                        if (response != null && response.data != null) {
                            String versionCode = response.data.versionCode;
                            String versionName = response.data.versionName;
                            String url = response.data.url;
                            // All three fields must be non-empty. If any is missing, nothing is
                            // stored and the listener gets no callback, so a caller waiting on
                            // AppInfo or AppError may hear nothing.
                            if (TextUtils.isEmpty(versionCode)
                                    || TextUtils.isEmpty(versionName)
                                    || TextUtils.isEmpty(url)) {

                            } else {
                                // The version is saved before AppInfo fires, so a listener can
                                // read the fresh values from SharedPreferencesManager inside that
                                // callback.
                                SharedPreferencesManager.setAppVersion(versionCode, versionName, url);

                                if (listener != null) {
                                    listener.AppInfo();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Callback for checkAppVersion: AppInfo fires after new version data is saved, and AppError
     * fires on request failure.
     */
    public interface AppUpdateListener {
        void AppInfo();

        void AppError();
    }


    /**
     * 后台加载弹窗数据
     */
    public static void backLoadPopData() {

        HashMap<String, String> params = new HashMap<>();
        Map<String, String> signParams = HttpParamsUtil.getSignParams(params);
        // The token stored in UserManger is sent with a "Bearer " prefix. If no token is stored,
        // the request still goes out, and any rejection lands in the empty onError.
        ApiManager.getApiService().getPopupData(
                "Bearer " + UserManger.getValue("token"),
                signParams
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PopUpResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Failures are ignored: nothing in ActivityManager changes and no watcher is
                    // notified.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(PopUpResponse response) {
                        // Success here is code "0". Each of the three parts below is checked and
                        // stored independently.
                        if (response != null && "0".equals(response.code)) {
                            LogUtils.d("1111", "++++++++backLoadPopData success++++++++");
                            //获奖弹窗
                            PopUpResponse.PopItemBean winPopItemBean = response.getRaffle();
                            // The raffle popup is kept only when it has an image URL; otherwise
                            // any item stored earlier is left as it was.
                            if (winPopItemBean != null && !TextUtils.isEmpty(winPopItemBean.imgUrl)) {
                                ActivityManager.getInstance().setWinPopItemBean(winPopItemBean);
                            }

                            //活动弹窗
                            List<PopUpResponse.PopItemBean> activity = response.getActivity();
                            // An empty or missing activity list leaves the previously stored
                            // activity data in place instead of clearing it.
                            if (activity != null && activity.size() != 0) {
                                //存储活动数据
                                ActivityManager.getInstance().setTotalData(activity);
                            }

                            //按钮点击数据
                            PopUpResponse.PopItemBean buttonInfo = response.getButtonInfo();
                            // Button data, like the raffle item, is stored only when it has an
                            // image URL.
                            if (buttonInfo != null && !TextUtils.isEmpty(buttonInfo.imgUrl)) {
                                ActivityManager.getInstance().setButtonInfo(buttonInfo);
                            }
                            // POP_LOAD_SUCCESS is posted after storing, even if none of the three
                            // parts held usable data.
                            WatchedImp.getInstance().notifyWatchers(IssueKey.POP_LOAD_SUCCESS, "success");
                        }
                    }
                });
    }


    public static void backLoadSbscData() {

        HashMap<String, String> params = new HashMap<>();
        Map<String, String> signParams = HttpParamsUtil.getSignParams(params);
        ApiManager.getApiService().getUsersDeviceApplyList(
                "Bearer " + UserManger.getValue("token"),
                signParams
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApplyDeviceBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Failures are ignored, so the apply dialog is neither flagged nor shown.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ApplyDeviceBean appliedListBean) {
                        if (appliedListBean != null && "0".equals(appliedListBean.code)) {
                            List<ApplyDeviceBean.ApplyInfo> list = appliedListBean.list;
                            // The flag is set and POP_SBSC_DIALOG posted only when the user has no
                            // device applications, whether the list is null or empty. A non-empty
                            // list leaves the flag unchanged.
                            if (list == null || list.size() == 0) {
                                ActivityManager.getInstance().setSbsc(true);
                                WatchedImp.getInstance().notifyWatchers(IssueKey.POP_SBSC_DIALOG, "show_dialog");
                            }
                        }
                    }
                });
    }

}
