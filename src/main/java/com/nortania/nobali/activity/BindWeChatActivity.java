/*
 * Binds a phone number to the account behind a WeChat login, whose unionId arrives as an intent
 * extra. The user enters a phone number, requests a code through AppCodeDialog, then submits the
 * number and code with device, channel and location data to loginWechatBindPhoneNumber. A
 * successful code request starts a 60-second countdown, driven by SoftReferenceHandler messages,
 * that keeps the code button disabled. Location comes from the application's shared
 * LocationService, which is registered in onStart with a MyLocationListener holding mAppUserInfo
 * and released in onStop; on Android 6.0+ runtime permissions are requested first. On a 200
 * response the user info is saved and watchers get REGISTER_SUCCESS, unless both declarations are
 * 0, in which case PatientDeclarationInfoDialog must be agreed and its update must succeed first.
 */
package com.nortania.nobali.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.LocationService;
import com.nortania.nobali.R;
import com.nortania.nobali.control.AppCodeListener;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.control.AppUserInfo;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.MyLocationListener;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.handler.SoftReferenceHandler;
import com.nortania.nobali.jpush.JPushUtil;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.UserInfoResponse;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.AppUpdateUtil;
import com.nortania.nobali.utils.InputMethodUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SoftKeyInputHidWidget;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.utils.UpdatePatientDeclarationInfoUtil;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.AppCodeDialog;
import com.nortania.nobali.view.KeyboardLayout;
import com.nortania.nobali.view.PatientDeclarationInfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 功能:第三方登录时绑定手机号
 */
public class BindWeChatActivity extends BaseActivity implements View.OnClickListener, SoftReferenceHandler.MsgCallback, Watcher {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to results
     * that carry this value.
     */
    private final int SDK_PERMISSION_REQUEST = 127;

    private SoftReferenceHandler mHandler;

    private TextView mGetAuthCode;      //获取验证码

    private EditText mPhoneEdit;    //手机号

    private EditText mAuthCodeEdit;   //验证码

    /**
     * WeChat unionId from the launching intent; register sends it as an empty string when it is
     * missing.
     */
    private String unionId;

    private String channel;      //应用市场

    private String channelShort;

    /**
     * Holds the channel and the location fields; the same instance is handed to MyLocationListener
     * in onStart and read by register when it builds the request.
     */
    private AppUserInfo mAppUserInfo;   //获取用户信息

    private AppCodeDialog mAppCodeDialog;   //获取验证码弹框

    private MyLocationListener mListener;
    private LocationService locationService;

    private String permissionInfo;

    private KeyboardLayout mKeyboardLayout;
    private ScrollView mScrollView;

    private ImageView personIcon;

    public static final int UPDATE_TIME = 0;
    /**
     * Seconds left in the code countdown; each tick in handleMessage shows the value and then
     * decrements it.
     */
    private int mSurplusTime = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_wechat_activity);
        // Registers this screen for notify callbacks; removeWatcher in onDestroy undoes this, so
        // the two calls must stay paired.
        WatchedImp.getInstance().addWatcher(this);
        initViews();
    }

    public void initViews(){
        Intent intent = getIntent();    //微信登录返回的数据
        if(intent != null){
            unionId = intent.getStringExtra("unionId");
        }
        mKeyboardLayout = (KeyboardLayout) findViewById(R.id.root_view);
        mScrollView = (ScrollView) findViewById(R.id.scroll_ll);

        TextView registerNext = findViewById(R.id.register_next);
        registerNext.setText(getString(R.string.user_register3));

        //应用市场
        channel = SystemUtils.getAppMetaData(this, "UMENG_CHANNEL");
        if (!TextUtils.isEmpty(channel)) {
            LogUtils.d("channel", "channel : " + channel);
        }
        mAppUserInfo = new AppUserInfo();      //保存用户信息
        mAppUserInfo.setChannel(channel);
        mPhoneEdit = findViewById(R.id.register_phone_edit);
        mAuthCodeEdit = findViewById(R.id.register_auth_code_edit);
        mGetAuthCode = findViewById(R.id.get_auth_code);
        personIcon = findViewById(R.id.person_icon);
        String sex = UserManger.getValue("sex");
        // Only the exact value "1" picks the female head image; any other value, including null,
        // gets the default image.
        if("1".equals(sex)) {
            personIcon.setImageResource(R.drawable.user_center_head_female);
        }else{
            personIcon.setImageResource(R.drawable.user_center_head);
        }

        // Countdown messages sent through this handler come back to handleMessage, the MsgCallback
        // this class implements.
        mHandler = new SoftReferenceHandler(this);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.question).setOnClickListener(this);
        findViewById(R.id.get_auth_code).setOnClickListener(this);
        findViewById(R.id.register_next).setOnClickListener(this);
        // Uses mKeyboardLayout and mScrollView, so it must run after the findViewById calls above.
        addLayoutListener();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.register_next:    //注册
                // On invalid input the button stays enabled, so the user can correct the input and
                // retry.
                if (!checkInputIsNull()) {
                    break;
                }
                InputMethodUtils.hideSoftInput(BindWeChatActivity.this);
                //防止连续点击
                findViewById(R.id.register_next).setEnabled(false);
                // register re-enables the button on each failure path. On success the screen
                // finishes, or the declaration dialog takes over while the button is still
                // disabled.
                register();
                break;
            case R.id.get_auth_code:    //获取验证码
                if (!TextUtils.isEmpty(mPhoneEdit.getText().toString())) {
                    // Only the first digit and a minimum length of 11 are checked: "13800000000"
                    // passes, "1380000" and "23800000000" fail, and a 12-digit "138000000001" also
                    // passes.
                    if (!mPhoneEdit.getText().toString().startsWith("1") || mPhoneEdit.getText().toString().length() < 11) {
                        PromptUtils.showToast(getResources().getString(R.string.phone_not_correct));
                        return;
                    }
                    showAppCodeDialog();
                } else {
                    PromptUtils.showToast(getResources().getString(R.string.please_input_phonenumber));
                }
                break;
        }
    }

    /**
     * Returns true only when the phone is non-empty, starts with 1 and has at least 11 characters,
     * and a code was entered. The first failed check shows its toast and returns false, so true
     * means the input is usable.
     */
    private boolean checkInputIsNull() {
        if (TextUtils.isEmpty(mPhoneEdit.getText().toString())) {
            PromptUtils.showToast(getResources().getString(R.string.phone_cannot_null));
            return false;
        }
        if (!mPhoneEdit.getText().toString().startsWith("1") || mPhoneEdit.getText().toString().length() < 11) {
            PromptUtils.showToast(getResources().getString(R.string.phone_not_correct));
            return false;
        }
        if (TextUtils.isEmpty(mAuthCodeEdit.getText().toString())) {
            PromptUtils.showToast(getResources().getString(R.string.authcode_cannot_null));
            return false;
        }
        return true;
    }

    private void startUpdateTime() {
        mHandler.sendEmptyMessage(UPDATE_TIME);
        // The message above is only queued, so this reset to 60 is in place before the first tick
        // reads the value.
        mSurplusTime = 60;
        // Selected plus disabled marks the button as counting down, until handleMessage restores
        // both states at zero.
        mGetAuthCode.setSelected(true);
        mGetAuthCode.setEnabled(false);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE_TIME:
                // Starting from 60, ticks one second apart show 60, 59 … 1. The tick that finds 0
                // re-enables the button and restores its label, about 60 seconds after the start.
                if (mSurplusTime > 0) {
                    mGetAuthCode.setText(mSurplusTime + "");
                    mSurplusTime = mSurplusTime - 1;
                    mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
                } else {
                    mGetAuthCode.setEnabled(true);
                    mGetAuthCode.setSelected(false);
                    mGetAuthCode.setText(getResources().getString(R.string.get_auth_code));
                }
                break;
        }
    }

    /**
     * The dialog gets the phone number and the tag "app_code". Only codeSuccess starts the
     * countdown; a failure leaves the code button usable.
     */
    private void showAppCodeDialog() {
        mAppCodeDialog = AppCodeDialog.newInstance(new AppCodeListener() {
            @Override
            public void codeSuccess() {
                startUpdateTime();
            }

            @Override
            public void codeFailure() {
            }
        }, mPhoneEdit.getText().toString(), "app_code");
        mAppCodeDialog.show(getSupportFragmentManager(), "app_code");
    }

    private void register() {
        // Returns before any request is made and re-enables the button that onClick disabled.
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            findViewById(R.id.register_next).setEnabled(true);
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("name", mPhoneEdit.getText().toString());
        paramsMap.put("code", mAuthCodeEdit.getText().toString());
        paramsMap.put("idfa", SystemUtils.getMacFromHardware());
        paramsMap.put("channelShort", TextUtils.isEmpty(channelShort) ? "" : channelShort);
        paramsMap.put("unionId",  TextUtils.isEmpty(unionId) ? "" : unionId);
        if (mAppUserInfo != null) {
            LogUtils.setIsWriteDisk(true);
            // Each location value that is null or empty is sent as "", so every key is present.
            // The channel is sent as stored.
            paramsMap.put("longitude", TextUtils.isEmpty(mAppUserInfo.getLongitude()) ? "" : mAppUserInfo.getLongitude());
            paramsMap.put("latitude", TextUtils.isEmpty(mAppUserInfo.getLatitude()) ? "" : mAppUserInfo.getLatitude());
            paramsMap.put("address", TextUtils.isEmpty(mAppUserInfo.getAddress()) ? "" : mAppUserInfo.getAddress());
            paramsMap.put("country", TextUtils.isEmpty(mAppUserInfo.getCountry()) ? "" : mAppUserInfo.getCountry());
            paramsMap.put("province", TextUtils.isEmpty(mAppUserInfo.getProvince()) ? "" : mAppUserInfo.getProvince());
            paramsMap.put("city", TextUtils.isEmpty(mAppUserInfo.getCity()) ? "" : mAppUserInfo.getCity());
            paramsMap.put("area", TextUtils.isEmpty(mAppUserInfo.getArea()) ? "" : mAppUserInfo.getArea());
            paramsMap.put("channel", mAppUserInfo.getChannel());
        }
        paramsMap.put("version", AppInfoUtils.getVersionName());
        paramsMap.put("phoneBrand", SystemUtils.getDeviceBrand());
        paramsMap.put("phoneModel", SystemUtils.getSystemModel() + " Android" + SystemUtils.getSystemVersion());
        // The request runs on the io scheduler, and the callbacks below run on the main thread, so
        // they may touch views.
        ApiManager.getApiService().loginWechatBindPhoneNumber(HttpParamsUtil.getSignParams(paramsMap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserInfoResponse>() {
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
                        // Any error re-enables the button, so the user can submit again.
                        findViewById(R.id.register_next).setEnabled(true);
                        dismissProgressDialog();
                        PromptUtils.showToast(getResources().getString(R.string.register_error));
                    }

                    @Override
                    public void onNext(final UserInfoResponse response) {
                        dismissProgressDialog();
                        if (response.code.equals("200")) {
                            //两项声明都未同意时先弹出患者声明
                            if (response.declarationOne == 0 && response.declarationTwo == 0) {
                                // User info is not saved yet. It is passed along and saved only
                                // after the declaration update succeeds.
                                showPatientDeclarationDialog(response.declarationUpDate,response);
                            } else {
                                saveUserInfoResponse(response);
                                AppUpdateUtil.backLoadPopData();
                                // Watchers receive "bindWeChat". This class's own notify ignores
                                // that value, so the explicit finish below is what closes the
                                // screen.
                                WatchedImp.getInstance().notifyWatchers(IssueKey.REGISTER_SUCCESS, "bindWeChat");
                                PromptUtils.showToast(getResources().getString(R.string.register_bind_success));
                                finish();

                            }
                        } else {
                            PromptUtils.showToast(getResources().getString(R.string.register_error));
                            findViewById(R.id.register_next).setEnabled(true);
                        }
                    }
                });
    }

    /**
     * Stores the whole response in UserManger, then sets the push alias to response.data.name when
     * that is non-empty.
     */
    private void saveUserInfoResponse(UserInfoResponse response) {
        UserManger.setUserInfo(response);
        if (response != null  && response.data != null) {
            String phone = response.data.name;
            LogUtils.d("1111", "phone:" + phone);
            if (!TextUtils.isEmpty(phone)) {
                JPushUtil.setAlias(BaseApplication.getBaseApplication(),phone);
            }
        }
    }

    private PatientDeclarationInfoDialog mPatientDeclarationInfoDialog = null;

    /**
     * A dialog that is still showing is detached from its listener and dismissed first, so only
     * one declaration dialog is live and a stale one cannot start a second update.
     */
    private void showPatientDeclarationDialog(final String declarationUpDate, final UserInfoResponse userInfoResponse) {
        if (mPatientDeclarationInfoDialog != null) {
            mPatientDeclarationInfoDialog.setListener(null);
            mPatientDeclarationInfoDialog.dismiss();
        }
        mPatientDeclarationInfoDialog = PatientDeclarationInfoDialog.newInstance(new AppExitListener() {
            @Override
            public void exit() {
                // Agreeing sends the update with the token from the bind response. The user is
                // treated as registered only in resSuccess, which saves the info, notifies
                // watchers and finishes.
                UpdatePatientDeclarationInfoUtil.UpdatePatientDeclarationInfo(userInfoResponse.data.token, BindWeChatActivity.this ,new UpdatePatientDeclarationInfoUtil.UpdatePatientDeclarationListener(){
                    @Override
                    public void resError() {
                        PromptUtils.showToast(getResources().getString(R.string.net_dialog_net_info));
                    }
                    @Override
                    public void resSuccess() {
                        if (mPatientDeclarationInfoDialog!=null){
                            mPatientDeclarationInfoDialog.dismiss();
                        }
                        saveUserInfoResponse(userInfoResponse);
                        AppUpdateUtil.backLoadPopData();
                        WatchedImp.getInstance().notifyWatchers(IssueKey.REGISTER_SUCCESS, "bindWeChat");
                        PromptUtils.showToast(getResources().getString(R.string.register_bind_success));
                        finish();
                    }
                });
            }
            @Override
            public void cancel() {
            }
        }, declarationUpDate);
        mPatientDeclarationInfoDialog.show(getSupportFragmentManager(), "patient_declarationinfo_dialog");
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
    protected void onStart() {
        super.onStart();
        // locationService is cleared by onStop, so this block runs on every start of this
        // instance.
        if (locationService == null) {
            locationService = BaseApplication.getBaseApplication().locationService;
            //获取locationservice实例，建议应用中只初始化1个location实例，然后使用，可以参考其他示例的activity，都是通过此种方式获取locationservice实例的
            mListener = new MyLocationListener(mAppUserInfo);
            //注册监听
            locationService.registerListener(mListener);
            locationService.setLocationOption(locationService.getDefaultLocationClientOption());
            // Location starts right away only when both location permissions are already granted,
            // or below 6.0 where none are requested at runtime. Otherwise it waits for
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //6.0才用动态权限
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestMissingPermissions();
                } else {
                    locationService.start();
                }
            } else {
                locationService.start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing locationService lets the next onStart register a new listener and restart
        // location.
        if (locationService != null && mListener != null) {
            locationService.unregisterListener(mListener); //注销掉监听
            locationService.stop(); //停止定位服务
            locationService = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAppCodeDialog = null;
        mKeyboardLayout = null;
        WatchedImp.getInstance().removeWatcher(this);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionsList = new ArrayList<>();
            //定位、存储和电话状态权限
            String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
            String coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION;
            String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            String phoneState = Manifest.permission.READ_PHONE_STATE;
            if (checkSelfPermission(fineLocation) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(fineLocation);
            }
            if (checkSelfPermission(coarseLocation) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(coarseLocation);
            }
            if (addPermission(permissionsList, writeStorage)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissionsList, phoneState)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }
            if (permissionsList.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SDK_PERMISSION_REQUEST) {
            // Location starts only when fine and coarse location are both granted, whichever of
            // them this request asked for. Storage and phone state results are ignored.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // locationService is null once onStop has run, so a result that arrives after the
                // screen stopped starts nothing; onStart checks the permissions again.
                if (locationService != null) {
                    locationService.start();
                }
            }
        }
    }

    @Override
    public void notify( IssueKey key, Object data) {
        //如果登录了，退出页面
        if (key == IssueKey.LOGIN_SUCCESS && UserManger.isLogin() && "login_success".equals(data)) {
            finish();
        }
        // REGISTER_SUCCESS closes this screen only for "reset_password" or "register". The
        // "bindWeChat" value this screen sends itself matches neither.
        if (key == IssueKey.REGISTER_SUCCESS && UserManger.isLogin() && ("reset_password".equals(data) || "register".equals(data))) {
            finish();
        }
    }

    public void addLayoutListener() {
        // Scrolls the form to the bottom each time the keyboard becomes active; a hide event does
        // nothing.
        mKeyboardLayout.setKeyboardListener(new KeyboardLayout.KeyboardLayoutListener() {
            @Override
            public void onKeyboardStateChanged(boolean isActive, int keyboardHeight) {
                if (isActive) {
                    scrollToBottom();
                }
            }
        });
    }

    private void scrollToBottom() {
        // The scroll runs 100 ms after the keyboard event rather than inside it.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The target is the view's bottom plus the status bar height, which lies past the
                // end of the content. ScrollView clamps it, so the view lands at its lowest
                // position.
                mScrollView.smoothScrollTo(0, mScrollView.getBottom() + SoftKeyInputHidWidget.getStatusBarHeight(BindWeChatActivity.this));
            }
        }, 100);
    }
}
