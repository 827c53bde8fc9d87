/*
 * Runs the phone-number sign-up screen and, when the type extra is nonzero, the password reset
 * screen, with one shared form of phone number, SMS code and password. For sign-up, the activity
 * also shows a channel source field whose filtering popup is fed by getChannelInfo, collects
 * location between onStart and onStop, and submits through register; the reset path submits
 * through resetPassword instead. Either submit needs the agreement checkbox first. On response
 * code 200 the result is either stored at once or, when both declaration flags are 0, stored only
 * after the declaration dialog is confirmed and its update succeeds. The activity also watches
 * WatchedImp broadcasts and finishes on login or registration success, while handleMessage drives
 * the SMS code button's countdown.
 */
package com.nortania.nobali.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.LocationService;
import com.nortania.nobali.R;
import com.nortania.nobali.adapter.SourceFromViewAdapter;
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
import com.nortania.nobali.response.SourceFromBean;
import com.nortania.nobali.response.UserInfoResponse;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.AppUpdateUtil;
import com.nortania.nobali.utils.DisplayUtils;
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
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the click listener for its own views, as the message callback of mHandler for the
 * countdown, and as a WatchedImp watcher added in onCreate and removed in onDestroy.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, SoftReferenceHandler.MsgCallback, Watcher {

    /**
     * Intent extra key: 0 or absent selects sign-up, and any other value falls into the password
     * reset branches.
     */
    public static final String TYPE = "type";//type 0 注册 1 重置密码
    /**
     * Message what value for the SMS countdown; handleMessage ignores any other value.
     */
    public static final int UPDATE_TIME = 0;
    private EditText mPhoneEdit;
    private EditText mAuthCodeEdit;
    private EditText mPasswordEdit;
    private TextView mGetAuthCode;
    /**
     * Read once from the TYPE extra in initViews; onStart, onStop and the next button all branch
     * on it being 0.
     */
    private int mType;
    private AppCodeDialog mAppCodeDialog;
    private SoftReferenceHandler mHandler;
    private ScrollView mScrollView;
    private KeyboardLayout mKeyboardLayout;
    private ImageView personIcon;
    private TextView mClauseText;
    /**
     * Agreement checkbox state; it starts false, only the sure_clause click flips it, and
     * agreeCheck gates login and submit on it.
     */
    private boolean mIsSureClause;
    private TextView mAgreeHint;
    private RelativeLayout sourceParent;
    private PopupWindow popupWindow;
    private EditText sourceInput;
    /**
     * Channel list from the last getChannelInfo that returned code 200; null until then, and
     * showWindow returns early while it is null or empty.
     */
    private List<SourceFromBean.SourceItem> mDatas;
    private SourceFromViewAdapter mAdapter;
    private String channel;
    /**
     * From the "comefrom" extra; a value of 1 hides the already-signed-up link whatever the type
     * is.
     */
    private int comefrom = 0;


    private MyLocationListener mListener;
    private LocationService locationService;
    /**
     * Set only when an item is picked from the popup and cleared on every edit of the source
     * field, so typed text that was never picked is sent as an empty channelShort.
     */
    private String channelShort;//渠道简称
    /**
     * Handle of the channel list request, kept so stopBackRequest can cancel it; the register and
     * reset requests are not stored anywhere.
     */
    private Subscription currentSubscription;

    /*返回码*/
    private final int SDK_PERMISSION_REQUEST = 127;
    // 缺少的权限
    private String permissionInfo;
    /**
     * Lowered by one per countdown tick in handleMessage; reaching 0 re-enables the code button.
     */
    private int mSurplusTime = 60;//发送验证码剩余时间
    /**
     * Declaration dialog currently tracked; replaced whenever showPatientDeclarationDialog runs
     * again.
     */
    private PatientDeclarationInfoDialog mPatientDeclarationInfoDialog = null;
    //用户信息
    private AppUserInfo mAppUserInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews looks up any view by id.
        this.setContentView(R.layout.register_activity);
        // Registered before the views are built, so that success broadcasts can reach notify();
        // onDestroy removes the registration.
        WatchedImp.getInstance().addWatcher(this);
        initViews();
    }


    public void initViews() {
        // Any nonzero type takes the reset path at every later branch on mType.
        mType = getIntent().getIntExtra(TYPE, 0);
        comefrom = getIntent().getIntExtra("comefrom", 0);
        sourceParent = (RelativeLayout) findViewById(R.id.register_source_edit_parent);
        mKeyboardLayout = (KeyboardLayout) findViewById(R.id.root_view);
        mScrollView = (ScrollView) findViewById(R.id.scroll_ll);

        // Sign-up branch: shows the source field and sets up the channel value, the location
        // holder, the popup wiring and a silent prefetch. The else branch hides the source field
        // and relabels the button for password reset.
        if (mType == 0) {
            findViewById(R.id.has_signed_up).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.register_next)).setText(getString(R.string.user_register2));
            /*app渠道标示变量*/
            channel = SystemUtils.getAppMetaData(RegisterActivity.this, "UMENG_CHANNEL");
            if (!TextUtils.isEmpty(channel)) {
                LogUtils.d("channel", "channel : " + channel);
            }
            // mAppUserInfo exists only on the sign-up path; onStart hands it to the location
            // listener and register() reads its fields.
            mAppUserInfo = new AppUserInfo();
            mAppUserInfo.setChannel(channel);


            // Returning true consumes the touch, so the scroll view cannot scroll while the
            // channel popup is showing; otherwise touches pass on normally.
            mScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return popupWindow != null && popupWindow.isShowing();
                }
            });
            sourceParent.setVisibility(View.VISIBLE);
            sourceInput = (EditText) findViewById(R.id.register_source_edit);

            sourceInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Cleared on every change so that only a value picked from the popup survives;
                    // onItemClick sets channelShort after its own setText for this reason.
                    channelShort = "";
                    if (!TextUtils.isEmpty(s.toString())) {
                        // With a loaded list the popup just filters locally. Without one, any
                        // pending fetch is cancelled and a new fetch, this time with a progress
                        // dialog, opens the popup when it returns.
                        if (mDatas != null && mDatas.size() != 0) {
                            showWindow(sourceParent, s.toString(), mDatas);
                        } else {
                            stopBackRequest();
                            getChannelInfo(false);
                        }
                    } else {
                        // Empty text closes the popup rather than showing the whole list.
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            findViewById(R.id.register_source_delete_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text goes through onTextChanged, which empties channelShort and
                    // dismisses the popup.
                    sourceInput.setText("");
                }
            });
            // Silent prefetch, so the list is usually loaded before the user starts typing.
            getChannelInfo(true);
        } else {
            sourceParent.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.register_next)).setText(getString(R.string.forget_password));
        }

        // Runs after the type branch, so comefrom has the final say over the link's visibility on
        // the sign-up path too.
        if (comefrom == 1) {
            findViewById(R.id.has_signed_up).setVisibility(View.GONE);
        } else {
            findViewById(R.id.has_signed_up).setVisibility(View.VISIBLE);
        }

        mPhoneEdit = (EditText) findViewById(R.id.register_phone_edit);
        mAuthCodeEdit = (EditText) findViewById(R.id.register_auth_code_edit);
        mPasswordEdit = (EditText) findViewById(R.id.register_password_edit);
        mGetAuthCode = (TextView) findViewById(R.id.get_auth_code);
        personIcon = (ImageView) findViewById(R.id.person_icon);

        // A stored "sex" value of "1" selects the female avatar; any other value, including none,
        // gets the default avatar.
        String value = UserManger.getValue("sex");
        if ("1".equals(value)) {
            personIcon.setImageResource(R.drawable.user_center_head_female);
        } else {
            personIcon.setImageResource(R.drawable.user_center_head);
        }
        // Must exist before any code dialog success calls startUpdateTime, which sends through it.
        mHandler = new SoftReferenceHandler(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.question).setOnClickListener(this);
        findViewById(R.id.get_auth_code).setOnClickListener(this);
        findViewById(R.id.register_next).setOnClickListener(this);
        findViewById(R.id.has_signed_up).setOnClickListener(this);
        // Depends on mKeyboardLayout, which is looked up near the start of initViews.
        addLayoutListener();
        mAgreeHint = (TextView) findViewById(R.id.agree_hint);
        mClauseText = (TextView) findViewById(R.id.clause);
        // The text of this string resource has to match the span offsets hard-coded in
        // initTextViews.
        initTextViews(mClauseText, getString(R.string.agree_clause));
        findViewById(R.id.sure_clause).setOnClickListener(this);
    }


    /**
     * 提醒动画
     */
    private void agreeHint() {
        // Slides the warning in and swaps the checkbox to the error image; resetAgreeHint undoes
        // both.
        Animation slideInBottom = AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.slide_in_bottom);
        mAgreeHint.startAnimation(slideInBottom);
        mAgreeHint.setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.sure_clause)).setImageResource(R.drawable.error_check_select_back);
    }

    private void resetAgreeHint() {
        mAgreeHint.setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.sure_clause)).setImageResource(R.drawable.sure_check_select_back);
    }

    /**
     * 动态设置字符颜色
     *
     * @param view
     * @param content
     */
    private void initTextViews(TextView view, String content) {
        // Wraps the agreement sentence so that two character ranges in it become clickable links.
        SpannableStringBuilder mSpan = new SpannableStringBuilder();
        mSpan.append(content);
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Opens the user agreement document through openActivity.
                openActivity(1);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Draws the link text white with no underline, replacing the default link styling.
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Opens the privacy document through openActivity.
                openActivity(2);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(false);
            }
        };
        // Offsets are end-exclusive character positions in the agree_clause text for each
        // language, so 7 to 11 covers four characters. Any change to the string text must move
        // them too, and a string shorter than an end offset makes setSpan throw
        // IndexOutOfBoundsException.
        if (SystemUtils.isZh()) {
            mSpan.setSpan(userAgreementSpan, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpan.setSpan(privacySpan, 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            mSpan.setSpan(userAgreementSpan, 10, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpan.setSpan(privacySpan, 36, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, taps would not reach the ClickableSpan onClick handlers; the
        // transparent highlight hides the pressed-link background.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(mSpan);
        view.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * 打开活动
     */
    private void openActivity(int where) {
        // 1 opens the agreement PDF, 2 opens the privacy PDF with an extra title flag, and any
        // other value does nothing.
        switch (where) {
            case 1:
                startActivity(new Intent(RegisterActivity.this, PDFViewActivity.class).putExtra("pdf_url", "clause"));
                break;
            case 2:
                Intent intent = new Intent(RegisterActivity.this, PDFViewActivity.class);
                intent.putExtra("pdf_url", "privacy");
                intent.putExtra("title", "true");
                startActivity(intent);
                break;
        }
    }

    /**
     * 改变当前控件的状态，灰色/橙色
     */
    private void changeViewState() {
        // Syncs the checkbox's selected state with mIsSureClause; onResume calls it.
        if (mIsSureClause) {
            findViewById(R.id.sure_clause).setSelected(true);
        } else {
            findViewById(R.id.sure_clause).setSelected(false);
        }
    }

    /**
     * 检查是否同意协议
     *
     * @return
     */
    private boolean agreeCheck() {
        // A false result also shows the warning animation as a side effect.
        if (!mIsSureClause) {
            agreeHint();
        }
        return mIsSureClause;
    }


    /**
     * prefetch is true for the silent prefetch from initViews: no progress dialog and no popup. When
     * false, the user is typing with no list loaded, so progress is shown and the popup opens for
     * the current text.
     */
    private void getChannelInfo(boolean prefetch) {
        // The silent prefetch shows no dialog, but the callbacks still call dismissProgressDialog
        // on both paths.
        if (!prefetch) {
            showProgressDialog();
        }

        Map<String, String> params = new HashMap<>();

        // The request runs on the IO scheduler and delivers on the main thread, so the callbacks
        // can touch views directly.
        currentSubscription = ApiManager.getApiService().getChannelInfo(HttpParamsUtil.getSignParams(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SourceFromBean>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(SourceFromBean resultResponse) {
                        dismissProgressDialog();
                        // A non-200 code keeps any earlier list and shows nothing; onError
                        // likewise ends without a message.
                        if (!"200".equals(resultResponse.code)) {
                            return;
                        }
                        mDatas = resultResponse.data;
                        if (!prefetch) {
                            // Filters with the text as it is when the response arrives, so
                            // characters typed during the fetch are included.
                            showWindow(sourceParent, sourceInput.getText().toString(), mDatas);
                        }
                    }
                });
        LogUtils.d("1111", "currentSubscription: " + currentSubscription);
    }

    private void showWindow(View parent, String constraint, List<SourceFromBean.SourceItem> mList) {
        // Checks the field mDatas rather than the mList argument; both are the same list at every
        // call site.
        if (mDatas == null || mDatas.size() == 0) {
            return;
        }
        // Built only once: the adapter keeps the list passed on this first call, and later calls
        // only refilter it.
        if (popupWindow == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.source_from_pop_main, null);
            RecyclerView select = (RecyclerView) view.findViewById(R.id.select);

            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayoutManager.VERTICAL);

            select.setLayoutManager(manager);

            mAdapter = new SourceFromViewAdapter(this, mList);
            mAdapter.setClickListener(new SourceFromViewAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View itemView, int pos, SourceFromBean.SourceItem data) {
                    if (data == null) {
                        return;
                    }
                    // setText fires onTextChanged, which clears channelShort and shows the popup
                    // again. That is why channelShort is assigned after it and the popup is
                    // dismissed last.
                    sourceInput.setText("" + data.getNameAndShort());
                    // Moves the cursor to the end of the picked text.
                    sourceInput.setSelection(sourceInput.getText().toString().length());
                    channelShort = data.getChannelShort();
                    LogUtils.d("1111", "channelShort: " + channelShort);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            select.setAdapter(mAdapter);


            // The popup is 200dp tall and as wide as its content. Because it is not focusable, the
            // source EditText keeps focus and typing continues while the list is open.
            popupWindow = new PopupWindow(WindowManager.LayoutParams.WRAP_CONTENT, DisplayUtils.dp2px(200));
            popupWindow.setContentView(view);
            popupWindow.setFocusable(false);
        }
        // The whole current field text is the filter constraint.
        mAdapter.getFilter().filter(constraint);

        // The offsets move the popup 14dp left and 250dp up from its usual drop-down spot below
        // the anchor, so with its 200dp height it ends above the anchor's bottom edge.
        popupWindow.showAsDropDown(parent, -DisplayUtils.dp2px(14), -DisplayUtils.dp2px(250), Gravity.TOP);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.get_auth_code:
                // Phone rule: not empty, starts with "1", and at least 11 characters long;
                // "12345", for example, fails the length check. Only a valid number opens the
                // image code dialog, and the countdown starts only when that dialog reports
                // success.
                if (!TextUtils.isEmpty(mPhoneEdit.getText().toString())) {
                    if (mPhoneEdit.getText().toString().startsWith("1") && mPhoneEdit.getText().toString().length() >= 11) {
                        showAppCodeDialog();
                    } else {
                        PromptUtils.showToast(getResources().getString(R.string.phone_not_correct));
                        return;
                    }
                } else {
                    PromptUtils.showToast(getResources().getString(R.string.please_input_phonenumber));

                }
                break;
            case R.id.has_signed_up:
                // Agreement is required even to go to login; this activity is not finished and
                // stays beneath it.
                if (!agreeCheck()) return;
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.register_next:
                if (!agreeCheck()) return;
                // Agreement is checked before the inputs, so with an unticked box only the
                // agreement warning shows.
                if (!checkInputIsNull()) return;
                InputMethodUtils.hideSoftInput(this);
                if (mType == 0) {
                    // An open popup means the source text was not picked from the list, so
                    // submitting is refused.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        PromptUtils.showToast(getResources().getString(R.string.qudao_tips));
                        return;
                    }
                    // Disabled to block a second submit; every failure path in register() and a
                    // declined declaration enable it again, and success finishes the activity.
                    findViewById(R.id.register_next).setEnabled(false);
                    register();
                } else {
                    // The reset path does not disable the button and does not finish the activity
                    // itself.
                    resetPassword();
                }
                break;
            case R.id.sure_clause:
                // Ticking the box clears the warning; unticking leaves the warning hidden until
                // agreeCheck next fails.
                if (mIsSureClause == true) {
                    mIsSureClause = false;
                    findViewById(R.id.sure_clause).setSelected(false);
                } else {
                    resetAgreeHint();
                    mIsSureClause = true;
                    findViewById(R.id.sure_clause).setSelected(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when every field passes. Checks stop at the first failure and show its
     * toast, with the same phone rule as the code button before the code and password emptiness
     * checks.
     */
    private boolean checkInputIsNull() {
        if (TextUtils.isEmpty(mPhoneEdit.getText().toString())) {
            PromptUtils.showToast(getResources().getString(R.string.phone_cannot_null));
            return false;
        } else if (!mPhoneEdit.getText().toString().startsWith("1")) {
            PromptUtils.showToast(getResources().getString(R.string.phone_not_correct));
            return false;
        } else if (mPhoneEdit.getText().toString().length() < 11) {
            PromptUtils.showToast(getResources().getString(R.string.phone_not_correct));
            return false;
        }

        if (TextUtils.isEmpty(mAuthCodeEdit.getText().toString())) {
            PromptUtils.showToast(getResources().getString(R.string.authcode_cannot_null));
            return false;
        }

        if (TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
            PromptUtils.showToast(getResources().getString(R.string.password_cannot_null));
            return false;
        }
        return true;
    }

    /**
     * handleMessage reads mSurplusTime, so it must be 60 by the time the first UPDATE_TIME message
     * is handled; the button stays disabled and selected for the countdown.
     */
    private void startUpdateTime() {
        mHandler.sendEmptyMessage(UPDATE_TIME);
        mSurplusTime = 60;
        mGetAuthCode.setSelected(true);
        mGetAuthCode.setEnabled(false);
    }

    @Override
    public void handleMessage(Message msg) {
        // Trace: the first tick shows 60 and leaves 59, and the tick showing 1 leaves 0. The next
        // tick, about 60 seconds after the first, restores the label and enables the button.
        if (msg.what == UPDATE_TIME) {
            if (mSurplusTime > 0) {
                mGetAuthCode.setText(mSurplusTime + "");
                mSurplusTime--;
                // This schedules the next tick.
                mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
            } else {
                mGetAuthCode.setEnabled(true);
                mGetAuthCode.setSelected(false);
                mGetAuthCode.setText(getResources().getString(R.string.get_auth_code));
            }

        }
    }

    private void showAppCodeDialog() {
        // codeFailure does nothing, so a failed image code leaves the code button active and the
        // counter untouched.
        mAppCodeDialog = AppCodeDialog.newInstance(new AppCodeListener() {
            @Override
            public void codeSuccess() {
                startUpdateTime();
            }

            @Override
            public void codeFailure() {

            }
        }, mPhoneEdit.getText().toString(), "app_code");

        // The phone number is passed to the dialog, and "app_code" serves as both its argument and
        // its fragment tag.
        mAppCodeDialog.show(getSupportFragmentManager(), "app_code");
    }

    private void register() {
        // The button was disabled by the caller, so this early exit has to enable it again.
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            findViewById(R.id.register_next).setEnabled(true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("name", mPhoneEdit.getText().toString());
        params.put("password", mPasswordEdit.getText().toString());
        params.put("code", mAuthCodeEdit.getText().toString());
        params.put("idfa", SystemUtils.getMacFromHardware());
        // An unpicked source is sent as an empty string.
        params.put("channelShort", (TextUtils.isEmpty(channelShort) ? "" : channelShort));
        /**
         * 用户信息
         */
        if (mAppUserInfo != null) {
            /*测试数据写入磁盘生成文件*/
            LogUtils.setIsWriteDisk(true);

            params.put("longitude", TextUtils.isEmpty(mAppUserInfo.getLongitude()) ? "" : mAppUserInfo.getLongitude());//经度

            params.put("latitude", TextUtils.isEmpty(mAppUserInfo.getLatitude()) ? "" : mAppUserInfo.getLatitude());//纬度

            params.put("address", TextUtils.isEmpty(mAppUserInfo.getAddress()) ? "" : mAppUserInfo.getAddress());//详细地址

            params.put("country", TextUtils.isEmpty(mAppUserInfo.getCountry()) ? "" : mAppUserInfo.getCountry());//国家

            params.put("province", TextUtils.isEmpty(mAppUserInfo.getProvince()) ? "" : mAppUserInfo.getProvince());//省份

            params.put("city", TextUtils.isEmpty(mAppUserInfo.getCity()) ? "" : mAppUserInfo.getCity());//地市级别

            params.put("area", TextUtils.isEmpty(mAppUserInfo.getArea()) ? "" : mAppUserInfo.getArea());//区县

            params.put("channel", mAppUserInfo.getChannel());//渠道
        }
        // App version and device details are sent on every registration, whatever the type.
        params.put("version", AppInfoUtils.getVersionName());
        params.put("phoneBrand", SystemUtils.getDeviceBrand());
        params.put("phoneModel", SystemUtils.getSystemModel() + " Android" + SystemUtils.getSystemVersion());


        // Subscriber.onStart runs on the subscribing thread, which is the main thread here, so the
        // progress dialog appears before the request starts.
        ApiManager.getApiService().register(HttpParamsUtil.getSignParams(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                        // Any transport or parsing failure re-enables the button and shows the
                        // generic registration error.
                        findViewById(R.id.register_next).setEnabled(true);
                        dismissProgressDialog();
                        PromptUtils.showToast(getResources().getString(R.string.register_error));
                    }

                    @Override
                    public void onNext(UserInfoResponse result) {
                        dismissProgressDialog();
                        // Each listed code shows its own message and re-enables the button; any
                        // other non-200 code falls into the generic error branch at the end.
                        if ("105".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.auth_code_105));
                            findViewById(R.id.register_next).setEnabled(true);
                        } else if ("109".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.auth_code_109));
                            findViewById(R.id.register_next).setEnabled(true);
                        } else if ("111".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.auth_code_111));
                            findViewById(R.id.register_next).setEnabled(true);
                        } else if ("114".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.auth_code_114));
                            findViewById(R.id.register_next).setEnabled(true);
                        } else if (result.code.equals("200")) {
                            // When both declaration flags are 0, nothing is saved yet: user info
                            // is stored only after the declaration dialog is confirmed and its
                            // update succeeds. The next button stays disabled meanwhile, until
                            // the declaration is declined.
                            if (result.declarationOne == 0 && result.declarationTwo == 0) {
                                showPatientDeclarationDialog("register", result.declarationUpDate, result);
                                return;
                            }
                            // Direct success path: save, start the background pop-data load,
                            // broadcast, show a toast and finish. The declaration dialog's success
                            // callback repeats these same steps.
                            saveUserInfoResponse(result);
                            AppUpdateUtil.backLoadPopData();
                            // Also reaches this activity's own notify(), which finishes it as well
                            // when UserManger.isLogin() is true.
                            WatchedImp.getInstance().notifyWatchers(IssueKey.REGISTER_SUCCESS, "register");
                            PromptUtils.showToast(getResources().getString(R.string.register_success));
                            finish();

                        } else {
                            PromptUtils.showToast(getResources().getString(R.string.register_error));
                            findViewById(R.id.register_next).setEnabled(true);
                        }

                    }
                });
    }

    /**
     * Unlike register(), this does not disable the button, so a second tap during the request
     * sends another one.
     */
    private void resetPassword() {
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("name", mPhoneEdit.getText().toString());
        params.put("password", mPasswordEdit.getText().toString());
        params.put("code", mAuthCodeEdit.getText().toString());

        ApiManager.getApiService().resetPassword(HttpParamsUtil.getSignParams(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                        dismissProgressDialog();
                        PromptUtils.showToast(getString(R.string.http_net_work_error));
                    }

                    @Override
                    public void onNext(UserInfoResponse result) {
                        dismissProgressDialog();
                        // "100" is handled only on this path; the other listed codes reuse
                        // register()'s messages.
                        if ("100".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.not_register));
                        } else if ("109".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.auth_code_109));
                        } else if ("111".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.auth_code_111));
                        } else if ("114".equals(result.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.auth_code_114));
                        } else if (result.code.equals("200")) {
                            // Same gating as register(): when both flags are 0, nothing is stored
                            // until the declaration dialog succeeds.
                            if (result.declarationOne == 0 && result.declarationTwo == 0) {
                                showPatientDeclarationDialog("reset_password", result.declarationUpDate, result);
                                return;
                            } else {
                                UserManger.setUserInfo(result);
                            }
                            // The activity is not finished here; notify() ends it only if the user
                            // counts as logged in when the broadcast arrives.
                            WatchedImp.getInstance().notifyWatchers(IssueKey.REGISTER_SUCCESS, "reset_password");
                            PromptUtils.showToast(getResources().getString(R.string.modify_password_success));
                        } else {
                            PromptUtils.showToast(getResources().getString(R.string.reset_password_error));
                        }
                    }
                });
    }


    /**
     * Stores the user info first, then sets the push alias only when the response carries a
     * non-empty name.
     */
    private void saveUserInfoResponse(UserInfoResponse result) {
        UserManger.setUserInfo(result);
        if (result != null && result.data != null) {
            String mPhone = result.data.name;
            LogUtils.d("1111", "phone:" + mPhone);
            if (!TextUtils.isEmpty(mPhone)) {
                JPushUtil.setAlias(BaseApplication.getBaseApplication(), mPhone);//设置别名，以便服务器推送使用
            }
        }
    }

    /**
     * 显示全随访声明弹窗
     *
     * @param dialogType        弹窗类型
     * @param declarationUpDate 全随访声明文字
     */
    private void showPatientDeclarationDialog(String dialogType, String declarationUpDate, UserInfoResponse userInfoResponse) {
        LogUtils.d("1111", "dialogType====>" + dialogType);
        // A replaced dialog has its listener cleared and is dismissed, so at most one declaration
        // dialog is tracked at a time.
        if (mPatientDeclarationInfoDialog != null) {
            mPatientDeclarationInfoDialog.setListener(null);
            mPatientDeclarationInfoDialog.dismiss();
        }
        mPatientDeclarationInfoDialog = PatientDeclarationInfoDialog.newInstance(new AppExitListener() {
            @Override
            public void exit() {
                // Sends the declaration update with the response token before anything is saved.
                // resError only shows a toast and dismisses nothing here, so the dialog remains
                // for another try.
                UpdatePatientDeclarationInfoUtil.UpdatePatientDeclarationInfo(userInfoResponse.data.token, RegisterActivity.this, new UpdatePatientDeclarationInfoUtil.UpdatePatientDeclarationListener() {
                    @Override
                    public void resError() {
                        PromptUtils.showToast(getResources().getString(R.string.net_dialog_net_info));
                    }

                    @Override
                    public void resSuccess() {
                        if (mPatientDeclarationInfoDialog != null) {
                            mPatientDeclarationInfoDialog.dismiss();
                        }
                        // The type string chooses how to finish: "register" saves, broadcasts and
                        // finishes, while "reset_password" stores and broadcasts without finishing
                        // here.
                        if (dialogType.equals("register")) {
                            saveUserInfoResponse(userInfoResponse);
                            AppUpdateUtil.backLoadPopData();
                            WatchedImp.getInstance().notifyWatchers(IssueKey.REGISTER_SUCCESS, "register");
                            PromptUtils.showToast(getResources().getString(R.string.register_success));
                            finish();
                        }
                        if (dialogType.equals("reset_password")) {
                            UserManger.setUserInfo(userInfoResponse);
                            WatchedImp.getInstance().notifyWatchers(IssueKey.REGISTER_SUCCESS, "reset_password");
                            PromptUtils.showToast(getResources().getString(R.string.modify_password_success));
                        }
                    }
                });
            }

            // Cancelling leaves the response unsaved, so the user stays logged out; the next
            // button, disabled by register(), is enabled again.
            @Override
            public void cancel() {
                findViewById(R.id.register_next).setEnabled(true);
            }
        }, declarationUpDate);
        // Shown through the fragment manager under a fixed tag.
        mPatientDeclarationInfoDialog.show(getSupportFragmentManager(), "patient_declarationinfo_dialog");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the checkbox drawing with mIsSureClause each time the screen returns.
        changeViewState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
        /**
         * 定位
         */
        if (mType == 0) {
            if (locationService == null) {
                locationService = BaseApplication.getBaseApplication().locationService;
                /***
                 * 注册定位监听
                 */
                mListener = new MyLocationListener(mAppUserInfo);
                // The listener gets the same mAppUserInfo object that register() later reads
                // location fields from.
                locationService.registerListener(mListener);
                locationService.setLocationOption(locationService.getDefaultLocationClientOption());
                // Below API 23 permissions are granted at install, so location starts at once.
                // From 23 on, fine and coarse must both be granted; otherwise a request goes out,
                // and onRequestPermissionsResult starts location later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        locationService.start();
                    } else {
                        requestMissingPermissions();
                    }

                } else {
                    locationService.start();
                }
            }
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        /***
         * 停止定位服务
         */
        if (mType == 0) {
            // Stops only what onStart set up; on the reset path both stay null and nothing runs.
            if (null != locationService && mListener != null) {
                locationService.unregisterListener(mListener); //注销掉监听
                locationService.stop(); //停止定位服务
                // Cleared so that onStart registers and starts again when the screen returns.
                locationService = null;
            }
        }
    }

    /**
     * Acts only on a live subscription, and clearing the field makes later calls no-ops.
     * onTextChanged calls it before refetching, and onDestroy calls it too.
     */
    private void stopBackRequest() {
        if (currentSubscription != null && !currentSubscription.isUnsubscribed()) {
            LogUtils.d("1111", "stopBackRequest () currentSubscription: " + currentSubscription);
            currentSubscription.unsubscribe();
            currentSubscription = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A popup still showing when the activity is destroyed would leak its window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        mAdapter = null;
        mAppCodeDialog = null;
        mKeyboardLayout = null;

        // Cancels only the channel request; register and reset subscriptions are not tracked and
        // still deliver to their callbacks.
        stopBackRequest();
        // Pairs with addWatcher in onCreate.
        WatchedImp.getInstance().removeWatcher(this);
    }


    /**
     * android 6.0 以上需要动态申请权限
     */
    private void requestMissingPermissions() {
        // Collects only the permissions still missing, and requests them only when at least one
        // is.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            /***
             * 定位权限为必须权限，用户如果禁止，则每次进入都会申请
             */
            // 定位精确位置
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // addPermission adds storage and phone-state permissions only when they are not
            // granted and no rationale is due.
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }

            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }

        }
    }

    /**
     * 未获得的权限加入待申请列表
     *
     * @return 是否无需申请
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        // Returns true when the permission is already granted, or when a rationale is due, in
        // which case it is not added; returns false after adding it to the list.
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

    /**
     * 系统请求权限回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SDK_PERMISSION_REQUEST) {
            // An empty result array is ignored; otherwise the current grant state is checked
            // directly.
            if (grantResults.length > 0) {
                // Location starts only when fine and coarse location are both granted, whichever of
                // them this request asked for.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // locationService is null if onStop ran before the answer arrived, and then
                    // nothing starts.
                    if (null != locationService) {
                        locationService.start();
                    }
                }
            }
        }
    }

    @Override
    public void notify(IssueKey key, Object obj) {
        // Finishing needs both the matching key and a logged-in user at broadcast time;
        // LOGIN_SUCCESS also needs the object "login_success".
        if (key == IssueKey.LOGIN_SUCCESS && UserManger.isLogin()) {
            if ("login_success".equals(obj)) {
                finish();
            }
        }

        // Any of the three tags finishes the activity, and any other tag is ignored. This also
        // covers reset_password, whose own path does not call finish.
        if (key == IssueKey.REGISTER_SUCCESS && UserManger.isLogin()) {
            if ("reset_password".equals(obj)) {
                finish();
            }
            if ("register".equals(obj)) {
                finish();
            }
            if ("bindWeChat".equals(obj)) {
                finish();
            }

        }
    }

    /**
     * 键盘弹出事件监听器
     */
    public void addLayoutListener() {
        // Only the keyboard appearing triggers a scroll; hiding it does nothing.
        mKeyboardLayout.setKeyboardListener(new KeyboardLayout.KeyboardLayoutListener() {
            @Override
            public void onKeyboardStateChanged(boolean isShow, int keyboardHeight) {
                if (isShow) {
                    scrollToBottom();
                }
            }
        });
    }

    /**
     * 滑动到底部
     */
    private void scrollToBottom() {
        // Posted 100 ms later instead of run at once, so it runs after the keyboard callback
        // returns. A target beyond the content is clamped by ScrollView to its farthest scroll
        // position.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0, mScrollView.getBottom() + SoftKeyInputHidWidget.getStatusBarHeight(RegisterActivity.this));
            }
        }, 100);
    }
}
