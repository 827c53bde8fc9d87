/*
 * Splash screen that decides where the app starts. On a first run, when agree_to_use is not "yes",
 * it shows AgreeToUseDialog: agreeing stores "yes", runs the application's onCreate again and
 * schedules GO_CLAUSE, while declining finishes the screen. Two seconds after GO_CLAUSE is
 * scheduled, handleMessage either fetches user info for a logged-in user or goes straight to
 * AgreeClauseActivity. User info with report_status and report_type both "1" opens
 * SleepQResultActivity; the other outcomes of the fetch, including offline, a non-200 code and
 * errors, open AgreeClauseActivity.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.R;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.handler.SoftReferenceHandler;
import com.nortania.nobali.jpush.JPushUtil;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.ReportStatusResponse;
import com.nortania.nobali.utils.AppUpdateUtil;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.AgreeToUseDialog;

import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LaunchActivity extends BaseActivity implements SoftReferenceHandler.MsgCallback {

    private SoftReferenceHandler mHandler;

    public static final int GO_CLAUSE = 10000;
    public static final int GO_REPORT = 10001;
    /**
     * Delay in milliseconds before GO_CLAUSE is handled, so the splash shows for at least 2
     * seconds.
     */
    public static final int LAUNCH_PAGE_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);
        initViews();
        AppUpdateUtil.checkAppVersion(null);
    }

    private void initViews() {
        mHandler = new SoftReferenceHandler(this);
        LogUtils.e("walle", "LaunchActivity ++++++++++ initViews ++++++++++");
        // Only the exact value "yes" skips the dialog; null or any other value shows it.
        String isAgreeToUse = SharedPreferencesManager.getValue("agree_to_use");
        if ("yes".equals(isAgreeToUse)) {
            mHandler.sendEmptyMessageDelayed(GO_CLAUSE, LAUNCH_PAGE_TIME);
        } else {
            LogUtils.e("walle", "LaunchActivity ++++++++++ 显示初次加载的弹框 ++++++++++");
            AgreeToUseDialog.newInstance(new AppExitListener() {
                @Override
                public void exit() {
                    SharedPreferencesManager.setValue("agree_to_use", "yes");
                    if (BaseApplication.getBaseApplication() != null) {
                        BaseApplication.getBaseApplication().onCreate();
                    }
                    mHandler.sendEmptyMessageDelayed(GO_CLAUSE, LAUNCH_PAGE_TIME);
                }
                @Override
                public void cancel() {
                    // Declining closes this screen and calls removeBackgroundActivity. Nothing is
                    // stored, so the dialog appears again on the next launch.
                    finish();
                    ActivityManager.getInstance().removeBackgroundActivity();
                }
            },"").show(getSupportFragmentManager(), "AgreeToUse");
        }
    }

    private void getUserInfo() {
        // Offline users skip the request and go to the clause screen.
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            jumpToAgreeClauseActivity();
            return;
        }
        // The stored token is sent prefixed with "Bearer ", together with an empty parameter map
        // passed through getSignParams.
        ApiManager.getApiService()
                .getUserInfo("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<String, String>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ReportStatusResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        LogUtils.d("1111","onError e: "+e.getMessage());
                        PromptUtils.showToast(getString(R.string.http_net_work_error));
                        jumpToAgreeClauseActivity();
                    }

                    @Override
                    public void onNext(ReportStatusResponse response) {
                        if ("200".equals(response.code)) {     //调用成功
                            if(response == null || response.data == null) {
                                jumpToAgreeClauseActivity();
                                return;
                            }

                            AppUpdateUtil.backLoadPopData();

                            // Missing fields are stored as empty strings, except question_score,
                            // which defaults to "0".
                            UserManger.setCommonInfo(
                                    TextUtils.isEmpty(response.data.report_type) ? "" : response.data.report_type,
                                    TextUtils.isEmpty(response.data.score) ? "" : response.data.score,
                                    TextUtils.isEmpty(response.data.question_score) ? "0" : response.data.question_score,
                                    TextUtils.isEmpty(response.data.sex) ? "" : response.data.sex,
                                    TextUtils.isEmpty(response.data.uid) ? "" : response.data.uid,
                                    response != null  && response.data != null && !TextUtils.isEmpty(response.data.channelUsage)  ? response.data.channelUsage : "");

                            if (response != null  && response.data != null) {
                                String phone = response.data.name;
                                LogUtils.d("1111", "phone:" + phone);
                                if (!TextUtils.isEmpty(phone)) {
                                    JPushUtil.setAlias(BaseApplication.getBaseApplication(),phone);
                                }
                            }
                            // Routing: report_status "1" with report_type "1" → result screen;
                            // status "1" with any other type, or any other status → clause screen.
                            if ("1".equals(response.data.report_status)) {
                                if (!"1".equals(response.data.report_type)) {
                                    jumpToAgreeClauseActivity();
                                    return;
                                }
                                //测试完成
                                startActivity(new Intent(LaunchActivity.this, SleepQResultActivity.class).putExtra("first_activity", true));
                                finish();
                            } else {
                                //尚未完整测试
                                jumpToAgreeClauseActivity();
                            }

                        } else {
                            // A code other than "200" clears the stored user info before moving
                            // on, so the user is no longer logged in.
                            UserManger.clearUserInfo();
                            PromptUtils.showToast(getString(R.string.token_error));
                            jumpToAgreeClauseActivity();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case GO_CLAUSE:
                // Login state is checked when the message is handled, after the 2-second delay,
                // not when it was scheduled.
                if (UserManger.isLogin()) {
                    getUserInfo();
                } else {
                    jumpToAgreeClauseActivity();
                }
                break;
        }
    }

    /**
     * Both targets are opened with first_activity=true, and this activity finishes, so it leaves
     * the back stack.
     */
    private void jumpToAgreeClauseActivity() {
        startActivity(new Intent(LaunchActivity.this, AgreeClauseActivity.class).putExtra("first_activity", true));
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}
