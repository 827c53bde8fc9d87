/*
 * Shows the end-of-questionnaire screen and submits the sleep report built by
 * ProblemAnsweredManager. On creation it reads the shared result map and copies its score and the
 * manager's total score into UserManger. It shows the result view when the score is at least 3.
 * The see-results button goes through nextStep, which sends a user who is not logged in to
 * RegisterActivity and shows NeedNetDialog when there is no network. Otherwise uploadReport adds
 * app and device fields to the map and posts it with the stored token, and a reply with code 200
 * opens SleepQResultActivity and closes this screen.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortania.nobali.R;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.ProblemAnsweredManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.NeedNetDialog;

import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProblemCompleteActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ProblemCompleteActivity.class.getSimpleName();
    /**
     * Map taken from ProblemAnsweredManager.getResultMap in initViews. uploadReport writes version
     * and device keys into it before sending. When it is null the score view stays as laid out and
     * uploadReport returns at once.
     */
    private Map<String, String> mResultMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.problem_complete_activity);
        // Paired with removeOneActivity in onDestroy.
        ActivityManager.getInstance().addActivity(this);
        initViews();
    }

    /**
     * 初始化UI
     */
    public void initViews() {
        mResultMap = ProblemAnsweredManager.getResultMap();
        if (mResultMap != null) {
            UserManger.setValue("score", mResultMap.get("score"));
            UserManger.setValue("all_score", ProblemAnsweredManager.mAllScore + "");
            // The score string is parsed as an int; for example a stored "3" or "5" shows
            // you_answer_result and "2" hides it.
            if (Integer.parseInt(mResultMap.get("score")) >= 3) {
                findViewById(R.id.you_answer_result).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.you_answer_result).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.question).setOnClickListener(this);
        findViewById(R.id.record_sleep).setOnClickListener(this);
        findViewById(R.id.see_results).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.record_sleep:
                startActivity(new Intent(this, RecordSleepActivity.class));
                break;
            case R.id.see_results:
                nextStep("yes");
                break;
            case R.id.question:
                startActivity(new Intent(this, RecordTipsActivity.class));
                break;
        }
    }

    /**
     * Login is checked before network, so an offline user who is not logged in is sent to
     * registration with type 0 rather than shown the network dialog.
     */
    private void nextStep(String flag) {
        if (!UserManger.isLogin()) {
            startActivity(new Intent(this, RegisterActivity.class).putExtra("type", 0));
            return;
        }
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            NeedNetDialog.newInstance().show(getSupportFragmentManager(), "net_dialog");
            return;
        }
        uploadReport(flag);
    }

    /**
     * 提交睡眠报告
     */
    public void uploadReport(String flag) {
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            return;
        }
        if (mResultMap == null) return;
        // Only the "yes" flag shows a progress dialog; each callback below dismisses it.
        if ("yes".equals(flag))
            showProgressDialog();
        mResultMap.put("version", AppInfoUtils.getVersionName());
        mResultMap.put("phoneBrand", SystemUtils.getDeviceBrand());
        mResultMap.put("phoneModel", SystemUtils.getSystemModel() + " Android" + SystemUtils.getSystemVersion());
        // The token goes in a Bearer header and the map passes through
        // HttpParamsUtil.getSignParams, so the version and device keys added just above are
        // included in what is sent.
        ApiManager.getApiService().uploadReport("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(mResultMap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        PromptUtils.showToast(e.toString());
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        dismissProgressDialog();
                        // Any code other than "200" ends here without a message, leaving the user
                        // on this screen.
                        if (!"200".equals(baseResponse.code)) {
                            return;
                        }

                        if ("yes".equals(flag)) {
                            //睡眠报告上传成功后跳转到睡眠分析页面
                            UserManger.setValue("report_type", "2");
                            Intent intent = new Intent(ProblemCompleteActivity.this, SleepQResultActivity.class);
                            intent.putExtra("first_activity", true);
                            // When ActivityManager reports SleepQResultActivity as its first
                            // activity, CLEAR_TOP with SINGLE_TOP brings that existing instance
                            // back to the top instead of stacking a second one.
                            if (ActivityManager.getInstance().getFirstActivity() instanceof SleepQResultActivity) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                            startActivity(intent);
                            // Finishing here removes the completion screen, so going back from the
                            // analysis page does not return to it.
                            finish();
                        }

                        if ("no".equals(flag)) {
                            //睡眠报告上传成功后跳转到记录睡眠页面
                            startActivity(new Intent(ProblemCompleteActivity.this, RecordSleepActivity.class));
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().removeOneActivity(this);
    }
}
