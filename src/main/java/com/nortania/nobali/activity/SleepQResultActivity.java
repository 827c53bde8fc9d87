/*
 * Displays the user's latest breath and sleep report and drives the buttons around it. On create,
 * or on a refresh, getBreathReport fetches the report. A report can also arrive ready-made through
 * onNewIntent. Either way layoutBreathData runs. It first calls setBackground, which sets
 * pageViewState from the report's desc field, and then builds the swipeable result pages, whose
 * count depends on that state. It then fills the pages, builds the analytics bean and updates the
 * bottom buttons. The activity also listens to a shared WatchedImp notifier for audio-play and
 * popup events, and it holds its network calls in a CompositeSubscription that is dropped in
 * onDestroy.
 */
package com.nortania.nobali.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortania.nobali.R;
import com.nortania.nobali.adapter.ViewPagerAdapter;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.control.ButtonTypeListener;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.response.BreathReportData;
import com.nortania.nobali.response.BreathReportResponse;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.response.UmengEventBean;
import com.nortania.nobali.umeng_event.UmengEventUtils;
import com.nortania.nobali.utils.ActivityActionUtils;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.DateUtil;
import com.nortania.nobali.utils.DisplayUtils;
import com.nortania.nobali.utils.FileUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.NumFormatUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.utils.ViewPagerMoveHelper;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.AppExitDialog;
import com.nortania.nobali.view.AppUpdateDialog;
import com.nortania.nobali.view.MySwipeRefreshLayout;
import com.nortania.nobali.view.SleepQResult1LayoutNew;
import com.nortania.nobali.view.SleepQResult2Layout;
import com.nortania.nobali.view.SleepQResult3Layout;
import com.nortania.nobali.view.SleepQResult4Layout;
import com.nortania.nobali.view.SleepQResult5Layout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as the click handler, the pull-to-refresh handler and a notifier watcher for this screen.
 * It also receives the button callbacks (restart, recordSleep, cancel) from the five result pages
 * and the exit callback from AppExitDialog.
 */
public class SleepQResultActivity extends BaseActivity implements View.OnClickListener, Watcher, ButtonTypeListener, AppExitListener, SwipeRefreshLayout.OnRefreshListener {
    private RelativeLayout mBreathContainer;
    private TextView mTimeText;
    private AppExitDialog mAppExitDialog;
    private ViewPager mBreathViewPager;
    private LinearLayout mPointLayout;
    /**
     * Pages shown in mBreathViewPager. addBreathViews rebuilds this list before each layout, so it
     * holds four pages at normal risk and five at high risk. The sqsbsc button reads its size to
     * jump to the last page.
     */
    private List<View> mBreathViewsList = new ArrayList<>();
    private ViewPagerAdapter mBreathViewPagerAdapter;
    private MySwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The report currently shown. It stays null until a fetch succeeds or onNewIntent passes one
     * in, so the button, share and audio handlers check it before use.
     */
    private BreathReportData mBreathReportData;
    private SleepQResult1LayoutNew mSleepQResult1Layout;
    private SleepQResult3Layout mSleepQResult3Layout;
    private SleepQResult4Layout mSleepQResult4Layout;
    private SleepQResult2Layout mSleepQResult2Layout;
    private SleepQResult5Layout mSleepQResult5Layout;
    /**
     * Link opened by the sqsj button while hotActivity is visible. showButtonInfo sets it, and
     * only overwrites it when the popup item carries a non-empty detail link.
     */
    private String activityJumpUrl;
    /**
     * Read from UserManger on create and on each new intent. Only the value "1" causes a report to
     * be loaded, laid out or opened from the time header.
     */
    private String mReportType;
    private String channelUsage;
    private TextView mRiskDesc;
    private ImageView wxScanCode;
    private ImageView share;
    private ImageView hotActivity;
    /**
     * Passed to every analytics click call in onClick. It is built only in initUmengEventData, so
     * it is null until a report has been laid out.
     */
    private UmengEventBean umengEventBean;
    /**
     * The report and notify requests, unsubscribed in onDestroy so their callbacks do not reach
     * the destroyed activity.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * Matched in onRequestPermissionsResult to pick out the storage request that
     * judgmentPermission makes.
     */
    public static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Write access to external storage, which FileUtils.SaveJpg needs to save the wxScanCode
     * image.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Finishes a save that a long press had to postpone. If the storage permission is refused, it
     * shows a dialog that cannot be cancelled; otherwise it saves the image and toasts success or
     * failure.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // deny turns true when any entry is not granted. An empty result array leaves it
                // false, so that case takes the save branch.
                boolean deny = false;
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deny = true;
                    }
                }
                if (deny) {
                    AlertDialog dialog = new AlertDialog.Builder(SleepQResultActivity.this)
                            .setTitle(getResources().getString(R.string.record_audio_tips_title))
                            .setMessage(getResources().getString(R.string.record_audio_tips_content1))
                            .setCancelable(false).create();
                    // The listener does nothing; an AlertDialog button already dismisses the
                    // dialog after its click.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.record_audio_tips_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                } else {
                    // Same save-and-toast step as the long-press handler, run now that the
                    // permission is granted.
                    if (FileUtils.SaveJpg(wxScanCode)) {
                        PromptUtils.showToast("保存图片到相册");
                    } else {
                        PromptUtils.showToast("保存失败");
                    }
                }
                break;
        }
    }

    /**
     * Returns true when the write permission is already held, or on API levels below 23, which
     * have no runtime permissions. Otherwise it starts the system request and returns false, and
     * the answer arrives in onRequestPermissionsResult.
     */
    public boolean judgmentPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permissions[0]);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.e("1111", "SleepQResultActivity onCreate(Bundle savedInstanceState)");
        setContentView(R.layout.sleep_q_result_activity);

        // Paired with removeWatcher in onDestroy. From now until then, notify() receives the
        // shared audio and popup events.
        WatchedImp.getInstance().addWatcher(this);

        // Registers the activity with the shared ActivityManager; onDestroy removes it with
        // removeOneActivity.
        ActivityManager.getInstance().addActivity(this);

        initViews();

        // Runs after initViews, so an update prompt can show while the report request is still
        // running.
        checkVersion();
    }

    /**
     * Binds views and wires listeners. It inflates the five result pages with no parent so the
     * pager adapter can host them later, hides the main layout until data arrives, and starts the
     * first fetch for report type "1".
     */
    public void initViews() {
        channelUsage = UserManger.getValue("channelUsage");
        LogUtils.e("1111", "SleepQResultActivity channelUsage: " + channelUsage);
        // The first_activity extra marks this instance as the root in ActivityManager. exit()
        // checks that mark before it ends the app.
        if (getIntent().getBooleanExtra("first_activity", false)) {
            ActivityManager.getInstance().addFirstActivity(this);
        }
        mReportType = UserManger.getValue("report_type");

        mTimeText = (TextView) findViewById(R.id.time);

        mPointLayout = (LinearLayout) findViewById(R.id.point_layout);
        mBreathContainer = (RelativeLayout) findViewById(R.id.breath_container);
        mBreathViewPager = (ViewPager) findViewById(R.id.breath_view_pager);
        mRiskDesc = (TextView) findViewById(R.id.risk_desc);
        share = (ImageView) findViewById(R.id.share);
        hotActivity = (ImageView) findViewById(R.id.hot_activity);

        findViewById(R.id.sleep_result_head).setOnClickListener(this);
        findViewById(R.id.time_layout).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.title_center_layout).setOnClickListener(this);
        findViewById(R.id.bottom_button_new01).setOnClickListener(this);
        findViewById(R.id.bottom_button_new02).setOnClickListener(this);
        findViewById(R.id.bottom_button_sqsbsc).setOnClickListener(this);
        findViewById(R.id.bottom_button_sqsj).setOnClickListener(this);
        findViewById(R.id.bottom_button_zjs).setOnClickListener(this);
        findViewById(R.id.bottom_button_cxcs).setOnClickListener(this);
        findViewById(R.id.bottom_button_new05).setOnClickListener(this);
        findViewById(R.id.bottom_button_new06).setOnClickListener(this);
        findViewById(R.id.wx_focus_btn).setOnClickListener(this);
        wxScanCode = (ImageView) findViewById(R.id.wx_scan_code_Image);
        // A long press saves the image straight away when the permission is held. Otherwise the
        // save waits for onRequestPermissionsResult. Returning false leaves the long press
        // unconsumed.
        wxScanCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (judgmentPermission()) {
                    if (FileUtils.SaveJpg(wxScanCode)) {
                        PromptUtils.showToast("保存图片到相册");
                    } else {
                        PromptUtils.showToast("保存失败");
                    }
                }
                return false;
            }
        });

        // INVISIBLE keeps the layout's space while it is empty; layoutBreathData makes it VISIBLE
        // once a report is filled in.
        findViewById(R.id.result_main_layout).setVisibility(View.INVISIBLE);
        // These pages are added to the pager only through mBreathViewsList in addBreathViews.
        mSleepQResult1Layout = (SleepQResult1LayoutNew) LayoutInflater.from(this).inflate(R.layout.sleep_result_item1_new, null);
        mSleepQResult3Layout = (SleepQResult3Layout) LayoutInflater.from(this).inflate(R.layout.sleep_result_item3, null);
        mSleepQResult4Layout = (SleepQResult4Layout) LayoutInflater.from(this).inflate(R.layout.sleep_result_item4, null);
        mSleepQResult2Layout = (SleepQResult2Layout) LayoutInflater.from(this).inflate(R.layout.sleep_result_item2, null);
        mSleepQResult5Layout = (SleepQResult5Layout) LayoutInflater.from(this).inflate(R.layout.sleep_result_item5, null);

        // Each page reports its restart, record and cancel buttons back to this activity through
        // ButtonTypeListener.
        mSleepQResult1Layout.setListener(this);
        mSleepQResult3Layout.setListener(this);
        mSleepQResult4Layout.setListener(this);
        mSleepQResult2Layout.setListener(this);
        mSleepQResult5Layout.setListener(this);

        mSwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.button_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // For any other report type the main layout stays hidden, because nothing calls
        // layoutBreathData.
        if (mReportType.equals("1")) {
            getBreathReport("");
        }
    }

    /**
     * Called when the activity is reused. setIntent makes getIntent return the new intent. A
     * report passed as the "data" extra is laid out directly with no network call; without one,
     * the report is fetched again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        LogUtils.e("1111", "SleepQResultActivity onNewIntent(Intent intent)");
        // A reused instance can also become the root activity, so the first_activity mark is
        // checked again here.
        if (getIntent().getBooleanExtra("first_activity", false)) {
            ActivityManager.getInstance().addFirstActivity(this);
        }
        mReportType = UserManger.getValue("report_type");
        // Requires report type "1" and an intent that carries extras; otherwise the screen keeps
        // its current content.
        if (mReportType.equals("1") && getIntent() != null && getIntent().getExtras() != null) {
            mBreathReportData = (BreathReportData) getIntent().getSerializableExtra("data");
            if (mBreathReportData == null) {
                getBreathReport("");
            } else {
                layoutBreathData();
            }
        }
    }

    /**
     * Routes taps by view id. Most branches start a screen and then log an analytics click with
     * umengEventBean. Several ids share a target: cxcs, new02 and new06 all open
     * ChooseRecordProblemActivity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sleep_result_head:
                startActivity(new Intent(this, UserCenterActivity.class));
                break;
            case R.id.time_layout:
            case R.id.title_center_layout:
                // The report-history screen opens only for report type "1"; for other types the
                // header taps do nothing.
                if (mReportType.equals("1")) {
                    startActivity(new Intent(this, NearlyReportActivity2.class));
                }
                break;
            case R.id.share:
                openShareViewActivity();
                break;
            case R.id.bottom_button_new01:
                startActivity(new Intent(this, WebPageActivity.class));
                UmengEventUtils.toMoreOSAClick(this, umengEventBean);
                break;
            case R.id.bottom_button_zjs:
                startActivity(new Intent(this, WebPageActivity.class));
                UmengEventUtils.toZjsClick(this, umengEventBean);
                break;
            case R.id.bottom_button_cxcs:
            case R.id.bottom_button_new02:
                startActivity(new Intent(this, ChooseRecordProblemActivity.class));
                UmengEventUtils.toRestartClick(this, umengEventBean);
                break;
            case R.id.bottom_button_sqsbsc:
                // Jumps to the last page. That is index 3 (SleepQResult2Layout) for a normal
                // report and index 4 (SleepQResult5Layout) when the list has five pages. An empty
                // list, before any layout, is ignored.
                if (mBreathViewsList != null && mBreathViewsList.size() != 0) {
                    mBreathViewPager.setCurrentItem(mBreathViewsList.size() - 1);
                    UmengEventUtils.toSqsbscClick(this, umengEventBean);
                }
                break;
            case R.id.bottom_button_sqsj:
                // hotActivity is visible only when showButtonInfo found a popup item for a risky
                // report. In that case the button opens the campaign link in the system browser
                // and logs nothing. Otherwise it opens the device-request screen with flag 1 and
                // logs a click.
                boolean hot = hotActivity.getVisibility() == View.VISIBLE;
                if (hot) {
                    if (!TextUtils.isEmpty(activityJumpUrl)) {
                        ActivityActionUtils.openWebPageBySystem(activityJumpUrl, this);
                    }
                } else {
                    openRequestDeviceActivity(1);
                    UmengEventUtils.toSqsjClick(this, umengEventBean);
                }
                break;
            case R.id.bottom_button_new05:
                openRequestDeviceActivity(0);
                UmengEventUtils.toDjsqClick(this, umengEventBean);
                break;
            case R.id.bottom_button_new06:
                startActivity(new Intent(this, ChooseRecordProblemActivity.class));
                UmengEventUtils.toRestartClick(this, umengEventBean);
                break;
            // Sends updateUserInfo; the user sees the result only as a toast on success.
            case R.id.wx_focus_btn:
                updateUserInfo();
                break;
        }
    }

    /**
     * Fills the analytics bean from the stored uid, the per-hour pause value passed in as AHI, and
     * the first page's risk level and score. Risk 2 and 3 map to their own labels, and every other
     * value maps to the low-risk label. The score becomes a string by concatenation, so 85.0 is
     * sent as "85.0". It is called in layoutBreathData after setItem1Desc has given the first page
     * its data.
     */
    private void initUmengEventData(String AHI) {
        umengEventBean = new UmengEventBean();
        String uid = UserManger.getValue("uid");
        if (!TextUtils.isEmpty(uid)) {
            umengEventBean.setUserId(uid);
        }
        umengEventBean.setAhi(AHI);
        int riskLevel = mSleepQResult1Layout.getRiskLevel();
        String risk;
        switch (riskLevel) {
            case 2:
                risk = "中风险";
                break;
            case 3:
                risk = "高风险";
                break;
            default:
                risk = "低风险";
                break;
        }
        umengEventBean.setRiskLevel(risk);
        double score = mSleepQResult1Layout.getScore();
        umengEventBean.setScore(score + "");
        LogUtils.d("1111", "umengEventBean: " + umengEventBean.toString());
    }

    /**
     * requestDevice is 1 from the sqsj button and 0 from new05. BR_ID is added only once a report
     * is loaded, so the receiving screen may get no id.
     */
    public void openRequestDeviceActivity(int requestDevice) {
        Intent intent = new Intent(this, RequestDeviceActivity.class);
        intent.putExtra("REQUEST_DEVICE", requestDevice);
        if (mBreathReportData != null) {
            intent.putExtra("BR_ID", mBreathReportData.brId);
        }
        startActivity(intent);
    }

    /**
     * Does nothing unless a stored "name" exists. The intent carries the raw and masked number and
     * the risk level. When a report is loaded it also carries AHI, total duration split into hour,
     * minute and second, total pauses and snores per hour.
     */
    public void openShareViewActivity() {
        String phone = UserManger.getValue("name");
        if (!TextUtils.isEmpty(phone)) {
            // Keeps the first three and last three digits of an 11-digit run and masks the middle
            // five: "12345678901" becomes "123*****901". Text without such a run passes through
            // unchanged.
            String phoneNumber = phone.replaceAll("(\\d{3})\\d{5}(\\d{3})", "$1*****$2");
            // Defaults to 3 when the first page is gone, which happens after onDestroy has nulled
            // it.
            int riskLevel = 3;
            if (mSleepQResult1Layout != null) {
                riskLevel = mSleepQResult1Layout.getRiskLevel();
            }
            Intent intent = new Intent(this, ShareViewActivity.class);
            intent.putExtra("phone", phone);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("riskLevel", riskLevel);
            if (mBreathReportData != null) {
                // Uses the same per-hour pause rule as layoutBreathData, so the shared AHI matches
                // the shown one. It is "0.0" when either time or pause is empty.
                String AHI = !TextUtils.isEmpty(mBreathReportData.time) && !TextUtils.isEmpty(mBreathReportData.pause) ? NumFormatUtils.getPerHourPause(mBreathReportData.pause, mBreathReportData.time) : "0.0";
                // time is a count of seconds, and empty becomes 0. secToTime returns a map whose
                // timeStr, hour, minute and second entries are copied into the intent.
                HashMap<String, String> timeMap = DateUtil.secToTime(TextUtils.isEmpty(mBreathReportData.time) ? 0 : Integer.parseInt(mBreathReportData.time));
                String totalTime = timeMap.get("timeStr");
                String totalPause = TextUtils.isEmpty(mBreathReportData.pause) ? "0" : mBreathReportData.pause;
                // An empty snore rate is sent as an empty string rather than a number.
                String snorePerHour = TextUtils.isEmpty(mBreathReportData.snore_per_hour) ? "" : mBreathReportData.snore_per_hour;
                intent.putExtra("AHI", AHI);
                intent.putExtra("totalTime", totalTime);
                intent.putExtra("hour", timeMap.get("hour"));
                intent.putExtra("minute", timeMap.get("minute"));
                intent.putExtra("second", timeMap.get("second"));
                intent.putExtra("totalPause", totalPause);
                intent.putExtra("snorePerHour", snorePerHour);
            }
            startActivity(intent);
        }
    }

    /**
     * Stops any audio on the recording page before the pages are rebuilt with the reloaded report.
     */
    @Override
    public void onRefresh() {
        stopAudioEvent();
        getBreathReport("");
    }

    /**
     * Without a network it shows a toast, stops the refresh spinner and returns. Otherwise it
     * signs the parameters, sends the stored token as a Bearer header, runs the call on the io
     * scheduler and delivers results on the main thread. The subscription is kept in
     * mSubscriptions so onDestroy can drop it.
     */
    private void getBreathReport(String id) {
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("id", "");

        mSubscriptions.add(ApiManager.getApiService().getBreathReport("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BreathReportResponse>() {
            @Override
            public void onStart() {
                mSwipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onCompleted() {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable e) {
                mSwipeRefreshLayout.setRefreshing(false);
                PromptUtils.showToast(getString(R.string.http_net_work_error));
            }

            @Override
            public void onNext(BreathReportResponse breathReportResponse) {
                // Any code other than "200" leaves the current report as it is. Codes "100" and
                // "111" end the session: they clear the user data, send the user to
                // AgreeClauseActivity as a new root and finish this screen. Any other code just
                // shows the server's message.
                if (!"200".equals(breathReportResponse.code)) {
                    if ("100".equals(breathReportResponse.code) || "111".equals(breathReportResponse.code)) {
                        UserManger.clearUserInfo();
                        PromptUtils.showToast(getString(R.string.token_error));
                        startActivity(new Intent(SleepQResultActivity.this, AgreeClauseActivity.class).putExtra("first_activity", true));
                        finish();
                    } else {
                        PromptUtils.showToast(breathReportResponse.message);
                    }
                    return;
                }
                // Stored before the status check, so a report whose status is not "1" still
                // replaces the one held before.
                mBreathReportData = breathReportResponse.data;
                if (mBreathReportData != null) {
                    updateGiftWindow(mBreathReportData.time);
                }
                // Only status "1" is laid out. Anything else, or a missing report, clears the user
                // data and opens AgreeClauseActivity. Unlike the token branch, this activity is
                // not finished.
                if (mBreathReportData != null && "1".equals(mBreathReportData.status)) {
                    layoutBreathData();
                } else {
                    UserManger.clearUserInfo();
                    startActivity(new Intent(SleepQResultActivity.this, AgreeClauseActivity.class).putExtra("first_activity", true));
                }
            }
        }));
    }

    /**
     * Callers ensure mBreathReportData is non-null. The order matters: setBackground sets
     * pageViewState, which initBreathLayout uses to pick the page count and SleepQResult2Layout
     * receives through setDataInfo. Only then are the pages filled, the analytics bean built and
     * the buttons updated.
     */
    private void layoutBreathData() {
        setBackground();
        initBreathLayout();

        findViewById(R.id.result_main_layout).setVisibility(View.VISIBLE);

        String pause;
        // The per-hour pause value comes from the pause count and the time in seconds, and falls
        // back to "0.0" when either is empty. It feeds the first page and the analytics bean.
        if (!TextUtils.isEmpty(mBreathReportData.time) && !TextUtils.isEmpty(mBreathReportData.pause)) {
            pause = NumFormatUtils.getPerHourPause(mBreathReportData.pause, mBreathReportData.time);
        } else {
            pause = "0.0";
        }
        mSleepQResult1Layout.setItem1Desc(mBreathReportData.total_points, mReportType, pause);

        TextView resultDesc = (TextView) findViewById(R.id.result_desc);
        // Any desc other than "0", including an empty one, gives the not-at-risk text.
        if (mBreathReportData.desc.equals("0")) {// 有风险
            resultDesc.setText(getResources().getString(R.string.be_at_risk));
        } else {
            resultDesc.setText(getResources().getString(R.string.be_not_risk));
        }

        // Format variant 0 is used for a Chinese locale and 1 for all others.
        if (SystemUtils.isZh()) {
            mTimeText.setText(DateUtil.getTimeFormatedText(this, mBreathReportData.created_at, 0));
        } else {
            mTimeText.setText(DateUtil.getTimeFormatedText(this, mBreathReportData.created_at, 1));
        }

        if (mSleepQResult3Layout != null) {
            mSleepQResult3Layout.setDataInfo(mReportType, mBreathReportData);
        }
        if (mSleepQResult2Layout != null) {
            mSleepQResult2Layout.setDataInfo(mSleepQResult1Layout.getRiskLevel(), pageViewState);
        }

        initUmengEventData(pause);


        showButtonInfo();

        // Skipped when the report has no code image URL; the view then keeps whatever it showed
        // before.
        if (!TextUtils.isEmpty(mBreathReportData.expertQRCode) && wxScanCode != null) {
            Glide.with(this).load(mBreathReportData.expertQRCode).asBitmap().into(wxScanCode);
        }
    }

    /**
     * Re-applies the bottom-button state and the popup each time the screen returns.
     * showButtonInfo does nothing until a report is loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.e("1111", "SleepQResultActivity onResume()");

        showButtonInfo();

        showPop("onResume");
    }

    /**
     * 1 for a risky report and 0 for a normal one. Only setBackground sets it, so it keeps its
     * last value (0 at start) when the report type is not "1" or no report is held.
     */
    private int pageViewState = 0;

    /**
     * Chooses the red warning styling or the normal styling and records the choice in
     * pageViewState for the page list that is built next.
     */
    private void setBackground() {
        if (mReportType.equals("1")) {
            if (mBreathReportData != null) {
                if (mBreathReportData.desc.equals("0")) {// 有风险
                    pageViewState = 1;// 警告风险
                    warnView();
                } else {
                    pageViewState = 0;// 正常风险
                    normalView();
                }
            }
        }
    }

    /**
     * Builds a new adapter on every layout. The offscreen limit equals the page count, so every
     * page stays attached while swiping. The container is the full display width and 40dp shorter
     * than that: at 1080px and density 3, the height is 1080 - 60 - 60 = 960px.
     */
    private void initBreathLayout() {
        addBreathViews();

        mBreathViewPagerAdapter = new ViewPagerAdapter(mBreathViewsList);
        mBreathViewPager.setAdapter(mBreathViewPagerAdapter);
        mBreathViewPagerAdapter.setShowPageCount(mBreathViewsList.size());
        mBreathViewPager.setPageMargin(20);
        mBreathViewPager.setOffscreenPageLimit(mBreathViewsList.size());
        new ViewPagerMoveHelper(this, mBreathViewPager, mBreathViewsList.size());

        int width = DisplayUtils.getDisplayWidth();
        int height = DisplayUtils.getDisplayWidth() - DisplayUtils.dp2px(20.0F) - DisplayUtils.dp2px(20.0F);
        mBreathContainer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // Forwards container touches to the pager so a swipe anywhere in the container turns the
        // page.
        mBreathContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mBreathViewPager.dispatchTouchEvent(event);
            }
        });

        share.setVisibility(View.VISIBLE);
        mBreathContainer.setVisibility(View.VISIBLE);
        mPointLayout.setVisibility(View.VISIBLE);
        mRiskDesc.setVisibility(View.VISIBLE);
        // Clears the old dots first; otherwise each refresh would add another row of dots.
        mPointLayout.removeAllViews();
        layoutPoint(mBreathViewsList.size());
        // Every layout returns to the first page and highlights the first dot.
        mBreathViewPager.setCurrentItem(0);
        onPointSelect(0);

        findViewById(R.id.arrow_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.result_desc).setVisibility(View.GONE);
    }

    /**
     * Pages are added in a fixed order: first, third, fourth, second. The fifth is added only at
     * high risk. Clearing first stops a refresh from doubling the list.
     */
    private void addBreathViews() {
        mBreathViewsList.clear();
        mBreathViewsList.add(mSleepQResult1Layout);
        mBreathViewsList.add(mSleepQResult3Layout);
        mBreathViewsList.add(mSleepQResult4Layout);
        mBreathViewsList.add(mSleepQResult2Layout);
        if (pageViewState == 1) {
            LogUtils.d("1111", "++++++ 高风险 ++++++");
            mBreathViewsList.add(mSleepQResult5Layout);
        }
        if (pageViewState == 0) {
            LogUtils.d("1111", "++++++ 低风险 ++++++");
        }
    }

    /**
     * Inflates one indicator dot per page, so the dot index matches the page index.
     */
    private void layoutPoint(int size) {
        for (int i = 0; i < size; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.problem_point_item, null);
            mPointLayout.addView(view);
        }
    }

    /**
     * Marks only the dot at position as selected. A position outside the range leaves every dot
     * unselected.
     */
    public void onPointSelect(int position) {
        for (int i = 0; i < mPointLayout.getChildCount(); i++) {
            mPointLayout.getChildAt(i).findViewById(R.id.problem_point).setSelected(i == position);
        }
    }

    /**
     * Red styling for a risky report. It differs from normalView only in the background, the
     * colors, the result background flag and the tips image; both leave the same buttons shown and
     * hidden.
     */
    private void warnView() {
        findViewById(R.id.root_view).setBackgroundResource(R.drawable.sleep_q_result_red_bg);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.text_red_color);
        }
        if (mSleepQResult1Layout != null) {
            mSleepQResult1Layout.setResultBg(1);
        }
        findViewById(R.id.bottom_button_new01).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new02).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.bottom_button_new02)).setTextColor(getResources().getColor(R.color.text_red_color));
        ((TextView) findViewById(R.id.wx_focus_btn)).setTextColor(getResources().getColor(R.color.text_red_color));
        ((ImageView) findViewById(R.id.wx_tips_message)).setImageResource(R.drawable.wx_high_risk);
        findViewById(R.id.bottom_button_new03).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new04).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new05).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new06).setVisibility(View.GONE);
    }

    /**
     * Normal styling for a report that is not at risk. It shows and hides the same buttons as
     * warnView.
     */
    private void normalView() {
        findViewById(R.id.root_view).setBackgroundResource(R.drawable.sleep_q_result_bg);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.text_blue_color);
        }
        if (mSleepQResult1Layout != null) {
            mSleepQResult1Layout.setResultBg(0);
        }
        findViewById(R.id.bottom_button_new01).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new02).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.bottom_button_new02)).setTextColor(getResources().getColor(R.color.button_color));
        ((TextView) findViewById(R.id.wx_focus_btn)).setTextColor(getResources().getColor(R.color.button_color));
        ((ImageView) findViewById(R.id.wx_tips_message)).setImageResource(R.drawable.wx_low_risk);
        findViewById(R.id.bottom_button_new03).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new04).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new05).setVisibility(View.GONE);
        findViewById(R.id.bottom_button_new06).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.e("1111", "SleepQResultActivity onPause()");
        // Stops playback so the report audio does not keep going after the screen leaves the
        // foreground.
        stopAudioEvent();
    }

    private void stopAudioEvent() {
        if (mSleepQResult4Layout != null) {
            mSleepQResult4Layout.stopPlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.e("1111", "SleepQResultActivity onDestroy()");
        // Undoes the ActivityManager registration from onCreate; the watcher removal below undoes
        // the one from onCreate too.
        ActivityManager.getInstance().removeOneActivity(this);

        WatchedImp.getInstance().removeWatcher(this);
        mSubscriptions.unsubscribe();

        // Nulling the pages after the watcher is removed means notify() can no longer reach a
        // nulled page. Later handlers such as openShareViewActivity and stopAudioEvent check these
        // fields for null.
        mBreathViewPagerAdapter = null;
        mAppExitDialog = null;
        mSleepQResult1Layout = null;
        mSleepQResult3Layout = null;
        mSleepQResult4Layout = null;
        mSleepQResult2Layout = null;
        mSleepQResult5Layout = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog instead of closing the screen. Returning true
        // consumes the key; the dialog's choice comes back through the AppExitListener callbacks.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mAppExitDialog = AppExitDialog.newInstance(this, "");
            mAppExitDialog.show(getSupportFragmentManager(), "exit_app");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void exit() {
        if (ActivityManager.getInstance().getFirstActivity() instanceof SleepQResultActivity) {
            MobclickAgent.onKillProcess(this);
            ActivityManager.getInstance().removeBackgroundActivity();
        }
    }

    @Override
    public void restart() {
        startActivity(new Intent(this, ChooseRecordProblemActivity.class));
    }

    @Override
    public void recordSleep() {
        startActivity(new Intent(this, RecordSleepActivity.class));
    }

    /**
     * Cancelling from a result page needs no action here.
     */
    @Override
    public void cancel() {
    }

    /**
     * Each key is checked on its own. PCM_PLAY plays the report's voice file on the recording
     * page, or shows a toast when there is none. POP_LOAD_SUCCESS re-applies the buttons and
     * popup. POP_SBSC_DIALOG logs its data as a String tag and opens the dialog.
     */
    @Override
    public void notify(IssueKey key, Object data) {
        if (key == IssueKey.PCM_PLAY) {
            if (mBreathReportData == null || TextUtils.isEmpty(mBreathReportData.voice)) {
                PromptUtils.showToast(getResources().getString(R.string.no_audio_file));
                return;
            }
            mSleepQResult4Layout.playPcm(mBreathReportData.voice);
        }
        if (key == IssueKey.POP_LOAD_SUCCESS) {
            showButtonInfo();
            showPop("notify");
        }
        if (key == IssueKey.POP_SBSC_DIALOG) {
            LogUtils.d("1111", "show_sbsc_dialog tag: " + (String) data);
            showSBSCDialog();
        }

    }

    /**
     * Only a risky report can show the hot-activity image and the alternate sqsj label, and only
     * while ActivityManager holds a popup item. A normal report always hides the image and keeps
     * the default label. With no report loaded, nothing changes.
     */
    private void showButtonInfo() {
        if (mBreathReportData != null) {
            if (mBreathReportData.desc.equals("0")) {// 有风险
                PopUpResponse.PopItemBean popItemBean = ActivityManager.getInstance().getButtonInfo();
                if (popItemBean != null) {
                    hotActivity.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(popItemBean.imgUrl)) {
                        Glide.with(this).load(popItemBean.imgUrl).into(hotActivity);
                    }
                    ((TextView) findViewById(R.id.bottom_button_sqsj)).setText(getString(R.string.button_sqsj_01));
                    // The link is overwritten only when the item carries a non-empty detail link;
                    // otherwise the earlier value is kept.
                    if (popItemBean.jumpUrl != null && !TextUtils.isEmpty(popItemBean.jumpUrl.detail)) {
                        activityJumpUrl = popItemBean.jumpUrl.detail;
                    }
                } else {
                    hotActivity.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.bottom_button_sqsj)).setText(getString(R.string.button_sqsj));
                }
            } else {// 无风险
                hotActivity.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.bottom_button_sqsj)).setText(getString(R.string.button_sqsj));
            }
        }
    }

    /**
     * Compares the stored server version code with the installed one and shows the update dialog
     * only when the server's is greater; for example, a stored "25" against an installed 24 shows
     * it. All three stored values must be non-empty. A non-numeric code is ignored without a
     * prompt.
     */
    private void checkVersion() {
        String versionCode = SharedPreferencesManager.getValue("app_versionCode");
        String versionName = SharedPreferencesManager.getValue("app_versionName");
        String detailUrl = SharedPreferencesManager.getValue("app_detailUrl");
        if (!TextUtils.isEmpty(versionCode) && !TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(detailUrl)) {
            try {
                int serverVersionCode = Integer.parseInt(versionCode);
                if (serverVersionCode > AppInfoUtils.getVersionCode()) {
                    AppUpdateDialog appUpdateDialog = AppUpdateDialog.newInstance(versionName, detailUrl);
                    appUpdateDialog.show(getSupportFragmentManager(), "update");
                }
            } catch (NumberFormatException e) {

            }
        }
    }

    /**
     * Posts a signed request with no parameters and shows a progress dialog while it runs. Only
     * code "200" shows the success toast; other codes end without any message.
     */
    private void updateUserInfo() {
        Map<String, String> params = new HashMap<>();

        mSubscriptions.add(ApiManager.getApiService().updateUserInfo("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseResponse>() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                PromptUtils.showToast(getString(R.string.http_net_work_error));
            }

            @Override
            public void onNext(BaseResponse baseResponse) {
                if ("200".equals(baseResponse.code)) {
                    PromptUtils.showToast("通知成功!");
                }
            }
        }));
    }
}
