/*
 * Collects a device or trial application form, checks it, requires camera permission and a passed
 * RPSDK real-person check, then posts signed parameters to one of two endpoints picked by
 * requestType. The intent extras set the mode and report id in initViews. Tapping next runs
 * checkNull, then judgmentPermission. If permission is missing, the flow resumes in
 * onRequestPermissionsResult. startFaceVerification fetches a bizId and token, runs RPSDK, and
 * calls postData when the check passes. The reason picker and the province/city/area picker each
 * load their data once and are built once. The address selection fills the name fields that
 * getRequestParams reads when building the request.
 */
package com.nortania.nobali.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import rpsdk.RPSDK;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.nortania.nobali.R;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.response.ConfigInfoBean;
import com.nortania.nobali.response.FaceVerifyBean;
import com.nortania.nobali.response.ProvinceDataBean;
import com.nortania.nobali.utils.InputMethodUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.CommonMessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 申请设备
 */
public class RequestDeviceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both places
     * must use this same value.
     */
    public static final int REQUEST_PERMISSION_CODE = 1;
    private TextView nameView;
    private TextView mReason, mSSGAddress;
    private EditText mUserName, mAddress, mReceiver, mReceiverPhone;
    private FrameLayout mainLayout;
    /**
     * Stays -1 when the intent lacks the extra, which makes initViews finish the activity. A value
     * of 0 shows the reason row and submits through postSbsc. A value of 1 hides the row and
     * submits through postSjsq. Any other value hides the row, and postData then sends nothing.
     */
    private int requestType = -1;
    /**
     * Replaced by the intent's string extra, which can be null; getRequestParams turns null or
     * empty into "".
     */
    private String brId = "-1";
    /**
     * The area, city and province id and name fields are written only by the address picker's
     * selection callback. Only the names are put into the request, and the ids are only logged.
     * Until a selection is made, the names stay null and go into the map as null values.
     */
    private String areaId;
    private String areaName;
    private String cityId;
    private String cityName;
    private String provinceId;
    private String provinceName;
    /**
     * Set to "0" on every tap of the next button and sent as the "authentication" parameter.
     */
    private String mAuthentication = "0";
    /**
     * Filled from the face-verify response before RPSDK starts, so a submission after a passed
     * check carries it.
     */
    public String bizId;
    /**
     * Set true only after RPSDK reports a pass. While it is true, later submits in this activity
     * skip the face check. onDestroy clears it.
     */
    private boolean hasAuthenticationShiren;
    private boolean hasAuthenticationCredit;
    /**
     * Only index 0 is checked in judgmentPermission, but the whole array is passed to the request.
     */
    private String[] permissions = {Manifest.permission.CAMERA};

    /**
     * Each picker is built on first use and then reused, so its data is bound only once.
     */
    private OptionsPickerView pvOptions, pvCustomOptions;
    /**
     * Province tree cached in SharedPreferences. When it is null, the address picker downloads the
     * tree from the server instead.
     */
    private List<ProvinceDataBean.ProvinceBean> mLocalData;
    /**
     * Built on the first dialog only, so a later showMessageDialog call shows the first message
     * again rather than its new argument.
     */
    private ArrayList<String> descArray;
    private CommonMessageDialog mCommonMessageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_device_layout);
        initViews();
        initClickListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads only when nothing is held yet, so returning to the activity does not reload. If
        // the preferences hold no tree, the field stays null.
        if (mLocalData == null) {
            mLocalData = SharedPreferencesManager.getProvinceBean(this);
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the extra is absent, which drives the check below.
            requestType = intent.getIntExtra("REQUEST_DEVICE", -1);
            brId = intent.getStringExtra("BR_ID");//呼吸检测报告ID
            LogUtils.d("1111", "brId: " + brId);
            LogUtils.d("1111", "requestType: " + requestType);
        }
        // finish() only schedules the close, so the view setup below still runs for this instance.
        if (requestType == -1) {
            finish();
        }
        nameView = (TextView) findViewById(R.id.name);
        // The reason row's visibility is what checkNull later uses to decide whether a reason is
        // required.
        if (requestType == 0) {
            nameView.setText(getText(R.string.button_sqsbsc));
            findViewById(R.id.device_request_reason_layout).setVisibility(View.VISIBLE);
        } else {
            nameView.setText(getText(R.string.button_sqsj));
            findViewById(R.id.device_request_reason_layout).setVisibility(View.GONE);
        }
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mUserName = (EditText) findViewById(R.id.device_request_username_edit);
        mReason = (TextView) findViewById(R.id.device_request_reason_text);
        mSSGAddress = (TextView) findViewById(R.id.device_request_address1);
        mAddress = (EditText) findViewById(R.id.device_request_address_edit);
        mReceiver = (EditText) findViewById(R.id.device_request_receive_name_edit);
        mReceiverPhone = (EditText) findViewById(R.id.device_request_receive_phone_edit);
        // Runs after the views are found, because it writes into mReceiverPhone.
        initData();
    }

    private void initData() {
        // The stored value under "name" is used to prefill the receiver phone field, but only when
        // it is non-empty.
        String phone = UserManger.getValue("name");
        if (!TextUtils.isEmpty(phone)) {
            mReceiverPhone.setText(phone);
        }
    }

    /**
     * 初始化事件监听器
     */
    private void initClickListener() {
        mReason.setOnClickListener(this);
        mSSGAddress.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.request_next).setOnClickListener(this);
        // Mirrors the user name into the receiver field on each non-empty change, overwriting any
        // receiver text typed earlier. Clearing the name leaves the receiver field unchanged.
        mUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!TextUtils.isEmpty(charSequence)) {
                    mReceiver.setText(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public boolean judgmentPermission() {//判断是否具备相机权限，没有则申请
        // Below API 23 the permission is granted at install, so the method returns true at once.
        // On newer versions it requests the permission and returns false, and the flow continues
        // in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.device_request_address1://地址选择
                showProvinceCityAreaPicker();
                break;
            case R.id.device_request_reason_text://申请理由
                showConfigInfo();
                break;
            case R.id.request_next:
                // Order matters: the form is validated first, then the permission. With the
                // permission held, submission goes direct if the face check already passed this
                // session; otherwise the face check runs first.
                if (checkNull()) {
                    mAuthentication = "0";
                    if (judgmentPermission()) {//判断是否具备了相机权限
                        if (hasAuthenticationShiren) {//已通过实人认证,不用再进行人脸验证
                            postData();
                        } else {
                            startFaceVerification();
                        }
                    }
                }
                break;
        }
    }

    private boolean checkNull() {
        // Checks run top to bottom, and only the first failure is shown as a toast.
        if (TextUtils.isEmpty(mUserName.getText().toString())) {
            PromptUtils.showToast(getString(R.string.device_request_username_tips));
            return false;
        }
        // The reason is required only in mode 0, where initViews made its row visible.
        if (findViewById(R.id.device_request_reason_layout).getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(mReason.getText().toString())) {
                PromptUtils.showToast(getString(R.string.device_request_reason_tips));
                return false;
            }
        }
        if (TextUtils.isEmpty(mSSGAddress.getText().toString())) {
            PromptUtils.showToast(getString(R.string.device_request_address1_tips));
            return false;
        }
        if (TextUtils.isEmpty(mAddress.getText().toString())) {
            PromptUtils.showToast(getString(R.string.device_request_address2_tips));
            return false;
        }
        if (TextUtils.isEmpty(mReceiver.getText().toString())) {
            PromptUtils.showToast(getString(R.string.device_request_receive_name_tips));
            return false;
        }
        if (TextUtils.isEmpty(mReceiverPhone.getText().toString())) {
            PromptUtils.showToast(getString(R.string.device_request_receive_phone_tips));
            return false;
        }
        // The phone must start with "1" and have at least 11 characters. For example,
        // "12345678901" passes, while "1234567" (7 chars) and "22345678901" fail with the same
        // toast.
        if (!(!TextUtils.isEmpty(mReceiverPhone.getText().toString()) && mReceiverPhone.getText().toString().startsWith("1") && mReceiverPhone.getText().toString().length() >= 11)) {
            PromptUtils.showToast(getString(R.string.device_request_receive_phone_tips));
            return false;
        }
        return true;
    }

    private void postData() {
        // Mode 1 posts a trial application and mode 0 posts a device application. Any other mode
        // sends nothing.
        switch (requestType) {
            case 1:
                postSjsq();
                break;
            case 0:
                postSbsc();
                break;
            default:
                break;
        }
    }

    private HashMap<String, String> getRequestParams() {
        // Always builds a fresh map from the current form. Province, city and area come from the
        // last picker selection rather than from the text view.
        HashMap<String, String> map = new HashMap<>();
        // The report id arrives from the previous screen and may be null; it is sent as "" in that
        // case.
        String breathReportId = TextUtils.isEmpty(brId) ? "" : brId;//前一个页面的呼吸检测报告ID
        String applyUserId = UserManger.getValue("uid");//申请人
        String applyUserName = mUserName.getText().toString();//使用人
        String applyReason = mReason.getText().toString();//申请理由
        String receiverName = mReceiver.getText().toString();//联系人
        String receiverMobile = mReceiverPhone.getText().toString();//联系手机号
        String province = provinceName;
        String city = cityName;
        String area = areaName;
        String address = mAddress.getText().toString();
        String authentication = mAuthentication;//是否认证

        map.put("breathReportId", breathReportId);
        map.put("applyUserId", applyUserId);
        map.put("applyUserName", applyUserName);
        map.put("applyReason", applyReason);
        map.put("receiverName", receiverName);
        map.put("receiverMobile", receiverMobile);
        map.put("receiverProvice", province);
        map.put("receiverCity", city);
        map.put("receiverArea", area);
        map.put("receiverAddress", address);
        // The device address, authentication record and apply status are fixed values and do not
        // come from the form.
        map.put("address", "");//设备地址
        map.put("authentication", authentication);//是否认证
        map.put("authenticationRecord", "");//认证记录
        map.put("applyStatus", "0");//申请状态
        // bizId is empty until startFaceVerification has received one.
        map.put("bizId", TextUtils.isEmpty(bizId) ? "" : bizId);
        LogUtils.d("1111", "hash data: " + map);
        return map;
    }

    private void showMessageDialog(String infos) {
        // Only the first call fills the list, so the title and the first server message persist
        // across later calls.
        if (descArray == null) {
            descArray = new ArrayList<String>();
            descArray.add(0, "提交成功");
            descArray.add(1, infos);
        }
        // Confirming the dialog closes the activity; cancelling leaves the user on the form.
        mCommonMessageDialog = CommonMessageDialog.newInstance(new AppExitListener() {
            @Override
            public void exit() {
                finish();
            }

            @Override
            public void cancel() {

            }
        }, descArray);
        mCommonMessageDialog.show(getSupportFragmentManager(), "common_tips");
    }

    /**
     * 提交设备申请（requestType 为 0）
     */
    private void postSbsc() {
        HashMap<String, String> map = getRequestParams();
        if (map == null || map.size() == 0) {
            return;
        }
        // The token is sent as a Bearer header and the form map is signed. The request runs on the
        // IO scheduler, and the callbacks run on the main thread so they can touch views and
        // dialogs.
        ApiManager.getApiService()
                .usersDeviceApplySave("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(map))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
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
                        PromptUtils.showToast(getString(R.string.device_request_fail));
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        dismissProgressDialog();
                        // A code of "0" means success and shows the dialog. Any other code shows
                        // the server message, or the generic failure text when the message is
                        // empty.
                        if (response != null && "0".equals(response.code)) {
                            showMessageDialog(TextUtils.isEmpty(response.message) ? "" : response.message);
                        } else {
                            PromptUtils.showToast(TextUtils.isEmpty(response.message) ? getString(R.string.device_request_fail) : response.message);
                        }
                    }
                });
    }

    /**
     * 提交试用申请（requestType 为 1）
     */
    private void postSjsq() {
        HashMap<String, String> map = getRequestParams();
        if (map == null || map.size() == 0) {
            return;
        }
        // Same pipeline as postSbsc but against the trial endpoint.
        ApiManager.getApiService()
                .usersTryApplySave("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(map))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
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
                        PromptUtils.showToast(getString(R.string.device_request_fail));
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        dismissProgressDialog();
                        // Success here toasts and closes the activity at once, instead of showing
                        // the confirmation dialog.
                        if ("0".equals(response.code)) {
                            PromptUtils.showToast(getString(R.string.device_request_success));
                            finish();
                        } else {
                            PromptUtils.showToast(TextUtils.isEmpty(response.message) ? getString(R.string.device_request_fail) : response.message);
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE://相机权限申请
                // Starts as denied when no results came back; for example, an empty array yields
                // true and shows the camera toast.
                boolean flagDenied = grantResults.length <= 0;//是否拒绝权限
                // An empty result (the request was interrupted) or a single entry that is not
                // PERMISSION_GRANTED is enough to mark the request as denied.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        flagDenied = flagDenied || false;
                    } else {
                        flagDenied = flagDenied || true;
                    }
                }
                // Once any entry sets the flag, it stays true. So [GRANTED] proceeds, while
                // [GRANTED, DENIED] is treated as denied.
                if (flagDenied) {
                    PromptUtils.showToast(getString(R.string.camera_permission));
                } else {//具备了权限，可以进行实名认证
                    // Resumes the same branch as the next button, so a grant continues the
                    // submission without a second tap.
                    if (hasAuthenticationShiren) {//已通过实人认证,不用进行人脸验证
                        postData();
                    } else {
                        startFaceVerification();
                    }
                }
                break;
        }
    }

    /*
    * 获取token/bizId
    */
    private void startFaceVerification() {
        // The token request carries no fields of its own; only the signing step adds parameters.
        HashMap<String, String> hashMap = new HashMap<>();

        ApiManager.getApiService()
                .getFaceVerifyToken("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(hashMap))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FaceVerifyBean>() {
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
                        PromptUtils.showToast(getString(R.string.device_request_fail));
                    }

                    @Override
                    public void onNext(FaceVerifyBean bean) {
                        dismissProgressDialog();
                        // This endpoint reports success as "200", unlike the "0" used by the other
                        // calls here.
                        if (!("200".equals(bean.code))) {
                            PromptUtils.showToast(TextUtils.isEmpty(bean.message) ? getString(R.string.device_request_fail) : bean.message);
                            return;//获取bizId 失败，返回
                        }
                        // The bizId and the token must both be present. Without the token RPSDK
                        // cannot start, and without the bizId the later submission would send it
                        // empty.
                        if (bean.getData() == null || TextUtils.isEmpty(bean.getData().getBizId()) || TextUtils.isEmpty(bean.getData().getToken())) {
                            PromptUtils.showToast(TextUtils.isEmpty(bean.message) ? getString(R.string.device_request_fail) : bean.message);
                            return;//获取bizId 失败，返回
                        }
                        // Stored before RPSDK starts, so the postData call inside the listener
                        // reads it through getRequestParams.
                        bizId = bean.getData().getBizId();
                        // 用服务器给的token做实人认证, 通过后提交申请
                        RPSDK.start(bean.getData().getToken(), RequestDeviceActivity.this, new RPSDK.Listener() {
                            @Override
                            public void onResult(boolean passed) {
                                // A pass sets the session flag before submitting, so later
                                // submissions skip the face check. A failure only toasts and
                                // leaves the form as it was.
                                if (passed) {
                                    hasAuthenticationShiren = true;
                                    postData();
                                } else {
                                    PromptUtils.showToast(getString(R.string.device_request_fail));
                                }
                            }
                        });
                    }
                });
    }

    /*========== 申请理由 start ==========*/
    private void showConfigInfo() {
        InputMethodUtils.hideSoftInput(mReason);
        // Fetches only while the picker is unbuilt. A failed or non-"0" fetch leaves it unbuilt,
        // so the next tap fetches again.
        if (pvCustomOptions == null) {
            // The config id sent depends on SystemUtils.isZh(), which picks between the two reason
            // lists.
            String id = "3";//中文版
            if (!SystemUtils.isZh()) {//英文版
                id = "4";
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", id);
            ApiManager.getApiService().getConfigInfo(HttpParamsUtil.getSignParams(map))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ConfigInfoBean>() {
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
                        }

                        @Override
                        public void onNext(ConfigInfoBean bean) {
                            dismissProgressDialog();
                            // A non-"0" code returns silently, without a toast, and no picker
                            // appears.
                            if (!"0".equals(bean.code)) {
                                return;
                            }
                            // Replaces the default empty list with the server list before the
                            // picker is built from it.
                            configItems = bean.getConfig();
                            showCustomOptionPicker();
                        }
                    });
        } else {
            showCustomOptionPicker();
        }
    }

    /**
     * 申请理由
     */
    private List<String> configItems = new ArrayList<>();

    private void showCustomOptionPicker() {//条件选择器
        // An empty or null list means nothing to choose, so no picker is shown.
        if (configItems == null || configItems.size() == 0) {
            return;
        }
        //选项选择器
        if (pvCustomOptions == null) {
            int lineColor = getResources().getColor(R.color.text_blue_color);
            // Built with the list as it stands now. setPicker runs only here, so later changes to
            // configItems are not rebound.
            pvCustomOptions = new OptionsPickerBuilder(RequestDeviceActivity.this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    //返回的分别是三个级别的选中位置
                    String opt1tx = configItems.get(options1);
                    // options1 indexes configItems directly, since this picker has a single level.
                    mReason.setText(TextUtils.isEmpty(opt1tx) ? "" : opt1tx);
                    LogUtils.d("1111", "opt1tx: " + opt1tx);
                }
            }).setOutSideCancelable(false)
                    .setDividerColor(lineColor)//设置分割线的颜色
                    .setTextColorCenter(lineColor)//设置选中项文字颜色
                    .setContentTextSize(16)
                    .setSubCalSize(15)
                    .setDecorView(mainLayout)//非dialog模式下,设置ViewGroup, pickerview将会以塞入该ViewGroup底部.
                    .build();
            pvCustomOptions.setPicker(configItems);
        }
        pvCustomOptions.show();
    }
    /*========== 地址选择 start ==========*/
    private void showProvinceCityAreaPicker() {//地址选择
        InputMethodUtils.hideSoftInput(mSSGAddress);
        // Three paths: an existing picker is simply shown; cached data builds the picker locally;
        // otherwise the tree is downloaded, shown and saved.
        if (pvOptions == null) {
            if (mLocalData == null) {
                ApiManager.getApiService().getProvinceCityAreaAllInfo(HttpParamsUtil.getSignParams(new HashMap<String, String>()))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ProvinceDataBean>() {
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
                            }

                            @Override
                            public void onNext(ProvinceDataBean bean) {
                                dismissProgressDialog();
                                // A non-"0" code returns without a toast, and the picker is not
                                // built, so the next tap downloads again.
                                if (!"0".equals(bean.code)) {
                                    return;
                                }
                                initJsonData(bean.getResult());
                                showPickerView();
                                // Saving the tree lets onStart of a later activity instance pick
                                // it up, avoiding the download.
                                SharedPreferencesManager.putProvinceBean(RequestDeviceActivity.this, bean.getResult());
                            }
                        });
            } else {
                initJsonData(mLocalData);
                showPickerView();
            }
        } else {
            showPickerView();
        }
    }

    /**
     * 地址选择
     */
    private List<ProvinceDataBean.ProvinceBean> options1Items = new ArrayList<>();//省
    /**
     * The three lists run in parallel: options2Items.get(p) holds the cities of province p.
     * options3Items.get(p).get(c) holds the areas of city c in that province.
     */
    private List<List<ProvinceDataBean.CityBean>> options2Items = new ArrayList<>();//市
    private List<List<List<ProvinceDataBean.AreaBean>>> options3Items = new ArrayList<>();//地区

    private void initJsonData(List<ProvinceDataBean.ProvinceBean> data) {//解析获取省市区数据
        // The province list is replaced, but the city and area lists are only appended to. This is
        // called right before the picker is built, and later taps skip it once pvOptions exists.
        options1Items = data;
        // Null data returns early, leaving the city and area lists unchanged.
        if (options1Items == null) {
            return;
        }
        //遍历省份
        for (int i = 0; i < options1Items.size(); i++) {
            //该省的城市列表（第二级）
            List<ProvinceDataBean.CityBean> cityList = new ArrayList<>();
            //该城市的所有地区列表
            List<List<ProvinceDataBean.AreaBean>> province_AreaList = new ArrayList<>();
            //遍历城市
            for (int c = 0; c < options1Items.get(i).getCities().size(); c++) {
                // Example: a province with cities X (areas a, b) and Y (no areas) adds [X, Y] to
                // options2Items and [[a, b], []] to options3Items.
                cityList.add(options1Items.get(i).getCities().get(c));
                //该城市对应地区所有数据
                List<ProvinceDataBean.AreaBean> areaList = new ArrayList<>();
                //遍历地区
                for (int a = 0; a < options1Items.get(i).getCities().get(c).getCounties().size(); a++) {
                    areaList.add(options1Items.get(i).getCities().get(c).getCounties().get(a));
                }
                //添加城市对应地区列表
                province_AreaList.add(areaList);
            }
            /**
             * 添加城市数据
             */
            options2Items.add(cityList);
            /**
             * 添加地区数据
             */
            options3Items.add(province_AreaList);
        }
    }

    /*选择省市区*/
    private void showPickerView() {// 弹出选择器
        // The picker gets its three parallel lists once, at build time.
        if (pvOptions == null) {
            int lineColor = getResources().getColor(R.color.text_blue_color);
            pvOptions = new OptionsPickerBuilder(RequestDeviceActivity.this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    //返回的分别是三个级别的选中位置
                    String opt1tx, opt2tx, opt3tx;
                    // Each level is guarded against empty lists. A level with no entry gives empty
                    // text and leaves that level's id and name fields as they were.
                    ProvinceDataBean.ProvinceBean provinceBean = options1Items.size() > 0 ?
                            options1Items.get(options1) : null;
                    if (provinceBean != null) {
                        opt1tx = provinceBean.getPickerViewText();
                        provinceId = provinceBean.getAreaId();
                        provinceName = provinceBean.getAreaName();
                    } else opt1tx = "";

                    ProvinceDataBean.CityBean cityBean = options2Items.size() > 0
                            && options2Items.get(options1).size() > 0
                            ? options2Items.get(options1).get(option2) : null;
                    if (cityBean != null) {
                        opt2tx = cityBean.getPickerViewText();
                        cityId = cityBean.getAreaId();
                        cityName = cityBean.getAreaName();
                    } else opt2tx = "";

                    // The guard reads options2Items' size but indexes options3Items; initJsonData
                    // adds to both in the same loop, so their sizes match.
                    ProvinceDataBean.AreaBean areaBean = options2Items.size() > 0
                            && options3Items.get(options1).size() > 0
                            && options3Items.get(options1).get(option2).size() > 0 ?
                            options3Items.get(options1).get(option2).get(options3) : null;
                    if (areaBean != null) {
                        opt3tx = areaBean.getPickerViewText();
                        areaId = areaBean.getAreaId();
                        areaName = areaBean.getAreaName();
                    } else opt3tx = "";

                    // The display text joins the three picker texts with no separator, while the
                    // request uses the separate name fields.
                    String tx = opt1tx + opt2tx + opt3tx;
                    mSSGAddress.setText(tx);
                    LogUtils.d("1111", "address: " + tx);
                    LogUtils.d("1111", "provinceId: " + provinceId + " cityId: " + cityId + " areaId: " + areaId);
                    LogUtils.d("1111", "provinceName: " + provinceName + " cityName: " + cityName + " areaName: " + areaName);
                }
            }).setDividerColor(lineColor)//设置分割线的颜色
                    .setTextColorCenter(lineColor)//设置选中项文字颜色
                    .setContentTextSize(18)
                    .setSubCalSize(15)
                    .setOutSideCancelable(false)
                    .setDecorView(mainLayout)//非dialog模式下,设置ViewGroup, pickerview将会以塞入该ViewGroup底部.
                    .build();
            pvOptions.setPicker(options1Items, options2Items, options3Items);
        }
        pvOptions.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the session flags, so the face check runs again the next time this form is
        // opened.
        hasAuthenticationShiren = false;
        hasAuthenticationCredit = false;
    }
}
