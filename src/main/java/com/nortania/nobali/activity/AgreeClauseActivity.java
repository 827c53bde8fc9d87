/*
 * The screen where the user must tick an agreement box before going on to the recording guide.
 * Links inside the clause text open PDF views of the two documents. onCreate registers the
 * activity with the activity manager and the watcher list, builds the views, and may then show a
 * notification-permission dialog and an update dialog. onResume syncs the checkbox and login label
 * and requests a pop-up. The agreement flag mIsSureClause lives only in this activity: onClick
 * toggles it, and it gates the check_sleep button. The back key opens an exit dialog whose exit
 * callback either schedules a reminder and backgrounds the task, or tears the app down when this
 * activity was recorded as the first one.
 */
package com.nortania.nobali.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nortania.nobali.BaseApplication;
import com.nortania.nobali.R;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.local_notification.AlarmManagerUtil;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NotificationUtil;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.view.AppExitDialog;
import com.nortania.nobali.view.AppUpdateDialog;
import com.nortania.nobali.view.PermissionDialog;
import com.umeng.analytics.MobclickAgent;

public class AgreeClauseActivity extends BaseActivity implements Watcher, View.OnClickListener, AppExitListener {

    /** 同意条款 or 隐私条例 */
    private TextView mClauseText;
    /** 同意提示 */
    private TextView mAgreeHint;
    /** 确定同意服务条款 */
    private boolean mIsSureClause;
    /**app退出 弹出框 */
    private AppExitDialog mAppExitDialog;
    /** 通知权限开启 */
    private PermissionDialog mPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agree_clause_activity);
        ActivityManager.getInstance().addActivity(this);
        WatchedImp.getInstance().addWatcher(this);
        // The extra defaults to false. Only when a caller passes true is this instance recorded as
        // the first activity, which exit() checks later.
        boolean isFirstActivity = getIntent().getBooleanExtra("first_activity", false);
        if (isFirstActivity){
            ActivityManager.getInstance().addFirstActivity(this);
        }
        initViews();
        //检查用户通知权限是否开启
        checkNotificationPermission(this);
        checkVersion();
        LogUtils.d("1111", "rid: " + JPushInterface.getRegistrationID(getApplicationContext()));
    }

    /**
     * Shows the update dialog only when all three cached values are non-empty and the stored code
     * parses to a number above the installed version code. For example, a stored "12" against
     * installed 11 shows the dialog. A stored "12a" throws NumberFormatException, which is
     * swallowed, so no dialog appears.
     */
    private void checkVersion() {
        String versionCode = SharedPreferencesManager.getValue("app_versionCode");
        String versionName = SharedPreferencesManager.getValue("app_versionName");
        String versionUrl = SharedPreferencesManager.getValue("app_detailUrl");
        if (!TextUtils.isEmpty(versionCode) && !TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(versionUrl)){
            try {
                if (Integer.parseInt(versionCode) > AppInfoUtils.getVersionCode()){
                    AppUpdateDialog appUpdateDialog = AppUpdateDialog.newInstance(versionName, versionUrl);
                    appUpdateDialog.show(getSupportFragmentManager(), "update");
                }
            } catch (NumberFormatException e){

            }
        }
    }

    /**
     * 初始化views
     */
    public void initViews() {
        mClauseText = (TextView) findViewById(R.id.clause);
        mAgreeHint = (TextView) findViewById(R.id.agree_hint);
        findViewById(R.id.login_parent).setOnClickListener(this);
        findViewById(R.id.sure_clause).setOnClickListener(this);
        findViewById(R.id.check_sleep).setOnClickListener(this);
        // The clause text gets its clickable spans here, so the string resource must match the
        // offsets used in initTextViews.
        initTextViews(mClauseText, getString(R.string.agree_clause));
    }

    /**
     * 设置字体样式
     *
     * @param textView
     * @param content
     */
    public void initTextViews(TextView textView, String content) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);

        // Both spans paint their text white with no underline, so the link ranges differ from
        // plain text only in being tappable.
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivity(1);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openActivity(2);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(false);
            }
        };
        // The offsets are character indexes into the localized string, with the end excluded.
        // Chinese text links chars 7–10 and 12–15; other languages link 10–30 and 36–49. If the
        // string resource changes length these must change too, and an end past the text length
        // makes setSpan throw IndexOutOfBoundsException.
        if (SystemUtils.isZh()){
            builder.setSpan(userAgreementSpan, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(privacySpan, 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.setSpan(userAgreementSpan, 10, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(privacySpan, 36, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the ClickableSpans never receive taps. The transparent
        // highlight hides the press color.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(builder);
        textView.setHighlightColor(Color.TRANSPARENT);

    }



    /**
     * Any state other than 1 or 2 starts nothing. Only the privacy document gets the extra title
     * flag "true".
     */
    private void openActivity(int state) {
        //1  免责条款
        //2  隐私条例
        Intent intent;
        switch (state) {
            case 1:
                intent = new Intent(this, PDFViewActivity.class).putExtra("pdf_url","clause");
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(this, PDFViewActivity.class).putExtra("pdf_url","privacy").putExtra("title", "true");
                startActivity(intent);
                break;
        }
    }

    /**
     * 更改界面状态
     */
    public void changeViewState() {
        if (mIsSureClause) {
            findViewById(R.id.sure_clause).setSelected(true);
            findViewById(R.id.check_sleep).setSelected(true);
        } else {
            findViewById(R.id.sure_clause).setSelected(false);
            findViewById(R.id.check_sleep).setSelected(false);
        }

        if (UserManger.isLogin()){
            findViewById(R.id.login_text).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.login_text).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Ticking sure_clause also clears any shown hint and restores the normal checkbox image.
        // Unticking only clears the selection and leaves the image as it is.
        switch (v.getId()) {
            case R.id.sure_clause:
                if (mIsSureClause) {
                    mIsSureClause = false;
                    findViewById(R.id.sure_clause).setSelected(false);
                    findViewById(R.id.check_sleep).setSelected(false);
                } else {
                    mIsSureClause = true;
                    resetAgreeHint();
                    findViewById(R.id.sure_clause).setSelected(true);
                    findViewById(R.id.check_sleep).setSelected(true);
                }
                break;
            // When the box is not ticked, the hint is shown and the method returns without
            // starting the guide.
            case R.id.check_sleep:
                if (mIsSureClause) {
                    startActivity(new Intent(this, RecordGuideActivity.class));
                } else {
                    agreeHint();
                    return;
                }
                break;
            // A logged-in user goes to the user center. Otherwise login starts with come_from set
            // to 1.
            case R.id.login_parent:
                if (UserManger.isLogin()){
                    startActivity(new Intent(this, UserCenterActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class).putExtra("come_from", 1));
                }
                break;
        }
    }

    /**
     * 显示提示信息
     */
    private void agreeHint() {
        // The slide-in animation starts before the hint becomes visible, and the checkbox switches
        // to its error image until resetAgreeHint swaps it back.
        mAgreeHint.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
        mAgreeHint.setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.sure_clause)).setImageResource(R.drawable.error_check_select_back);
    }

    /**
     * 重置提示状态
     */
    private void resetAgreeHint() {
        // Runs when the user ticks the box, hiding the hint raised by agreeHint.
        mAgreeHint.setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.sure_clause)).setImageResource(R.drawable.sure_check_select_back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeViewState();
        // Recording is restarted only when the application reports that a local notification was
        // shown.
        BaseApplication baseApplication = BaseApplication.getBaseApplication();
        if (baseApplication.isLocalNotificationIsShown()){
            baseApplication.restartRecord();
        }
        //显示弹窗
        showPop("onResume");
    }

    @Override
    public void notify(IssueKey key, Object data) {
        // Only POP_LOAD_SUCCESS triggers a pop-up, tagged "notify". Every other key is ignored.
        if (key == IssueKey.POP_LOAD_SUCCESS){
            String tagOfCheck = (String) data;
            showPop("notify");
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the watcher list from calling notify on a destroyed activity
        // and drops the manager's reference to it.
        ActivityManager.getInstance().removeOneActivity(this);
        WatchedImp.getInstance().removeWatcher(this);
        mAppExitDialog = null;
        mPermissionDialog = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. Instead of finishing, the exit dialog opens with this activity
        // as its listener.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            mAppExitDialog = AppExitDialog.newInstance(this, "");
            mAppExitDialog.show(getSupportFragmentManager(), "exit_app");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void exit() {
        // Worked cases: logged in with report_type "" schedules the alarm and backgrounds the
        // task. Type "2" does the same whether or not the user is logged in. Any other case does
        // something only when the recorded first activity is this class, reporting process end to
        // analytics and removing background activities.
        String type = UserManger.getValue("report_type");
        if ((UserManger.isLogin() && "".equals(type)) || "2".equals(type)){
            // 21点30分定时提醒
            AlarmManagerUtil.setAlarm(this, 0, 21, 30, 0, 0, "SARA", 2);
            moveTaskToBack(true);
        } else if (ActivityManager.getInstance().getFirstActivity() instanceof AgreeClauseActivity){
            MobclickAgent.onKillProcess(this);
            ActivityManager.getInstance().removeBackgroundActivity();
        }
    }

    /**
     * Cancelling the exit dialog needs no action here.
     */
    @Override
    public void cancel() {

    }

    /** 检查通知权限
     * @param mContext
     */
    public void checkNotificationPermission(Context mContext) {
        // On API levels below 19 no check is made and no dialog appears. Open sends the user to
        // the app's system settings; close does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean isNotificationToggleEnabled = NotificationUtil.isNotificationEnabled(mContext);
            if (!isNotificationToggleEnabled) {
                mPermissionDialog = PermissionDialog.newInstance("notification", new PermissionDialog.PermissionListener() {
                    @Override
                    public void open() {
                        NotificationUtil.gotoAppSetting(mContext);
                    }

                    @Override
                    public void close() {

                    }
                });
                mPermissionDialog.show(getSupportFragmentManager(), "permissionDialog");
            }
        }
    }
}
