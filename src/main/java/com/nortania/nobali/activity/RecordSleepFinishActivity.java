/*
 * Shows the screen where a finished sleep recording is confirmed and its report is uploaded. A
 * confirm tap either asks the recorder to finish through WatchedImp, or, once notify has received
 * ANALYSIS_COMPLETE, uploads the report. After ANALYSIS_COMPLETE, cutRecording copies the analysis
 * figures from AudioDataManager.sReportData and has PcmCutUtil write a cut PCM file into the
 * cache, and mHandler handles its result codes. countWeight blends the questionnaire score and the
 * voice score into weightResult. The cut file is then uploaded, and its returned URL goes with the
 * figures to postBreathReport. The two buttons are disabled while work runs and re-enabled on most
 * failure branches; hasStoppedRecord, cutError and mPcm3Path carry the flow between taps and
 * callbacks.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.AudioDataManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.response.UploadFileResponse;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.NumFormatUtils;
import com.nortania.nobali.utils.PcmCutUtil;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.utils.client.ApiImp;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.utils.client.OnUploadListener;
import com.nortania.nobali.view.NeedNetDialog;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 完成录音界面
 */
public class RecordSleepFinishActivity extends BaseActivity implements View.OnClickListener, Watcher {
    /**
     * Filled from sReportData[8] in cutRecording.
     */
    private int max_pause_time;//最长暂停时间
    private Handler mHandler;
    /**
     * Path of the cut PCM file in the cache directory, with the current time in milliseconds in
     * its name, so each cut gets a new name. cutRecording sets it; the upload and both delete
     * methods read it.
     */
    private String mPcm3Path;
    /**
     * Set to true on ANALYSIS_COMPLETE and back to false by continueRecord. It decides whether a
     * confirm tap uploads or first asks for the recording to finish.
     */
    private boolean hasStoppedRecord;
    /**
     * countWeight divides it by 3600 to get hours, so it is treated as seconds; it must be set by
     * cutRecording before countWeight parses it.
     */
    private String mPcmTime;//时长
    private int mPcmSnore;//打鼾次数
    private int mThreeSnore;//三分钟算的打鼾次数
    private String mPcmPause;//暂停呼吸数据
    /**
     * snoreScore and voice_score both come from sReportData[4]. snoreScore feeds the weighted sum,
     * and voice_score is sent as is.
     */
    double snoreScore;
    double answerScore;
    private int voice_score;
    /**
     * breathRatio is the percent weight given to the voice score (sReportData[5]), and answerRatio
     * is its complement, 100 - breathRatio.
     */
    double breathRatio, answerRatio;
    double pausePerHour, snorePerHour, hours;
    /**
     * Both upload paths parse this with Double.parseDouble, so countWeight must have run before
     * any upload starts.
     */
    String weightResult;//总加权得分
    /**
     * Set by the handler. It makes the next confirm tap cut the audio again instead of uploading.
     */
    private boolean cutError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_sleep_finish_activity);
        // Registers this screen so notify receives the analysis events; onDestroy removes it
        // again.
        WatchedImp.getInstance().addWatcher(this);
        ActivityManager.getInstance().addActivity(this);
        initViews();
    }

    public void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.record_finish_yes).setOnClickListener(this);
        findViewById(R.id.continue_record).setOnClickListener(this);
        // The Handler is built without an explicit Looper, so it binds to the looper of the thread
        // running initViews (the main thread when called from onCreate), and cut results are
        // handled there.
        if (mHandler == null) {
            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // The cut reports back here. 101 means the cut file is ready: compute the
                        // score, then upload. 102 means the cut failed: the buttons come back on,
                        // and cutError makes the next confirm tap run the cut again.
                        case 101:
                            countWeight();
                            cutError = false;
                            LogUtils.setIsWriteDisk(true);
                            postSleepReportByRxJava();
                            break;
                        case 102:
                            dismissProgressDialog();
                            // weightResult is still computed from the figures that cutRecording
                            // copied, even though the cut failed.
                            countWeight();
                            cutError = true;
                            findViewById(R.id.record_finish_yes).setEnabled(true);
                            findViewById(R.id.continue_record).setEnabled(true);
                            LogUtils.setIsWriteDisk(true);
                            break;
                    }
                    // Returning false lets the Handler fall through to its own handleMessage,
                    // which does nothing for a plain Handler.
                    return false;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.continue_record:
                onBackPressed();
                break;
            case R.id.record_finish_yes:
                // When not logged in, the tap is ignored before the buttons are disabled, so they
                // stay usable.
                if (!UserManger.isLogin()) {
                    return;
                }
                // Both buttons are disabled to block a second submit while the cut or upload runs.
                findViewById(R.id.record_finish_yes).setEnabled(false);
                findViewById(R.id.continue_record).setEnabled(false);
                if (hasStoppedRecord) {//录制结束通知过来了
                    // hasStoppedRecord means the analysis figures and a cut attempt already exist:
                    // re-cut after a failed cut, otherwise upload the existing mPcm3Path.
                    if (cutError) {
                        cutRecording();
                    } else {
                        postSleepReportByRxJava();
                    }
                } else {
                    // The flow continues only when notify receives ANALYSIS_COMPLETE, which
                    // triggers the cut; handler code 101 then starts the upload.
                    WatchedImp.getInstance().notifyWatchers(IssueKey.RECORDING_FINISH, "");
                }
                break;
        }
    }

    @Override
    public void notify(IssueKey issueKey, Object value) {
        // Button changes are posted with runOnUiThread so they touch the views on the main thread,
        // whatever thread delivers the event.
        if (issueKey == IssueKey.ANALYSIS_COMPLETE) {
            hasStoppedRecord = true;
            // cutRecording itself moves its work onto the main thread.
            cutRecording();
        } else if (issueKey == IssueKey.ANALYSIS_ERROR) {
            dismissProgressDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.record_finish_yes).setEnabled(true);
                    findViewById(R.id.continue_record).setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both the back arrow and the continue button end here: the screen closes and watchers are
        // told that recording continues.
        continueRecord();
    }

    /**
     * 继续录制
     */
    private void continueRecord() {
        // Clearing this means a later confirm tap asks for a new finish instead of uploading stale
        // data.
        hasStoppedRecord = false;
        WatchedImp.getInstance().notifyWatchers(IssueKey.RECORDING_CONTINUE, "");
    }

    private void cutRecording() {//剪切pcm
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("1111", "cutRecording() ThreadName: " + Thread.currentThread().getName());
                // Each sReportData index holds one figure: 0 duration, 1 snore count, 2 pause
                // data, 3 three-minute snore count, 4 voice score, 5 voice weight, 8 longest
                // pause.
                mPcmTime = String.valueOf(AudioDataManager.sReportData[0]);//时间
                mPcmSnore = AudioDataManager.sReportData[1];//次数
                mPcmPause = String.valueOf(AudioDataManager.sReportData[2]);
                mThreeSnore = AudioDataManager.sReportData[3];//3分钟次数
                snoreScore = AudioDataManager.sReportData[4];//算出的分
                voice_score = AudioDataManager.sReportData[4];//算出的分
                breathRatio = AudioDataManager.sReportData[5];//权重
                max_pause_time = AudioDataManager.sReportData[8];//最长暂停时间
                mPcm3Path = getCacheDir().getAbsolutePath() + File.separator + "sound3_" + System.currentTimeMillis() + ".pcm";
                // PcmCutUtil reports back through mHandler with code 101 or 102, as handled in
                // initViews.
                new PcmCutUtil(AudioDataManager.sOriginPath, mPcm3Path, AudioDataManager.sSoundDataFormat).cutPcm(mHandler);//剪切声音
            }
        });
    }

    /**
     * 上传报告（RxJava上传文件）
     */
    private void postSleepReportByRxJava() {
        // Without a network, the buttons come back and the network dialog is shown, so the user
        // can retry.
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            findViewById(R.id.record_finish_yes).setEnabled(true);
            findViewById(R.id.continue_record).setEnabled(true);
            NeedNetDialog.newInstance().show(getSupportFragmentManager(), "net_dialog");
            return;
        }
        if (TextUtils.isEmpty(mPcm3Path)) {
            return;
        }
        File file = new File(mPcm3Path);
        if (!file.exists()) {
            return;
        }
        // The file is sent as a multipart body whose part type is multipart/form-data.
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        Map<String, RequestBody> map = new HashMap<>();
        // The map key carries the filename, so the part header becomes name="file";
        // filename="sound3_....pcm". This is a common Retrofit idiom for naming a file part.
        map.put("file\"; filename=\"" + file.getName(), body);
        Map<String, String> paramMap = new HashMap<>();
        // The first request uploads the file with the bearer token and an empty parameter map
        // passed through getSignParams. flatMap then chains the report request on its result.
        ApiManager.getApiService().upload("Bearer " + UserManger.getValue("token"), map, HttpParamsUtil.getSignParams(paramMap))

                .flatMap(new Func1<UploadFileResponse, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(UploadFileResponse response) {
                        if (response == null) return null;
                        // Only code "200" with a non-empty fileurl continues to the report
                        // request; a missing URL becomes an error and reaches onError.
                        if ("200".equals(response.code)) {
                            if (response.data == null || TextUtils.isEmpty(response.data.fileurl))
                                return Observable.error(new IllegalStateException("no file url"));
                            String fileUrl = response.data.fileurl;
                            Map<String, String> map = new HashMap<>();
                            // With weightResult "68.50" (below 75), quality is "1" and desc "0";
                            // with "80.00", quality is "0" and desc "1".
                            map.put("quality", Double.parseDouble(weightResult) < 75 ? "1" : "0");
                            map.put("desc", Double.parseDouble(weightResult) < 75 ? "0" : "1");
                            map.put("score", UserManger.getValue("score"));
                            map.put("voice", fileUrl);
                            map.put("pause", mPcmPause);
                            map.put("time", mPcmTime);
                            map.put("three_minutes_data", String.valueOf(mThreeSnore));
                            map.put("snore_per_hour", String.valueOf(snorePerHour));
                            map.put("total_points", weightResult);
                            map.put("version", AppInfoUtils.getVersionName());
                            String answerScore = UserManger.getValue("all_score");
                            // An empty questionnaire score is sent as "0", the same default
                            // countWeight uses.
                            map.put("question_score", TextUtils.isEmpty(answerScore) ? "0" : answerScore);
                            map.put("voice_score", String.valueOf(voice_score));
                            map.put("phoneBrand", SystemUtils.getDeviceBrand());
                            map.put("phoneModel", SystemUtils.getSystemModel() + " Android" + SystemUtils.getSystemVersion());
                            LogUtils.d("1111", "map: " + String.valueOf(map));
                            // The returned Observable is flattened, so the subscriber below
                            // receives the report response, not the upload response.
                            return ApiManager.getApiService().postBreathReport(
                                    "Bearer " + UserManger.getValue("token"),
                                    HttpParamsUtil.getSignParams(map));
                        } else {
                            // Codes "100" and "111" are treated as a token failure: the buttons
                            // come back, a token error is shown and the login screen opens.
                            if ("100".equals(response.code) || "111".equals(response.code)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.record_finish_yes).setEnabled(true);
                                        findViewById(R.id.continue_record).setEnabled(true);
                                        PromptUtils.showToast(getString(R.string.token_error));
                                        startActivity(new Intent(RecordSleepFinishActivity.this, LoginActivity.class));
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.record_finish_yes).setEnabled(true);
                                        findViewById(R.id.continue_record).setEnabled(true);
                                    }
                                });
                                PromptUtils.showToast(response.message);
                            }
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())//子线程
                .observeOn(AndroidSchedulers.mainThread())//主线程
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onStart() {
                        // onStart runs on the thread that calls subscribe, before any request
                        // result arrives.
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        findViewById(R.id.record_finish_yes).setEnabled(true);
                        findViewById(R.id.continue_record).setEnabled(true);
                        // On a failed request, the failure tip is shown with the retry text, along
                        // with a network error toast.
                        findViewById(R.id.record_sleep_failed_tips).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.record_sleep_failed_tips))
                                .setText(getString(R.string.failed_connection_button));
                        PromptUtils.showToast(getResources().getString(R.string.http_net_work_error));
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        dismissProgressDialog();
                        if ("200".equals(response.code)) {
                            // Temp files are removed synchronously here, on the main thread,
                            // before the result screen opens.
                            deleteTempFilesByRxJava();
                            UserManger.setValue("report_type", "1");
                            Intent intent = new Intent(RecordSleepFinishActivity.this, SleepQResultActivity.class);
                            intent.putExtra("first_activity", true);
                            intent.putExtra("weightResult", weightResult);
                            startActivity(intent);
                            // Other watchers are told the recording page is done before this
                            // screen finishes and the survey screen is removed.
                            WatchedImp.getInstance().notifyWatchers(IssueKey.RECORDING_PAGE_FINISH, "");
                            finish();
                            ActivityManager.getInstance().removeProblemSurveyActivity();
                        } else {
                            findViewById(R.id.record_finish_yes).setEnabled(true);
                            findViewById(R.id.continue_record).setEnabled(true);
                            // The same token-failure codes as in the upload step send the user to
                            // login.
                            if ("100".equals(response.code) ||("111".equals(response.code))) {
                                PromptUtils.showToast(getString(R.string.token_error));
                                startActivity(new Intent(RecordSleepFinishActivity.this, LoginActivity.class));
                            } else {
                                PromptUtils.showToast(response.message);
                            }
                        }
                    }

                });

    }

    /**
     * 上传报告（ApiImp上传文件）
     */
    private void postSleepReport() {
        // Same report flow as postSleepReportByRxJava, except the file upload goes through ApiImp
        // with a callback that hands back the uploaded file's address.
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            dismissProgressDialog();
            findViewById(R.id.record_finish_yes).setEnabled(true);
            findViewById(R.id.continue_record).setEnabled(true);
            NeedNetDialog.newInstance().show(getSupportFragmentManager(), "net_dialog");
            return;
        }
        final Map<String, String> map = new HashMap<>();
        ApiImp.getInstance().upload(this, mPcm3Path, new OnUploadListener() {
            @Override
            public void onUploadError() {//上传失败
                findViewById(R.id.record_finish_yes).setEnabled(true);
                findViewById(R.id.continue_record).setEnabled(true);
                dismissProgressDialog();
                findViewById(R.id.record_sleep_failed_tips).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.record_sleep_failed_tips)).setText(getString(R.string.failed_connection_button));
            }

            @Override
            public void onUploadResult(String result) {//result为上传后的文件地址
                // The network is checked again after the upload, before the report request is
                // sent.
                if (!NetworkTypeUtils.isNetWorkAvailable()) {
                    dismissProgressDialog();
                    PromptUtils.showToast(getResources().getString(R.string.no_network));
                    findViewById(R.id.record_finish_yes).setEnabled(true);
                    findViewById(R.id.continue_record).setEnabled(true);
                    return;
                }
                int quality;
                int desc;
                // Same 75-point rule as the RxJava path: a lower total sets quality 1 and desc 0.
                if (Double.parseDouble(weightResult) < 75) {
                    quality = 1;
                } else {
                    quality = 0;
                }
                if (Double.parseDouble(weightResult) < 75) {
                    desc = 0;
                } else {
                    desc = 1;
                }
                map.put("quality", String.valueOf(quality));
                map.put("desc", String.valueOf(desc));
                map.put("score", UserManger.getValue("score"));
                map.put("voice", result);
                map.put("pause", mPcmPause);//暂停呼吸数据
                map.put("time", mPcmTime);//时长
                map.put("three_minutes_data", String.valueOf(mThreeSnore));//3分钟打鼾次数
                map.put("snore_per_hour", String.valueOf(snorePerHour));//每小时打鼾次数
                map.put("total_points", weightResult);//两个分数得到的总得分
                map.put("version", AppInfoUtils.getVersionName());//版本
                String answerScore = UserManger.getValue("all_score");
                map.put("question_score", TextUtils.isEmpty(answerScore) ? "0" : answerScore);//问卷得分
                map.put("voice_score", String.valueOf(voice_score));//声音模型算出来分
                map.put("phoneBrand", SystemUtils.getDeviceBrand());//手机品牌
                map.put("phoneModel", SystemUtils.getSystemModel() + " Android" + SystemUtils.getSystemVersion());//手机型号
                LogUtils.d("1111", "map: " + String.valueOf(map));
                ApiManager.getApiService().postBreathReport(
                        "Bearer " + UserManger.getValue("token"),
                        HttpParamsUtil.getSignParams(map))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<BaseResponse>() {
                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                findViewById(R.id.record_finish_yes).setEnabled(true);
                                findViewById(R.id.continue_record).setEnabled(true);
                                findViewById(R.id.record_sleep_failed_tips).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.record_sleep_failed_tips)).setText(getString(R.string.failed_connection_button));
                                PromptUtils.showToast(getResources().getString(R.string.http_net_work_error));
                                dismissProgressDialog();
                            }

                            @Override
                            public void onNext(BaseResponse response) {
                                dismissProgressDialog();
                                if ("200".equals(response.code)) {
                                    // Here deletion runs on a background MyThread instead of the
                                    // calling thread.
                                    deleteTempFiles();//删除文件
                                    UserManger.setValue("report_type", "1");
                                    Intent intent = new Intent(RecordSleepFinishActivity.this, SleepQResultActivity.class);
                                    intent.putExtra("first_activity", true);
                                    intent.putExtra("weightResult", weightResult);
                                    startActivity(intent);
                                    WatchedImp.getInstance().notifyWatchers(IssueKey.RECORDING_PAGE_FINISH, "");
                                    finish();
                                    ActivityManager.getInstance().removeProblemSurveyActivity();
                                } else {
                                    findViewById(R.id.record_finish_yes).setEnabled(true);
                                    findViewById(R.id.continue_record).setEnabled(true);
                                    if ("100".equals(response.code) || "111".equals(response.code)) {
                                        PromptUtils.showToast(getString(R.string.token_error));
                                        startActivity(new Intent(RecordSleepFinishActivity.this, LoginActivity.class));
                                    } else {
                                        PromptUtils.showToast(response.message);
                                    }
                                }
                            }
                        });
            }

            @Override
            public void loginTimeOut() {
                // A login timeout from ApiImp gives the same handling as token codes 100 and 111.
                findViewById(R.id.record_finish_yes).setEnabled(true);
                findViewById(R.id.continue_record).setEnabled(true);
                dismissProgressDialog();
                PromptUtils.showToast(getString(R.string.token_error));
                startActivity(new Intent(RecordSleepFinishActivity.this, LoginActivity.class));
            }
        });
    }

    /**
     * 删除临时文件（在当前线程同步删除）
     */
    private void deleteTempFilesByRxJava() {
        // Collects the original recording and the cut file, skipping paths that are null; the
        // result of delete() is not checked.
        List<String> list = new ArrayList<>();
        if (AudioDataManager.sOriginPath != null) {
            list.add(AudioDataManager.sOriginPath);
        }
        if (mPcm3Path != null) {
            list.add(mPcm3Path);
        }
        for (String path : list) {
            LogUtils.e("1111", "当前的线程: " + Thread.currentThread().getName() + " 删除的文件路径 path: " + path);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 删除临时文件 线程
     */
    private void deleteTempFiles() {
        // Builds the same path list as deleteTempFilesByRxJava, but hands it to a new thread so
        // the files are deleted off the caller's thread.
        List<String> list = new ArrayList<>();
        if (AudioDataManager.sOriginPath != null) {
            list.add(AudioDataManager.sOriginPath);
        }
        if (mPcm3Path != null) {
            list.add(mPcm3Path);
        }
        new MyThread(list).start();


    }

    /**
     * A static nested class keeps no reference to the activity; it only holds the list of paths it
     * is given.
     */
    private static class MyThread extends Thread {
        List<String> files;

        public MyThread(List<String> files) {
            this.files = files;
        }

        @Override
        public void run() {
            if (files.size() > 0) {
                for (String path : files) {
                    LogUtils.d("1111", "当前的线程: " + Thread.currentThread().getName() + " 删除的文件路径 path: " + path);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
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
        if (mHandler != null) {
            // Pending cut results are dropped, so a 101 or 102 arriving after destruction does not
            // start an upload or touch the views.
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
        ActivityManager.getInstance().removeOneActivity(this);
        // Unregisters the watcher added in onCreate, so later events no longer reach this
        // destroyed screen.
        WatchedImp.getInstance().removeWatcher(this);
    }

    /**
     * 计算加权分数
     */
    public void countWeight() {
        //重新计算每小时暂停次数
        if (Float.parseFloat(mPcmTime) == 0f) {//时长==0
            // A duration of zero would divide by zero. Otherwise, for example, pause 12 over 7200
            // seconds gives 12*3600/7200 = 6.0 per hour.
            pausePerHour = 0;
        } else {
            pausePerHour = new BigDecimal(Float.parseFloat(mPcmPause) * 3600 / Float.parseFloat(mPcmTime)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        // Hours are rounded to one decimal: 7200 s gives 2.0, but 100 s gives 0.03, which rounds
        // to 0.0, so very short recordings report 0 snores per hour.
        hours = new BigDecimal(Float.parseFloat(mPcmTime) / 3600).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        if (hours == 0) {
            snorePerHour = 0;
        } else {
            // For example, 30 snores over 2.0 hours gives 15.0. mPcmSnore is an int widened to
            // double, so the division is not truncated.
            snorePerHour = new BigDecimal(mPcmSnore / hours).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        //计算方式
        //（问卷得分*问卷权重+声音得分*声音权重）
        answerRatio = 100 - breathRatio;
        // With breathRatio 60, answerRatio is 40. A questionnaire score of 80 and a snoreScore of
        // 70 give 80*0.4 + 70*0.6 = 74, which NumFormatUtils.makeTwo formats; 74 is below 75, so
        // the report is sent with quality "1".
        String answerScore = UserManger.getValue("all_score");
        answerScore = TextUtils.isEmpty(answerScore) ? "0" : answerScore;
        this.answerScore = Double.parseDouble(answerScore);
        weightResult = NumFormatUtils.makeTwo((this.answerScore) * (answerRatio / 100) + snoreScore * (breathRatio / 100));
    }
}
