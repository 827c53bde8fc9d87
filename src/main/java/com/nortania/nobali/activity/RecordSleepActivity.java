/*
 * Runs a sleep-recording screen that binds to BaliService, becomes its engine listener, and
 * mirrors the engine's recording state in its views. On creation it may show a headset warning,
 * then either goes straight to a one-time, brand-dependent permission-settings prompt or first
 * shows a battery warning whose OK button leads to that prompt. The record button checks runtime
 * permissions and free external memory before calling startRecord; while recording, the button and
 * back both pause the service and open RecordSleepFinishActivity. The recordState flag is shared
 * by the engine callbacks, click and back handling, and window-focus handling. mBaliService is set
 * only once onServiceConnected runs. The screen also registers as a Watcher with WatchedImp so
 * other screens can continue, stop or close it through IssueKey notifications.
 */
package com.nortania.nobali.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortania.bali.listener.OnAnalysisEngineListener;
import com.nortania.bali.listener.OnRecordEngineListener;
import com.nortania.nobali.BaliService;
import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.R;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.AudioDataManager;
import com.nortania.nobali.manage.BatteryInfo;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.utils.FileUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.PermissionPush;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.view.MemoryNotEnoughDialog;
import com.nortania.nobali.view.PermissionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 录音页面
 */

public class RecordSleepActivity extends BaseActivity implements View.OnClickListener, OnRecordEngineListener,
        OnAnalysisEngineListener,Watcher,PermissionDialog.PermissionListener {
    public static final String TAG="RecordSleepActivity";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so both places must keep using this constant.
     */
    public static final int REQUEST_PERMISSION_CODE=0x01;
    private PermissionDialog mPermissionDialog;
    private TextView mRecordHint;
    private  AnimationDrawable mAnimationDrawable;
    private BaliService mBaliService;
    /**
     * The order matters: judgmentPermission checks index 0 and index 1 one by one, so adding a
     * permission here also needs a check there.
     */
    private String[] permissions={Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Becomes true only inside onServiceConnected, not when bindService is called. It guards
     * rebinding in onStart and unbinding in onDestroy and onBackPressed.
     */
    private Boolean bindTag=false;
    /**
     * One connection object is reused for every bind and unbind call; onBackPressed and onDestroy
     * set it to null when tearing down.
     */
    private MyServiceConnection myServiceConnection=new MyServiceConnection();
    /**
     * True from onRecordStart until a complete, pause or failed callback. It decides what the
     * record button and back do, and whether focus changes touch the wave animation.
     */
    private boolean recordState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_sleep_activity);
        // Registers for notify() callbacks; the registration is removed again in onDestroy or
        // onBackPressed.
        WatchedImp.getInstance().addWatcher(this);
        ActivityManager.getInstance().addActivity(this);
        BaseApplication.getBaseApplication().setLocalNotificationIsShown(false);
        initViews();
        LogUtils.d("BaliService","RecordSleepActivity_onCreate()");
    }

    /**
     * 初始化控件
     */
    public void initViews(){
        mRecordHint=findViewById(R.id.record_hint);
        mRecordHint.setText(getResources().getString(R.string.detect_breathing));
        final ImageView waveImg=findViewById(R.id.wave_img);
        waveImg.setVisibility(View.INVISIBLE);
        // The cast requires the wave image's drawable to be an AnimationDrawable. It stays stopped
        // and the view stays invisible until onRecordStart.
        mAnimationDrawable=(AnimationDrawable)waveImg.getDrawable();
        mAnimationDrawable.stop();
        showHeadsetOn();
        // When batteryCharged is 1 or 3 the permission prompt comes at once. For any other value
        // the battery dialog is shown first, and its OK button calls loadPermission, so the prompt
        // step is reached on both paths.
        if (BatteryInfo.batteryCharged==1||BatteryInfo.batteryCharged==3){
            loadPermission();
        }else {
            showBatteryInfo();
        }

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.question).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_record:
                if (!recordState){
                    // If permissions are missing, this returns false after requesting them.
                    // Recording is then started from onRequestPermissionsResult, which repeats the
                    // memory check below.
                    if (judgmentPermission()){
                        HashMap<String,Object> availableExternalMemory=FileUtils.getAvailableExternalMemory();
                        // Recording starts only when the map holds has_enough_memory set to true.
                        // A missing key is handled like not enough memory.
                        if (availableExternalMemory.containsKey("has_enough_memory") && (boolean) availableExternalMemory.get("has_enough_memory")) {
                            //内存充足直接开始录音
                            mBaliService.startRecord();
                        } else {
                            //内存不足,弹出提示框
                            String currentMemory = (String) availableExternalMemory.get("current_memory");
                            // TextUtils.isEmpty also covers a null current_memory, so the dialog
                            // always gets a non-null string.
                            MemoryNotEnoughDialog.newInstance(TextUtils.isEmpty(currentMemory)?"":currentMemory).show(getSupportFragmentManager(),"memoryInfo");
                        }

                    }
                }else {
                    // Pauses rather than stops; ending the recording is left to the finish screen,
                    // which can send RECORDING_CONTINUE or RECORDING_FINISH back through notify().
                    mBaliService.pauseRecord();
                    startActivity(new Intent(this,RecordSleepFinishActivity.class));
                }
                break;
            case R.id.question:
                startActivity(new Intent(this,RecordTipsActivity.class));
                break;
        }
    }

    /**
     * 检查手机是否插有耳机的提示框
     */
    private void showHeadsetOn(){
        AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The dialog appears only when a wired headset is connected; otherwise nothing is shown.
        if (mAudioManager.isWiredHeadsetOn()){//是否插有耳机
        final Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.sound_collection_dialog);
        ImageView img=dialog.findViewById(R.id.hint_img);
        img.setImageResource(R.drawable.headset_on);
        TextView hintContent=dialog.findViewById(R.id.hint_content);
        hintContent.setText(getResources().getString(R.string.headset_on));
        dialog.show();
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        }

    }

    /**
     * 电量不足的提示框
     */
    private void showBatteryInfo() {
        final Dialog dialog=new Dialog(this,R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sound_collection_dialog);
        ImageView img=dialog.findViewById(R.id.hint_img);
        img.setImageResource(R.drawable.battery_low);
        TextView hintContent=dialog.findViewById(R.id.hint_content);
        hintContent.setText(getResources().getString(R.string.battery_low));
        // Touching outside cannot close this dialog, and the key listener below consumes the back
        // key by returning true. That leaves OK as the only way out, and OK is what leads to
        // loadPermission.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode==KeyEvent.KEYCODE_BACK;
            }
        });
        //点击“确定”按钮后会弹出权限设置提示框
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                loadPermission();
            }
        });
    }
    /**
     * 显示权限设置提示框
     */
    private void loadPermission(){
        String brand = Build.BRAND;//手机的品牌
        // Comparison uses the lower-cased brand, so for example "HONOR" becomes "honor" and
        // matches. The brands huawei, honor, samsung and oppo skip the settings prompt entirely.
        boolean isBrandFilter=TextUtils.equals(brand.toLowerCase(),"huawei") || TextUtils.equals(brand.toLowerCase(), "honor") || TextUtils.equals(brand.toLowerCase(), "samsung") || TextUtils.equals(brand.toLowerCase(), "oppo") ;
        if (!isBrandFilter){
        // open() stores the string "true" under show_hide; any other stored value, or none, lets
        // the dialog show.
        boolean isShow="true".equals(SharedPreferencesManager.getValue("show_hide"));//只弹出一次设置提示框
        if (!isShow){
            // Passing this as the listener routes the dialog's buttons to open() and close()
            // below.
            mPermissionDialog = PermissionDialog.newInstance("", this);
            mPermissionDialog.show(getSupportFragmentManager(), "permissionDialog");
        }
        }
    }

    @Override
    public void onAnalysisStart() {

    }

    /**
     * 权限设置对话框的开启回调,按品牌跳转到权限设置页面
     */
    @Override
    public void open() {
        String brand = Build.BRAND;//手机的品牌
        // Routing by lower-cased brand: redmi and xiaomi open the MIUI permission page, meizu its
        // own page, vivo and any unlisted brand the system settings. huawei, honor, samsung and
        // oppo open nothing, and loadPermission never shows the dialog for them.
        if (TextUtils.equals(brand.toLowerCase(), "redmi") || TextUtils.equals(brand.toLowerCase(), "xiaomi")){
            PermissionPush.gotoMiuiPermission();
        }else if (TextUtils.equals(brand.toLowerCase(), "meizu")){
            PermissionPush.gotoMeizuPermission();
        }else if (TextUtils.equals(brand.toLowerCase(), "huawei") || TextUtils.equals(brand.toLowerCase(), "honor") || TextUtils.equals(brand.toLowerCase(), "samsung") ){
        }
        else if (TextUtils.equals(brand.toLowerCase(), "vivo")){
            PermissionPush.goSystemPermission();
        }else if (TextUtils.equals(brand.toLowerCase(), "oppo") ){
        }else {
            PermissionPush.goSystemPermission();
        }
        // Set on every branch, so the prompt is shown at most once after the user taps open.
        SharedPreferencesManager.setValue("show_hide","true");
    }

    @Override
    public void close() {

    }

    @Override
    public void onAnalysisComplete() {
        // Passes analysis completion on to all watchers with an empty payload.
        WatchedImp.getInstance().notifyWatchers(IssueKey.ANALYSIS_COMPLETE,"");
    }

    @Override
    public void onAnalysisFailed() {
        // Shows the failure to the user here, then tells the other watchers so they can react as
        // well.
        PromptUtils.showToast(getResources().getString(R.string.analysis_failed));
        WatchedImp.getInstance().notifyWatchers(IssueKey.ANALYSIS_ERROR,"");
    }

    @Override
    public void getdbData(List<Integer> list) {

    }

    @Override
    public void getApneaData(ArrayList<HashMap<String, String>> mHashMap) {

    }

    @Override
    public void getThreeMinutesDataFileName(String originPath) {
        // The engine's outputs are kept in AudioDataManager through static setters, so other
        // screens can read them after this activity is gone.
        AudioDataManager.setOriginPath(originPath);
    }

    @Override
    public void getSoundDataFormat(int[] soundDataFormat) {
        AudioDataManager.setSoundDataFormat(soundDataFormat);
    }

    @Override
    public void getSoundQuality(int soundQuality) {
        AudioDataManager.setSoundQuality(soundQuality);
    }

    @Override
    public void getReportData(int[] reportData) {
        AudioDataManager.setReportData(reportData);
    }

    @Override
    public void onRecordStart() {
        // The on-screen back button is hidden while recording; the hardware back key still goes to
        // onBackPressed, which pauses instead of leaving.
        findViewById(R.id.wave_img).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setVisibility(View.GONE);
        recordState = true;
        findViewById(R.id.btn_record).setSelected(true);
        mRecordHint.setText(getResources().getString(R.string.record_hint_text));
        mAnimationDrawable.start();
    }

    @Override
    public void onRecordComplete() {
        findViewById(R.id.back).setVisibility(View.VISIBLE);
        recordState = false;
        findViewById(R.id.btn_record).setSelected(false);
        mRecordHint.setText(getResources().getString(R.string.detect_breathing));
        // isRunning is checked first so stop is only called on a running animation.
        if (mAnimationDrawable.isRunning()) {
            mAnimationDrawable.stop();
        }
    }

    @Override
    public void onRecordPause() {
        // Pause resets the UI exactly as completion does, so the button returns to its
        // start-recording role.
        findViewById(R.id.back).setVisibility(View.VISIBLE);
        recordState = false;
        findViewById(R.id.btn_record).setSelected(false);
        mRecordHint.setText(getResources().getString(R.string.detect_breathing));
        if (mAnimationDrawable.isRunning()) {
            mAnimationDrawable.stop();
        }
    }

    @Override
    public void onRecordFailed() {
        // The same reset as onRecordComplete, but posted with runOnUiThread, so the views are only
        // changed on the main thread whichever thread delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.back).setVisibility(View.VISIBLE);
                recordState = false;
                findViewById(R.id.btn_record).setSelected(false);
                mRecordHint.setText(getResources().getString(R.string.detect_breathing));
                if (mAnimationDrawable.isRunning()) {
                    mAnimationDrawable.stop();
                }
            }
        });
    }

    /**
     * 权限检查
     */
    public boolean judgmentPermission(){//判断有没有获取到录音权限及写权限，如果没有，则申请权限
        // Below API 23 both permissions are granted at install time, so the check returns true.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this,permissions[0])== PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,permissions[1])==PackageManager.PERMISSION_GRANTED){
                return true;
            }else {
                // The request is asynchronous; the answer arrives later in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,permissions,REQUEST_PERMISSION_CODE);
                return false;
            }
        }else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==REQUEST_PERMISSION_CODE){
            // 请求被中断时结果为空,视为未授权
            boolean hasPermission=grantResults.length>0;
            for (int i=0;i<grantResults.length;i++){
                LogUtils.e(TAG,permissions.length+" plus "+grantResults[i]);
                // A single denied entry clears the flag, for example results [GRANTED, DENIED]
                // give false.
                if (grantResults.length<=0 || grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    hasPermission=false;
                }
            }
            if (hasPermission){
                // Same memory check as the record button, because the click that asked for
                // permissions returned without starting.
                HashMap<String,Object> availableExternalMemory=FileUtils.getAvailableExternalMemory();
                if (availableExternalMemory.containsKey("has_enough_memory") && (boolean) availableExternalMemory.get("has_enough_memory")) {
                    //内存充足直接开始录音
                    mBaliService.startRecord();
                } else {
                    //内存不足,弹出提示框
                    String currentMemory = (String) availableExternalMemory.get("current_memory");
                    MemoryNotEnoughDialog.newInstance(TextUtils.isEmpty(currentMemory)?"":currentMemory).show(getSupportFragmentManager(),"memoryInfo");
                }
            }else {
                // Cannot be cancelled, and its only button just dismisses it. Recording is not
                // started, so the user must tap record again, which asks for permissions once
                // more.
                AlertDialog dialog=new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.record_audio_tips_title)).setMessage(getResources().getString(R.string.record_audio_tips_content)).setCancelable(false).create();
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.record_audio_tips_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Handles three keys from WatchedImp; any other key is ignored.
     */
    @Override
    public void notify(IssueKey issueKey, Object obj) {
        if (issueKey== IssueKey.RECORDING_CONTINUE){
            //收到继续录音的通知后继续录音
            mBaliService.startRecord();
        }else if (issueKey== IssueKey.RECORDING_FINISH){
            // Stopping is left to the service; the resulting engine callbacks reset the UI.
            mBaliService.stopRecord();
        }else if (issueKey==IssueKey.RECORDING_PAGE_FINISH){
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d("BaliService","RecordSleepActivity_onNewIntent()");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LogUtils.d("BaliService","RecordSleepActivity_onRestart()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("BaliService","RecordSleepActivity_onStart()");
        // Binds only while no connection has been reported yet. BIND_AUTO_CREATE creates the
        // service if it is not already running.
        if (!bindTag){
            Intent intent=new Intent(this,BaliService.class);
            bindService(intent,myServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("BaliService","RecordSleepActivity_onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d("BaliService","RecordSleepActivity_onPause()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtils.e("1111","hasFocus : "+hasFocus);
        // While recording, the animation follows window focus: it stops when a dialog or another
        // window takes focus and starts again when focus returns. When not recording, focus
        // changes leave it alone.
        if (hasFocus){
            if (recordState){
                if (mAnimationDrawable!=null && !mAnimationDrawable.isRunning()){
                    mAnimationDrawable.start();
                }
            }
        }else {
            if (recordState){
                if (mAnimationDrawable!=null && mAnimationDrawable.isRunning()){
                    mAnimationDrawable.stop();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d("BaliService","RecordSleepActivity_onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WatchedImp.getInstance().removeWatcher(this);
        ActivityManager.getInstance().removeOneActivity(this);
        // The service is released before the unbind below. On the back-key path mBaliService is
        // already null, so release is skipped there.
        if (null!=mBaliService){
            mBaliService.release();
        }
        // Unbinds only if a connection was reported, and resets the flag so the connection is not
        // unbound twice.
        if (bindTag){
            unbindService(myServiceConnection);
            bindTag=false;
        }
        mPermissionDialog=null;
        mBaliService=null;
        myServiceConnection=null;
    }

    @Override
    public void onBackPressed() {
        // When not recording, back tears down the watcher and the binding itself before finishing,
        // so onDestroy later finds bindTag false and mBaliService null.
        if (!recordState) {
            WatchedImp.getInstance().removeWatcher(RecordSleepActivity.this);
            if (bindTag) {
                unbindService(myServiceConnection);
                bindTag = false;
            }
            mBaliService = null;
            myServiceConnection = null;
            finish();
        }else {
            // While recording, back acts like the record button: it pauses and opens the finish
            // screen instead of leaving.
            mBaliService.pauseRecord();
            startActivity(new Intent(this,RecordSleepFinishActivity.class));
        }
    }

    /**
     * Receives the binding result and links the service and this activity in both directions.
     */
    private class MyServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires a local bind in which BaliService hands back its own
            // ServiceBinder.
            BaliService.ServiceBinder serviceBinder= (BaliService.ServiceBinder) service;
            mBaliService= serviceBinder.getService();
            bindTag=true;
            // From here on, record and analysis callbacks from the engine arrive in this activity.
            mBaliService.setEngineListener(RecordSleepActivity.this);
            LogUtils.e(TAG,"success");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; bindTag keeps its value, so onStart does not
            // bind again after a disconnect.
            mBaliService=null;
        }
    }
}
