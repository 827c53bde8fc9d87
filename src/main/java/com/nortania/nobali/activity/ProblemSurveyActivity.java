/*
 * Runs the sleep questionnaire as a ViewPager of question pages and submits the answers as a
 * report. addViews builds one page per entry of the problem1 to problem6 string arrays, choosing a
 * layout per group. The pages report answers through WatchedImp as PROBLEM_SURVEY_FORWARD events.
 * notify stores each answer under the problem_key entry at the current page index, updates the
 * answered counter and moves forward. After the last page, or on skip, finishOrSkipProblems merges
 * the answers into defaults from ProblemAnsweredManager and uploadReport posts them; login or
 * registration success events retry a submission that was sent off to registration.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.adapter.ViewPagerAdapter;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.ProblemAnsweredManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.NeedNetDialog;
import com.nortania.nobali.view.Problems1Layout;
import com.nortania.nobali.view.Problems2Layout;
import com.nortania.nobali.view.Problems3Layout;
import com.nortania.nobali.view.Problems4Layout;
import com.nortania.nobali.widget.ViewPagerScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProblemSurveyActivity extends BaseActivity implements Watcher, View.OnClickListener {
    public static final String TAG = ProblemSurveyActivity.class.getSimpleName();
    //问题
    private String[] mProblems1;
    private String[] mProblems2;
    private String[] mProblems3;
    private String[] mProblems4;
    private String[] mProblems5;
    private String[] mProblems6;
    private String[] mProblems6_1;
    private String[] mProblems6_2;
    /**
     * Answer keys looked up by page position in notify, so this array must list one key per page
     * in the same order addViews adds the pages.
     */
    private String[] mProblemsKey;

    private ViewPager mViewPager;
    private int answeredCount;//已回答的问题数
    /**
     * Sum of the six question arrays, which is also the page count; shown with answeredCount as
     * "(answered/total)".
     */
    private int totalProblemLength;
    private List<View> mViewsList = new ArrayList<>();
    /**
     * Answers keyed by problem key; a later answer on the same page overwrites the earlier one.
     * The map lives only in this activity, which is why login and registration events resubmit
     * from it.
     */
    private Map<String, String> mProblemResult = new HashMap<>();
    private ViewPagerAdapter mViewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.problem_survey_activity);
        WatchedImp.getInstance().addWatcher(this);
        ActivityManager.getInstance().addProblemSurveyActivity(this);
        initViews();
    }

    public void initViews() {
        // addViews must run first: it fills mViewsList, which the adapter is built from, and sets
        // the counter text.
        addViews();
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPagerAdapter = new ViewPagerAdapter(mViewsList);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPagerAdapter.setShowPageCount(mViewsList.size());
        // A ViewPagerScroller is attached to the pager through initViewPagerScroll.
        ViewPagerScroller slideSwitchViewPagerScroller = new ViewPagerScroller(mViewPager.getContext());
        slideSwitchViewPagerScroller.initViewPagerScroll(mViewPager);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.skip).setVisibility(View.VISIBLE);
        findViewById(R.id.skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.skip:
                finishOrSkipProblems();
                break;
        }
    }

    private void addViews() {
        // Clearing keeps a repeated call from doubling the pages.
        mViewsList.clear();
        mProblems1 = getResources().getStringArray(R.array.problem1);
        mProblems2 = getResources().getStringArray(R.array.problem2);
        mProblems3 = getResources().getStringArray(R.array.problem3);
        mProblems4 = getResources().getStringArray(R.array.problem4);
        mProblems5 = getResources().getStringArray(R.array.problem5);
        mProblems6 = getResources().getStringArray(R.array.problem6);
        mProblems6_1 = getResources().getStringArray(R.array.problem6_1);
        mProblems6_2 = getResources().getStringArray(R.array.problem6_2);
        mProblemsKey = getResources().getStringArray(R.array.problem_key);
        // Page positions follow the order of the loops below, so each group starts at the sum of
        // the lengths before it; for example, with 3 entries in problem1 and 2 in problem2, the
        // problem3 pages take positions 5 onward.
        totalProblemLength = mProblems1.length + mProblems2.length + mProblems3.length + mProblems4.length + mProblems5.length + mProblems6.length;
        ((TextView) findViewById(R.id.content)).setText("(" + answeredCount + "/" + totalProblemLength + ")");
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mProblems1.length; i++) {
            Problems1Layout mProblems1Layout = (Problems1Layout) inflater.inflate(R.layout.problem_survey_item1, null);
            // The last argument is 0 for problem1 pages, 1 for problem3 and 2 for problem5,
            // telling apart the three groups that share Problems1Layout.
            mProblems1Layout.setProblem(mProblems1[i], totalProblemLength, i, 0);
            mViewsList.add(mProblems1Layout);
        }

        for (int i = 0; i < mProblems2.length; i++) {
            Problems2Layout mProblems2Layout = (Problems2Layout) inflater.inflate(R.layout.problem_survey_item2, null);
            mProblems2Layout.setProblem(mProblems2[i], totalProblemLength, mProblems1.length + i);
            mViewsList.add(mProblems2Layout);
        }

        for (int i = 0; i < mProblems3.length; i++) {
            Problems1Layout mProblems1Layout = (Problems1Layout) inflater.inflate(R.layout.problem_survey_item1, null);
            mProblems1Layout.setProblem(mProblems3[i], totalProblemLength, mProblems1.length + mProblems2.length + i, 1);
            mViewsList.add(mProblems1Layout);
        }

        for (int i = 0; i < mProblems4.length; i++) {
            Problems3Layout mProblems3Layout = (Problems3Layout) inflater.inflate(R.layout.problem_survey_item3, null);
            // The first problem4 page gets the unit "Cm" and each later one "KGs".
            if (i == 0) {
                mProblems3Layout.setProblem(mProblems4[i], totalProblemLength, mProblems1.length + mProblems2.length + mProblems3.length + i, "Cm");
            } else {
                mProblems3Layout.setProblem(mProblems4[i], totalProblemLength, mProblems1.length + mProblems2.length + mProblems3.length + i, "KGs");
            }
            mViewsList.add(mProblems3Layout);
        }

        for (int i = 0; i < mProblems5.length; i++) {
            Problems1Layout mProblems1Layout = (Problems1Layout) inflater.inflate(R.layout.problem_survey_item1, null);
            mProblems1Layout.setProblem(mProblems5[i], totalProblemLength, mProblems1.length + mProblems2.length + mProblems3.length + mProblems4.length + i, 2);
            mViewsList.add(mProblems1Layout);
        }

        for (int i = 0; i < mProblems6.length; i++) {
            Problems4Layout mProblems4Layout = (Problems4Layout) inflater.inflate(R.layout.problem_survey_item4, null);
            // The first problem6 page gets the problem6_1 choices with type 0; all later ones get
            // problem6_2 with type 1. These pages receive no index or total.
            if (i == 0) {
                mProblems4Layout.setProblem(mProblems6[i], mProblems6_1, 0);
            } else {
                mProblems4Layout.setProblem(mProblems6[i], mProblems6_2, 1);
            }
            mViewsList.add(mProblems4Layout);
        }
    }

    @Override
    public void notify(IssueKey key, Object data) {
        // A forward event carries the answer for the page currently shown, so the current item
        // read here is what ties the answer to its key.
        if (key == IssueKey.PROBLEM_SURVEY_FORWARD) {
            String result = (String) data;
           // Answering "user_sex" passes the answer to the following page as a Problems3Layout. If
           // that page is of another type or past the end of the list, the exception is swallowed
           // and the answer is still recorded.
           if("user_sex".equals(mProblemsKey[mViewPager.getCurrentItem()])){
                try{
                    Problems3Layout mProblems3Layout = (Problems3Layout) mViewsList.get(mViewPager.getCurrentItem() + 1);
                    if(mProblems3Layout != null){
                        mProblems3Layout.changePersonImage(result);
                    }
                }catch (Exception e){
                }
            }
            // The counter rises only the first time a key is answered, so going back and changing
            // an answer leaves it unchanged.
            if (!mProblemResult.containsKey(mProblemsKey[mViewPager.getCurrentItem()])) {
                answeredCount++;
            }
            ((TextView) findViewById(R.id.content)).setText("(" + answeredCount + "/" + totalProblemLength + ")");
            mProblemResult.put(mProblemsKey[mViewPager.getCurrentItem()], result);
            // Advances one page, unless this was the last page, in which case the whole set is
            // submitted.
            if (mViewsList.size() != mViewPager.getCurrentItem() + 1) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            } else {
                finishOrSkipProblems();
                LogUtils.d("1111", mProblemResult.toString());
            }

        } else if (key == IssueKey.PROBLEM_SURVEY_BACK) {
            // A back event from a page uses the same stepping as the system back key.
            onBackPressed();
        } else if (key == IssueKey.LOGIN_SUCCESS) {
            //登录成功后提交问卷结果
            if ("login_success".equals(data)) {
                // Resubmits from mProblemResult, kept while uploadReport sent the user off to log
                // in.
                finishOrSkipProblems();
            }
        } else if (key == IssueKey.REGISTER_SUCCESS) {
            //注册成功后提交问卷结果
            if ("reset_password".equals(data)) {
                // Password reset, registration and WeChat binding each resubmit the same way;
                // other REGISTER_SUCCESS payloads are ignored.
                finishOrSkipProblems();
            }
            if ("register".equals(data)) {
                finishOrSkipProblems();
            }
            if ("bindWeChat".equals(data)) {
                finishOrSkipProblems();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous question and leaves the activity only from the first page.
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mViewPager.setCurrentItem(mViewPager.getCurrentItem());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops WatchedImp from calling notify on a destroyed activity; after this,
        // login or registration events no longer resubmit these answers.
        WatchedImp.getInstance().removeWatcher(this);
        mViewPagerAdapter = null;
    }

    /**
     * 跳转报告页面
     */
    private void finishOrSkipProblems() {
        // Given answers override the defaults from initAnsweredData; unanswered questions keep
        // whatever that method supplied.
        Map<String, String> usersData = ProblemAnsweredManager.initAnsweredData();
        Iterator<String> iterator = mProblemResult.keySet().iterator();
        while (iterator.hasNext()){
            String problemKey = iterator.next();
            usersData.put(problemKey,mProblemResult.get(problemKey));
        }

        ProblemAnsweredManager.resetScore();//在计算分数之前将分数置为0
        // setResultMap receives the merged map and the key order; the map read back through
        // getResultMap is what gets uploaded.
        ProblemAnsweredManager.setResultMap(usersData, mProblemsKey);
        uploadReport(ProblemAnsweredManager.getResultMap());
    }

    public void uploadReport(Map<String, String> queries) {
        // Without login the answers are kept and registration opens; the LOGIN_SUCCESS or
        // REGISTER_SUCCESS event handled in notify calls finishOrSkipProblems again to finish the
        // upload.
        if (!UserManger.isLogin()) {
            startActivity(new Intent(this, RegisterActivity.class).putExtra("type", 0));
            return;
        }
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            NeedNetDialog.newInstance().show(getSupportFragmentManager(), "net_dialog");
            return;
        }
        if (queries == null) return;
        queries.put("version", AppInfoUtils.getVersionName());
        queries.put("phoneBrand", SystemUtils.getDeviceBrand());
        queries.put("phoneModel", SystemUtils.getSystemModel() + " Android" + SystemUtils.getSystemVersion());

        ApiManager.getApiService().uploadReport("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(queries))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onStart() {
                        // The progress dialog appears in onStart, before the request, and is
                        // dismissed by whichever terminal callback runs.
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        PromptUtils.showToast(getString(R.string.http_net_work_error));
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        dismissProgressDialog();
                        if (!"200".equals(baseResponse.code)) {
                            // Codes "100" and "111" are handled as a token failure and open
                            // LoginActivity; any other non-200 code shows the server message.
                            if ("100".equals(baseResponse.code) || "111".equals(baseResponse.code)) {
                                PromptUtils.showToast(getString(R.string.token_error));
                                Intent intent = new Intent(ProblemSurveyActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                PromptUtils.showToast(baseResponse.message);
                            }
                            return;
                        }
                        //问卷上传成功后跳转到问卷完成页面
                        if(TextUtils.isEmpty(UserManger.getValue("report_type")))
                            UserManger.setValue("report_type", "2");
                        // report_type is set to "2" only when nothing is stored yet, so an
                        // existing value is kept. The survey is not finished, so it stays beneath
                        // ProblemCompleteActivity.
                        Intent intent = new Intent(ProblemSurveyActivity.this, ProblemCompleteActivity.class);
                        startActivity(intent);
                    }
                });
    }
}
