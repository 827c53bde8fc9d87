/*
 * Runs the login screen, which signs in by phone and password or through WeChat authorization, and
 * only after the user ticks the clause checkbox. A successful reply may first require the patient
 * declaration dialog. After that the user info is saved, LOGIN_SUCCESS is broadcast through the
 * WatchedImp registry, and getUserInfo fetches report status, caches it and, depending on
 * mComeFrom, opens SleepQResultActivity before finishing. The activity registers itself as a
 * Watcher in onCreate and unregisters in onDestroy, and notify receives the WeChat authorization
 * code and the results of registration, password reset and binding. Network replies come back on
 * the main thread before any view is touched.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.R;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.jpush.JPushUtil;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.ReportStatusResponse;
import com.nortania.nobali.response.UserInfoResponse;
import com.nortania.nobali.utils.AppConstants;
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
import com.nortania.nobali.view.KeyboardLayout;
import com.nortania.nobali.view.NeedNetDialog;
import com.nortania.nobali.view.PatientDeclarationInfoDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Also acts as the click handler for every button wired in initViews, and as a Watcher so that
 * other screens can report back to it.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, Watcher {
    /**
     * Intent extra key read once in initViews into mComeFrom.
     */
    public static final String COME_FROM = "come_from";
    /**
     * Defaults to 0 when the extra is absent. Any value other than 1 makes the login paths call
     * getUserInfo(0) and finish at once. A value of 1 keeps the screen open until getUserInfo(1)
     * gets its reply and finishes it.
     */
    private int mComeFrom;
    private EditText mPhoneEdit, mPasswordEdit;
    private TextView mClauseText, mAgreeHint;
    /**
     * Clause acceptance flag, false at start. It is toggled only by the sure_clause click, and
     * agreeCheck reads it before login, registration, password reset and WeChat login.
     */
    private boolean mIsSureClause;
    private KeyboardLayout mKeyboardLayout;
    private ScrollView mScrollView;
    /**
     * Shared by every getUserInfo call made from this screen, including calls started from notify.
     */
    private boolean hasRequestOnce = false;
    /**
     * Holds the dialog currently shown, so that resSuccess can dismiss it and a new dialog can
     * replace an older one.
     */
    private PatientDeclarationInfoDialog mPatientDeclarationInfoDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // Registers for callbacks before the views exist. Any notify arriving in between would
        // reach a method that reads views not yet looked up.
        WatchedImp.getInstance().addWatcher(this);
        initViews();
    }

    public void initViews() {
        // Read before any click handler can run, so every login branch sees the final value.
        mComeFrom = getIntent().getIntExtra(COME_FROM, 0);
        mPhoneEdit = (EditText) findViewById(R.id.login_phone_edit);
        mPasswordEdit = (EditText) findViewById(R.id.login_password_edit);
        mKeyboardLayout = (KeyboardLayout) findViewById(R.id.root_view);
        mScrollView = (ScrollView) findViewById(R.id.scroll_ll);
        // Needs mKeyboardLayout and mScrollView, so it has to come after the two findViewById
        // calls above.
        addLayoutListener();

        mPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The next button is marked selected only when both fields are non-empty. Typing
                // "1" into the phone field while the password is empty leaves it unselected, and
                // the login_next click returns early in that case.
                if (!TextUtils.isEmpty(s.toString()) &&
                        !TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
                    findViewById(R.id.login_next).setSelected(true);
                } else {
                    findViewById(R.id.login_next).setSelected(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Mirrors the phone watcher, so the selected state stays right no matter which field
        // changes last.
        mPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString()) &&
                        !TextUtils.isEmpty(mPhoneEdit.getText().toString())) {
                    findViewById(R.id.login_next).setSelected(true);
                } else {
                    findViewById(R.id.login_next).setSelected(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Every one of these ids is dispatched by the switch in onClick. An id added here without
        // a case there does nothing.
        findViewById(R.id.login_next).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.question).setOnClickListener(this);
        findViewById(R.id.login_by_wechat).setOnClickListener(this);
        // Starts hidden in the layout. agreeHint shows it and resetAgreeHint sets it back to
        // INVISIBLE.
        mAgreeHint = (TextView) findViewById(R.id.agree_hint);
        mClauseText = findViewById(R.id.clause);
        // Turns two fixed character ranges of the agree_clause string into tappable links.
        initTextViews(mClauseText, getString(R.string.agree_clause));
        findViewById(R.id.sure_clause).setOnClickListener(this);
    }

    /**
     * Shown when an action is tried without accepting the clause. It slides the hint in and swaps
     * the checkbox image to its error variant.
     */
    private void agreeHint() {
        mAgreeHint.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
        mAgreeHint.setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.sure_clause)).setImageResource(R.drawable.error_check_select_back);
    }

    /**
     * Undoes agreeHint: hides the hint and restores the normal checkbox image. It is called only
     * when the box gets ticked.
     */
    private void resetAgreeHint() {
        mAgreeHint.setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.sure_clause)).setImageResource(R.drawable.sure_check_select_back);
    }

    /**
     * Builds a spannable copy of the content with two click spans. Their positions are fixed per
     * language, so changing the string text means changing the offsets below.
     */
    private void initTextViews(TextView textView, String content) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(content);
        // 点击用户协议
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            // Opens the clause PDF through openActivity.
            @Override
            public void onClick(View widget) {
                openActivity(1);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // White with no underline, so the link looks like plain white text and not a
                // default blue underlined link.
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(false);
            }
        };
        // 点击隐私政策
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the privacy PDF through openActivity.
                openActivity(2);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(false);
            }
        };

        // Picks offsets by system language because the Chinese and English strings place the link
        // words at different positions.
        if (SystemUtils.isZh()) {
            // End indices are exclusive, so 7 to 11 covers four characters and 12 to 16 covers the
            // next four, with one character between them. If the string is shorter than an end
            // index, setSpan throws IndexOutOfBoundsException.
            spannableString.setSpan(userAgreementSpan, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(privacySpan, 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // English ranges: 10 to 31 spans 21 characters for the first link and 36 to 50 spans
            // 14 for the second.
            spannableString.setSpan(userAgreementSpan, 10, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(privacySpan, 36, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan onClick
        // methods.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
        // Removes the colored background the link would otherwise show while it is pressed.
        textView.setHighlightColor(Color.TRANSPARENT);

    }

    /**
     * Type 1 opens the clause document and type 2 the privacy document. Any other value starts
     * nothing.
     */
    private void openActivity(int type) {
        switch (type) {
            case 1:
                startActivity(new Intent(this, PDFViewActivity.class).putExtra("pdf_url", "clause"));
                break;
            case 2:
                // Only the privacy variant passes the extra title flag to PDFViewActivity.
                startActivity(new Intent(this, PDFViewActivity.class).putExtra("pdf_url", "privacy").putExtra("title", "true"));
                break;
        }

    }

    /**
     * Called from onResume so the checkbox's selected state matches mIsSureClause again after
     * returning from another screen, such as a PDF view.
     */
    private void changeViewState() {
        if (mIsSureClause) {
            findViewById(R.id.sure_clause).setSelected(true);
        } else {
            findViewById(R.id.sure_clause).setSelected(false);
        }
    }

    /**
     * Returns the flag unchanged. When it is false it also shows the error hint, so each caller
     * only has to return early.
     */
    private boolean agreeCheck() {
        if (!mIsSureClause) {
            agreeHint();
        }
        return mIsSureClause;
    }

    @Override
    public void onClick(View v) {
        // Every action except back and the checkbox itself first passes agreeCheck.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.forget_password:
                if (!agreeCheck()) {
                    return;
                }
                // type 1 with comefrom 1 sends RegisterActivity into its password-reset mode. Its
                // result can come back here through notify as "reset_password".
                startActivity(new Intent(this, RegisterActivity.class).putExtra("type", 1).putExtra("comefrom", 1));
                break;
            // Unticking does not bring the hint back. The hint shows only when agreeCheck fails
            // later, and ticking clears it through resetAgreeHint.
            case R.id.sure_clause:
                if (mIsSureClause) {
                    mIsSureClause = false;
                    findViewById(R.id.sure_clause).setSelected(false);
                } else {
                    mIsSureClause = true;
                    resetAgreeHint();
                    findViewById(R.id.sure_clause).setSelected(true);
                }
                break;
            // Checks run in this order: agreement first, then field contents with toasts, then the
            // selected state kept by the text watchers.
            case R.id.login_next:
                if (!agreeCheck()) {
                    return;
                }
                // 用户名和密码不能为空
                if (!checkInputIsNull())
                    return;
                // 显示可点击状态
                if (!findViewById(R.id.login_next).isSelected()) {
                    // Reached only if the watchers left the button unselected even though both
                    // fields passed validation.
                    return;
                }
                // Hides the keyboard before the progress dialog appears in login.
                InputMethodUtils.hideSoftInput(this);

                this.login();

                break;
            // Starts WeChat authorization. The code it yields arrives later through notify as
            // WECHAT_LOGIN_SUCCESS and is passed to loginByWx.
            case R.id.login_by_wechat:
                if (!agreeCheck()) {
                    return;
                }
                // The API object is created and registered once, then kept in the static
                // AppConstants.api, so later taps reuse it.
                if (null == AppConstants.api) {
                    AppConstants.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
                    AppConstants.api.registerApp("YOUR_WECHAT_APP_ID");
                }
                // Requests the snsapi_userinfo scope. The state string is sent with the request.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";//这里和项目有关，可以随便写一个字符串
                AppConstants.api.sendReq(req);
                break;
            case R.id.register:
                if (!agreeCheck()) {
                    return;
                }
                // type 0 opens plain registration. A "register" result sent back through notify
                // finishes this screen.
                startActivity(new Intent(this, RegisterActivity.class).putExtra("type", 0).putExtra("comefrom", 1));
                break;
        }
    }

    // 用户名和密码不能为空
    private boolean checkInputIsNull() {
        // Checks run in order and stop at the first failure, so only one toast appears per tap.
        if (TextUtils.isEmpty(mPhoneEdit.getText().toString())) {
            PromptUtils.showToast(getResources().getString(R.string.phone_cannot_null));
            return false;
        }

        // Requires a leading "1" and at least 11 characters. "13812345678" passes, while
        // "23812345678" and "1381234" fail. Only a minimum length is checked, so a 12-character
        // entry starting with "1" also passes.
        if (!mPhoneEdit.getText().toString().startsWith("1") || mPhoneEdit.getText().toString().length() < 11) {
            PromptUtils.showToast(getResources().getString(R.string.phone_not_correct));
            return false;
        }

        // Only emptiness is checked. Any non-empty password is sent.
        if (TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
            PromptUtils.showToast(getResources().getString(R.string.password_cannot_null));
            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the checkbox's selected state in sync with mIsSureClause whenever the screen
        // returns to the foreground.
        changeViewState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the singleton registry stops calling notify on a destroyed activity.
        WatchedImp.getInstance().removeWatcher(this);
        // Drops the layout reference, which also holds the keyboard listener created in
        // addLayoutListener.
        mKeyboardLayout = null;
    }

    /**
     * Password login. Without a network it shows NeedNetDialog and sends nothing. Otherwise it
     * sends the signed name and password on the io scheduler and handles the reply on the main
     * thread.
     */
    private void login() {
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            NeedNetDialog.newInstance().show(getSupportFragmentManager(), "net_dialog");
            return;
        }


        // The phone number is sent as "name". saveUserInfoResponse later reads data.name as the
        // phone number for the push alias.
        Map<String, String> params = new HashMap<>();
        params.put("name", mPhoneEdit.getText().toString());
        params.put("password", mPasswordEdit.getText().toString());


        // HttpParamsUtil.getSignParams turns the raw map into the signed parameters the login
        // endpoint expects.
        ApiManager
                .getApiService()
                .login(HttpParamsUtil.getSignParams(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserInfoResponse>() {
                    // onStart runs on the subscribing thread before the request starts, so the
                    // progress dialog appears right away.
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }
                    // Any transport or parsing failure ends in one generic network-error toast,
                    // and the screen stays open.
                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        PromptUtils.showToast(getString(R.string.http_net_work_error));
                    }

                    @Override
                    public void onNext(UserInfoResponse userInfoResponse) {
                        // Code "100" shows the not-registered toast, and "101" or any other code
                        // except "200" shows login_error. In every case the user stays on this
                        // screen.
                        if ("100".equals(userInfoResponse.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.not_register));
                        } else if ("101".equals(userInfoResponse.code)) {
                            PromptUtils.showToast(getResources().getString(R.string.login_error));
                        } else if (userInfoResponse.code.equals("200")) {

                            // When both declaration flags are 0, the declaration must be accepted
                            // first. The user info is not saved until the dialog's resSuccess
                            // runs.
                            if (userInfoResponse.declarationOne == 0 && userInfoResponse.declarationTwo == 0) {
                                showPatientDeclarationDialog(userInfoResponse.declarationUpDate, userInfoResponse);
                            } else {
                                // Saving must come before getUserInfo, because getUserInfo reads
                                // the token back from UserManger.
                                LoginActivity.this.saveUserInfoResponse(userInfoResponse);
                                // Broadcast to every registered watcher, this activity included,
                                // whose notify ignores this key.
                                WatchedImp.getInstance().notifyWatchers(IssueKey.LOGIN_SUCCESS, "login_success");
                                // With mComeFrom other than 1, the report request still runs after
                                // finish and only refreshes cached info. With 1, getUserInfo
                                // finishes the screen itself.
                                if (mComeFrom != 1) {
                                    getUserInfo(0);
                                    finish();
                                } else {
                                    getUserInfo(1);
                                }
                            }
                        } else {
                            PromptUtils.showToast(getResources().getString(R.string.login_error));
                        }
                    }
                });
    }

    /**
     * Stores the whole response in UserManger, then sets the JPush alias to data.name when that is
     * non-empty. A null response or null data skips the alias step.
     */
    private void saveUserInfoResponse(UserInfoResponse userInfoResponse) {
        // Runs before the null check below, so a null response is passed to UserManger as it is.
        UserManger.setUserInfo(userInfoResponse);
        if (null != userInfoResponse && null != userInfoResponse.data) {
            String phone = userInfoResponse.data.name;
            LogUtils.d("1111", "phone:" + phone);

            if (!TextUtils.isEmpty(phone)) {
                JPushUtil.setAlias(BaseApplication.getBaseApplication(), phone);
            }
        }
    }

    /**
     * Shows the declaration dialog for a login that needs it. The dialog's exit callback submits
     * the declaration with the new token and completes the login only when that update succeeds.
     */
    private void showPatientDeclarationDialog(String declarationUpDate, UserInfoResponse userInfoResponse) {
        // exit is the accept path. cancel leaves the user on this screen with nothing saved.
        AppExitListener appExitListener = new AppExitListener() {
            @Override
            public void exit() {
                // Uses the token straight from the response, because UserManger does not hold it
                // yet at this point.
                UpdatePatientDeclarationInfoUtil.UpdatePatientDeclarationInfo(userInfoResponse.data.token, LoginActivity.this, new UpdatePatientDeclarationInfoUtil.UpdatePatientDeclarationListener() {
                    @Override
                    public void resError() {
                        PromptUtils.showToast(getResources().getString(R.string.net_dialog_net_info));
                    }

                    // Repeats the steps of a normal successful login, in the same order, once the
                    // declaration is stored.
                    @Override
                    public void resSuccess() {
                        // Checked for null because the field may be replaced or unset before the
                        // update returns.
                        if (mPatientDeclarationInfoDialog != null) {
                            mPatientDeclarationInfoDialog.dismiss();
                        }
                        LoginActivity.this.saveUserInfoResponse(userInfoResponse);
                        WatchedImp.getInstance().notifyWatchers(IssueKey.LOGIN_SUCCESS, "login_success");
                        if (mComeFrom != 1) {
                            getUserInfo(0);
                            finish();
                        } else {
                            getUserInfo(1);
                        }
                    }
                });

            }
            @Override
            public void cancel() {
                // do nothing
            }
        };
        // Replaces any dialog already shown. Its listener is cleared first so that a late callback
        // from it cannot run the login steps a second time.
        if (mPatientDeclarationInfoDialog != null) {
            mPatientDeclarationInfoDialog.setListener(null);
            mPatientDeclarationInfoDialog.dismiss();
        }
        // The declaration date from the response is passed into the dialog.
        mPatientDeclarationInfoDialog = PatientDeclarationInfoDialog.newInstance(appExitListener, declarationUpDate);
        mPatientDeclarationInfoDialog.show(getSupportFragmentManager(), "patient_declarationinfo_dialog");
    }

    // 获取报告状态
    private void getUserInfo(final int openResult) {

        // Without a network it only shows a toast. With openResult 1 nothing finishes the screen,
        // and the user stays on it while logged in.
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            return;
        }

        // Sends the stored token as a Bearer header together with signed empty parameters.
        ApiManager
                .getApiService()
                .getUserInfo("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ReportStatusResponse>() {
                    // Nothing to do on completion. The outcome is handled in onNext and onError.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // There is at most one retry over the whole life of this activity, because
                        // hasRequestOnce is only ever set to true. A later failure does nothing,
                        // so with openResult 1 the screen is not finished.
                        if (!hasRequestOnce) {
                            hasRequestOnce = true;
                            getUserInfo(openResult);
                        }
                    }

                    @Override
                    public void onNext(ReportStatusResponse reportStatusResponse) {
                        // A null reply or a code other than "200" finishes the screen at once
                        // without caching anything.
                        if (reportStatusResponse != null && "200".equals(reportStatusResponse.code)) {
                            AppUpdateUtil.backLoadPopData();
                            String report_type = "";
                            String id = "";
                            // When data is null, the cache is left untouched, and for openResult 1
                            // the screen just finishes.
                            if (null != reportStatusResponse && null != reportStatusResponse.data) {
                                report_type = TextUtils.isEmpty(reportStatusResponse.data.report_type) ? "" : reportStatusResponse.data.report_type;
                                String strScore = TextUtils.isEmpty(reportStatusResponse.data.score) ? "" : reportStatusResponse.data.score;
                                // A missing question score is cached as "0", while the other
                                // missing fields are cached as empty strings.
                                String question_report_score = TextUtils.isEmpty(reportStatusResponse.data.question_score) ? "0" : reportStatusResponse.data.question_score;
                                String sexStr = TextUtils.isEmpty(reportStatusResponse.data.sex) ? "" : reportStatusResponse.data.sex;
                                id = TextUtils.isEmpty(reportStatusResponse.data.uid) ? "" : reportStatusResponse.data.uid;
                                // Repeats the null checks already done on this branch and falls
                                // back to an empty string.
                                String channelUsage = null != reportStatusResponse && null != reportStatusResponse.data && !TextUtils.isEmpty(reportStatusResponse.data.channelUsage) ? reportStatusResponse.data.channelUsage : "";
                                UserManger.setCommonInfo(report_type, strScore, question_report_score, sexStr, id, channelUsage);
                            }

                            // With openResult 0 the caller has already finished this activity.
                            // Only the cached info is updated, and no screen is opened.
                            if (openResult == 0)
                                return;
                            if (null != reportStatusResponse && null != reportStatusResponse.data) {
                                // SleepQResultActivity opens only when both report_status and
                                // report_type are "1". For example, status "1" with type "2" opens
                                // nothing, and the screen just finishes.
                                if ("1".equals(reportStatusResponse.data.report_status)) {
                                    if ("1".equals(reportStatusResponse.data.report_type)) {
                                        startActivity(new Intent(LoginActivity.this, SleepQResultActivity.class)
                                                .putExtra("first_activity", true));
                                    }
                                }
                            }
                            // Finishes whether or not a result screen was started. The started
                            // activity replaces this one.
                            finish();

                        } else {
                            finish();
                        }
                    }
                });
    }


    /**
     * Receives events broadcast through WatchedImp. Registration-type results are acted on only
     * once UserManger reports a logged-in user.
     */
    @Override
    public void notify(IssueKey key, Object object) {
        if (key == IssueKey.REGISTER_SUCCESS && UserManger.isLogin()) {
            // After plain registration the screen closes without fetching report status.
            if (("register").equals(object)) {
                finish();
            }
            // After a password reset the screen follows the same come-from branch as a direct
            // login.
            if (("reset_password").equals(object)) {
                if (mComeFrom != 1) {
                    getUserInfo(0);
                    finish();
                } else {
                    getUserInfo(1);
                }
            }
            // After a WeChat account is bound, the screen follows the same come-from branch.
            if (("bindWeChat").equals(object)) {
                if (mComeFrom != 1) {
                    getUserInfo(0);
                    finish();
                } else {
                    getUserInfo(1);
                }
            }
        }
        // The payload is cast to String, so the sender must pass the authorization code as a
        // String.
        if (key == IssueKey.WECHAT_LOGIN_SUCCESS) {
            //授权返回，拿到code,请求登录接口
            String code = (String) object;
            //开始请求后台登录接口
            LogUtils.d("1111", "获取到的code为: " + (TextUtils.isEmpty(code) ? "" : "***"));
            // An empty or null code ends the flow quietly, and the user stays on this screen.
            if (TextUtils.isEmpty(code)) {
                return;
            }
            loginByWx(code);
        }
    }

    /**
     * Exchanges the WeChat authorization code for a login. It follows the same declaration and
     * success path as password login, but code "100" means the WeChat account is not linked yet.
     */
    private void loginByWx(String code) {
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            NeedNetDialog.newInstance().show(getSupportFragmentManager(), "net_dialog");
            return;
        }

        // Only the code is sent, signed the same way as the password login.
        Map<String, String> params = new HashMap<>();
        params.put("code", code);

        ApiManager.getApiService()
                .loginByWx(HttpParamsUtil.getSignParams(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserInfoResponse>() {
                    // Shows progress before the request. onCompleted and onError dismiss it.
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
                    public void onNext(UserInfoResponse userInfoResponse) {
                        // For code "100" with a unionId, BindWeChatActivity opens with it, and
                        // this screen stays open so that a later "bindWeChat" notify can complete
                        // the login. Any code other than "100" or "200" produces no message.
                        if ("100".equals(userInfoResponse.code)) {
                            // 获取unionId，跳转到绑定的界面
                            if (null != userInfoResponse.newUser && !TextUtils.isEmpty(userInfoResponse.newUser.unionId)) {
                                // The unionId is passed on as an extra, and this screen does not
                                // store it.
                                String unionId = userInfoResponse.newUser.unionId;
                                LogUtils.e("1111", "unionId: " + unionId);
                                Intent intent = new Intent(LoginActivity.this, BindWeChatActivity.class);
                                intent.putExtra("unionId", unionId);
                                startActivity(intent);
                            }
                        } else if (userInfoResponse.code.equals("200")) {

                            // Same declaration gate as password login: nothing is saved until the
                            // dialog's update succeeds.
                            if (userInfoResponse.declarationOne == 0 && userInfoResponse.declarationTwo == 0) {
                                showPatientDeclarationDialog(userInfoResponse.declarationUpDate, userInfoResponse);
                            } else {
                                LoginActivity.this.saveUserInfoResponse(userInfoResponse);
                                WatchedImp.getInstance().notifyWatchers(IssueKey.LOGIN_SUCCESS, "login_success");
                                if (mComeFrom != 1) {
                                    getUserInfo(0);
                                    finish();
                                } else {
                                    getUserInfo(1);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 添加布局变动监听
     */
    public void addLayoutListener() {
        // Scrolls down only when the keyboard appears. Hiding it does nothing.
        mKeyboardLayout.setKeyboardListener(new KeyboardLayout.KeyboardLayoutListener() {
            @Override
            public void onKeyboardStateChanged(boolean isActive, int keyboardHeight) {
                if (isActive) {
                    // 键盘弹出的时候
                    scrollToBottom();
                }
            }
        });
    }

    /**
     * 滚动到底部
     */
    private void scrollToBottom() {
        // postDelayed: 延迟执行
        mScrollView.postDelayed(new Runnable() {
            // The 100 ms delay lets the layout settle after the keyboard opens. The target is the
            // ScrollView's bottom edge plus the status bar height, and smoothScrollTo clamps it to
            // the scrollable range, so the view ends at its lowest position.
            @Override
            public void run() {
                //滚动到底部
                mScrollView.smoothScrollTo(0, mScrollView.getBottom() + SoftKeyInputHidWidget.getStatusBarHeight(LoginActivity.this));
            }
        }, 100);
    }


    /**
     * Chains the password login and the report-status request into one stream with flatMap, so one
     * progress dialog covers both. Unlike login, it shows no declaration dialog and does not go
     * through saveUserInfoResponse.
     */
    private void loginWithReportStatus() {
        // Without a network it shows NeedNetDialog and starts no request.
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            NeedNetDialog.newInstance().show(getSupportFragmentManager(), "net_dialog");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("name", mPhoneEdit.getText().toString());
        params.put("password", mPasswordEdit.getText().toString());

        // Sends the same signed name and password as login.
        ApiManager.getApiService()
                .login(HttpParamsUtil.getSignParams(params))
                .flatMap(new Func1<UserInfoResponse, Observable<ReportStatusResponse>>() {
                    // Runs on the scheduler that delivers the login reply. Only a "200" code moves
                    // on to the report request.
                    @Override
                    public Observable<ReportStatusResponse> call(UserInfoResponse response) {
                        // 获取user信息

                        LogUtils.e("1111", "call ThreadName: " + Thread.currentThread().getName());
                        if (null != response && !TextUtils.isEmpty(response.code)) {
                            // Codes "100" and "101" and any other code map to the same toasts as
                            // login, then return null in place of a second request.
                            if ("100".equals(response.code)) {
                                PromptUtils.showToast(getResources().getString(R.string.not_register));
                                return null;
                            } else if ("101".equals(response.code)) {
                                PromptUtils.showToast(getResources().getString(R.string.login_error));
                                return null;
                            } else if (response.code.equals("200")) {
                                // login success
                                // save response, basic info
                                UserManger.setUserInfo(response);
                                // The token read here comes from the response stored one line
                                // above, so these two steps must stay in this order.
                                return ApiManager.getApiService()
                                        .getUserInfo("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<>()));
                            } else {
                                PromptUtils.showToast(getResources().getString(R.string.login_error));
                                return null;
                            }

                        }else {
                            PromptUtils.showToast(getResources().getString(R.string.login_error));
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ReportStatusResponse>() {
                    // Shows one progress dialog for both chained requests.
                    @Override
                    public void onStart() {
                        LogUtils.e("1111", "onStart ThreadName: " + Thread.currentThread().getName());
                        showProgressDialog();
                    }
                    @Override
                    public void onCompleted() {
                        LogUtils.e("1111", "onCompleted ThreadName: " + Thread.currentThread().getName());
                        dismissProgressDialog();
                    }
                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("1111", "onError ThreadName: " + Thread.currentThread().getName() + " e: " + e.getMessage());
                        dismissProgressDialog();
                        PromptUtils.showToast(getString(R.string.http_net_work_error));
                    }

                    // Receives only the report-status reply. The login reply was used up in
                    // flatMap.
                    @Override
                    public void onNext(ReportStatusResponse reportStatusResponse) {
                        LogUtils.e("1111", "onNext ThreadName: " + Thread.currentThread().getName());
                        LogUtils.e("1111", "onNext ReportStatusResponse: " + reportStatusResponse);
                        // A null reply or a code other than "200" just finishes the screen.
                        if (reportStatusResponse != null && "200".equals(reportStatusResponse.code)) {
                            AppUpdateUtil.backLoadPopData();
                            String report_status = "";
                            String report_type = "";
                            String id = "";
                            // Caches the same fields as getUserInfo, with "0" as the default
                            // question score.
                            if (null != reportStatusResponse && null != reportStatusResponse.data) {
                                report_status = TextUtils.isEmpty(reportStatusResponse.data.report_status) ? "" : reportStatusResponse.data.report_status;
                                report_type = TextUtils.isEmpty(reportStatusResponse.data.report_type) ? "" : reportStatusResponse.data.report_type;
                                String strScore = TextUtils.isEmpty(reportStatusResponse.data.score) ? "" : reportStatusResponse.data.score;
                                String question_report_score = TextUtils.isEmpty(reportStatusResponse.data.question_score) ? "0" : reportStatusResponse.data.question_score;
                                String sexStr = TextUtils.isEmpty(reportStatusResponse.data.sex) ? "" : reportStatusResponse.data.sex;
                                id = TextUtils.isEmpty(reportStatusResponse.data.uid) ? "" : reportStatusResponse.data.uid;
                                String channelUsage = null != reportStatusResponse && null != reportStatusResponse.data && !TextUtils.isEmpty(reportStatusResponse.data.channelUsage) ? reportStatusResponse.data.channelUsage : "";
                                UserManger.setCommonInfo(report_type, strScore, question_report_score, sexStr, id, channelUsage);

                                // Takes the push alias from the report's name field, where
                                // saveUserInfoResponse uses the login reply's data.name.
                                if (!TextUtils.isEmpty(reportStatusResponse.data.name)) {
                                    String phone = reportStatusResponse.data.name;
                                    LogUtils.d("1111", "phone:" + phone);
                                    if (!TextUtils.isEmpty(phone)){
                                        JPushUtil.setAlias(BaseApplication.getBaseApplication(), phone);
                                    }
                                }
                                // 通知 更新phone
                                WatchedImp.getInstance().notifyWatchers(IssueKey.LOGIN_SUCCESS, "login_success");
                                // 跳转逻辑：睡眠问卷跳转界面，其他不跳转
                                if (mComeFrom == 1) {
                                    // Opens SleepQResultActivity only when mComeFrom is 1 and both
                                    // report_status and report_type are "1". Every other case just
                                    // finishes.
                                    if ("1".equals(report_status)) {
                                        if ("1".equals(report_type)) {
                                            startActivity(new Intent(LoginActivity.this, SleepQResultActivity.class)
                                                    .putExtra("first_activity", true));
                                        }
                                    }
                                }
                                // 完成，结束自己的页面
                                finish();
                            }

                        } else {
                            // Finishes on a failed or empty report reply, without a toast.
                            finish();
                        }
                    }
                });

    }
}
