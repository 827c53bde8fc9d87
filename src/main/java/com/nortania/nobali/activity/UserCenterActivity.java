/*
 * Runs the account settings screen. It shows the user's name, an avatar chosen by sex, the cache
 * size, the app version and the notification state, and sends each row to another screen, a
 * confirm dialog or a version check. The activity registers itself with ActivityManager in
 * onCreate and removes itself in onDestroy. Sign-out and account deletion end the same way: user
 * and province data are cleared, AgreeClauseActivity is started with first_activity and
 * FLAG_ACTIVITY_CLEAR_TOP, popup data is reset, and this screen finishes; deletion does this only
 * after the server call succeeds. A floating icon appears when the shared popup data holds a
 * matching item.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.utils.ActivityActionUtils;
import com.nortania.nobali.utils.AppInfoUtils;
import com.nortania.nobali.utils.AppUpdateUtil;
import com.nortania.nobali.utils.DataCleanManager;
import com.nortania.nobali.utils.DisplayUtils;
import com.nortania.nobali.utils.NotificationUtil;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.UpdatePatientDeclarationInfoUtil;
import com.nortania.nobali.view.AppExitDialog;
import com.nortania.nobali.view.AppUpdateDialog;
import com.imuxuan.floatingview.EnFloatingView;
import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.MagnetViewListener;

import java.util.List;

/**
 * Implements AppUpdateListener so that AppUpdateUtil.checkAppVersion(this) can report back through
 * AppInfo or AppError.
 */
public class UserCenterActivity extends BaseActivity implements View.OnClickListener, AppUpdateUtil.AppUpdateListener {
    private AppExitDialog mSignOutDialog;
    private AppExitDialog mClearCacheDialog;
    private AppExitDialog mUserDeleteDialog;

    private EnFloatingView mEnFloatingView;
    /**
     * The first popup item of type "3" whose smallIcon is not "0"; its smallIcon decides what the
     * floating icon opens.
     */
    private PopUpResponse.PopItemBean mPopItemBean;
    /**
     * Refreshed on every resume by checkPushState.
     */
    private TextView mPushText;

    /**
     * Root FrameLayout that hosts the floating icon; onDestroy removes all of its children.
     */
    private FrameLayout mainLayout;
    private ImageView personIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_activity);
        ActivityManager.getInstance().addActivity(this);
        initViews();
    }

    public void initViews() {
        // Computing the cache size can throw; on failure the stack trace is logged and the label
        // keeps its layout text.
        try {
            ((TextView) (findViewById(R.id.cache_size))).setText(DataCleanManager.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.name)).setText(UserManger.getValue("name"));
        ((TextView) findViewById(R.id.current_app_version)).setText(getString(R.string.current_app_version) + AppInfoUtils.getVersionName());
        mainLayout = findViewById(R.id.root_view);
        mPushText = findViewById(R.id.current_app_push);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.out_login).setOnClickListener(this);
        findViewById(R.id.user_delete).setOnClickListener(this);
        findViewById(R.id.check_app_push).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.my_questionnaire).setOnClickListener(this);
        findViewById(R.id.my_device_list).setOnClickListener(this);
        findViewById(R.id.my_device_list2).setOnClickListener(this);
        findViewById(R.id.my_share_data).setOnClickListener(this);
        findViewById(R.id.about_us).setOnClickListener(this);
        findViewById(R.id.clause).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);
        findViewById(R.id.check_app_version).setOnClickListener(this);
        personIcon = findViewById(R.id.img);
        // Only "1" selects the female avatar; any other value, including a missing one, uses the
        // default avatar.
        if ("1".equals(UserManger.getValue("sex"))) {
            personIcon.setImageResource(R.drawable.user_center_head_female);
        } else {
            personIcon.setImageResource(R.drawable.user_center_head);
        }
        // Runs last, after mainLayout is assigned, because addFloatView adds its view to that
        // layout.
        addFloatView();
    }

    private void addFloatView() {
        // Reads the popup list held by ActivityManager; a null or empty list means no floating
        // icon is shown.
        List<PopUpResponse.PopItemBean> popupData = ActivityManager.getInstance().getTotalData();
        if (popupData == null || popupData.size() == 0) {
            return;
        }
        // Takes the first match only: for items [type 3 with smallIcon 0, type 3 with smallIcon
        // 2], the second one is selected.
        for (PopUpResponse.PopItemBean bean : popupData) {
            if ("3".equals(bean.type) && !"0".equals(bean.smallIcon)) {
                mPopItemBean = bean;
                break;
            }
        }
        if (mPopItemBean == null) {
            return;
        }
        mEnFloatingView = new EnFloatingView(this);
        mEnFloatingView.setLayoutParams(myLayoutParams());
        // The icon is 70x50 dp, converted to pixels for the current screen.
        int width = DisplayUtils.dp2px(70f);
        int height = DisplayUtils.dp2px(50f);
        mEnFloatingView.setIconImageSize(R.drawable.user_center_share_a, width, height);
        mEnFloatingView.setMagnetViewListener(new MagnetViewListener() {
            @Override
            public void onRemove(FloatingMagnetView magnetView) {
            }

            @Override
            public void onClick(FloatingMagnetView magnetView) {
                // smallIcon "1" opens the item's web page, "2" opens the share data screen, and
                // any other value makes the tap do nothing.
                if (mPopItemBean == null) {
                    return;
                }
                if ("1".equals(mPopItemBean.smallIcon)) {
                    openWebPageActivity(mPopItemBean);
                }
                if ("2".equals(mPopItemBean.smallIcon)) {
                    openMyShareDataActivity();
                }
            }
        });
        mainLayout.addView(mEnFloatingView);
    }

    /**
     * Pins the floating icon to the right edge, centred vertically, with a 30 pixel right margin;
     * setMargins takes pixels, not dp.
     */
    private FrameLayout.LayoutParams myLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, 30, layoutParams.bottomMargin);
        return layoutParams;
    }

    private void openWebPageActivity(PopUpResponse.PopItemBean popUpItem) {
        // Opens the page only when title, content, jumpUrl and both its share and detail links are
        // present; otherwise the tap is ignored.
        if (popUpItem == null || TextUtils.isEmpty(popUpItem.title) || TextUtils.isEmpty(popUpItem.content) ||
                popUpItem.jumpUrl == null || TextUtils.isEmpty(popUpItem.jumpUrl.share) || TextUtils.isEmpty(popUpItem.jumpUrl.detail)) {
            return;
        }
        ActivityActionUtils.openWebPageActivity(popUpItem, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_us:
                startActivity(new Intent(UserCenterActivity.this, AboutUsActivity.class));
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.out_login:
                // The listener's exit runs on confirm, while cancel leaves everything as it is.
                // The same key is passed to newInstance and used as the fragment tag.
                mSignOutDialog = AppExitDialog.newInstance(new AppExitListener() {
                    @Override
                    public void exit() {
                        UserManger.clearUserInfo();
                        UserManger.clearProvince();
                        // CLEAR_TOP removes any activities above an existing AgreeClauseActivity
                        // in the task before it is shown.
                        startActivity(new Intent(UserCenterActivity.this, AgreeClauseActivity.class).putExtra("first_activity", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        // The same exit sequence is repeated in userDelete's success branch, so a
                        // change here must also be made there.
                        ActivityManager.getInstance().resetPopData();
                        finish();
                    }

                    @Override
                    public void cancel() {
                    }
                }, "sign_out");
                mSignOutDialog.show(getSupportFragmentManager(), "sign_out");
                break;
            case R.id.user_delete: {
                userDelete();
                break;
            }
            case R.id.check_app_push: {
                // Opens the system settings page; the push label is updated in onResume when the
                // user comes back.
                NotificationUtil.gotoAppSetting(this);
                break;
            }
            case R.id.clear_cache:
                mClearCacheDialog = AppExitDialog.newInstance(new AppExitListener() {
                    @Override
                    public void exit() {
                        DataCleanManager.clearAllCache(UserCenterActivity.this);
                        PromptUtils.showToast(getResources().getString(R.string.clear_success));
                        try {
                            ((TextView) (findViewById(R.id.cache_size))).setText(DataCleanManager.getTotalCacheSize(UserCenterActivity.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void cancel() {
                    }
                }, "clear_cache");
                mClearCacheDialog.show(getSupportFragmentManager(), "clear_cache");
                break;
            case R.id.my_questionnaire:
                startActivity(new Intent(this, NearlyReportActivity2.class));
                break;
            case R.id.my_device_list:
                // The two device rows open the same screen and differ only in the HISTORY_TYPE
                // extra, 0 or 1.
                openApplyHistoryActivity(0);
                break;
            case R.id.my_device_list2:
                openApplyHistoryActivity(1);
                break;
            case R.id.my_share_data:
                openMyShareDataActivity();
                break;
            case R.id.privacy:
                // Both rows open PDFViewActivity with a key in pdf_url; only the privacy row adds
                // the title extra.
                startActivity(new Intent(this, PDFViewActivity.class).putExtra("pdf_url", "privacy").putExtra("title", "true"));
                break;
            case R.id.clause:
                startActivity(new Intent(this, PDFViewActivity.class).putExtra("pdf_url", "clause"));
                break;
            case R.id.check_app_version:
                // The progress dialog is dismissed in both AppInfo and AppError, so every outcome
                // of checkAppVersion must reach one of them.
                showProgressDialog();
                AppUpdateUtil.checkAppVersion(this);
                break;
            default:
                break;
        }
    }

    /**
     * Reads whether notifications are enabled right now and sets the label. It is called from
     * onResume, so a change made in system settings shows when the user returns.
     */
    private void checkPushState() {
        if (mPushText != null) {
            if (NotificationUtil.isNotificationEnabled(this)) {
                mPushText.setText(R.string.app_push_open);
            } else {
                mPushText.setText(R.string.app_push_closed);
            }
        }
    }

    /**
     * Confirming starts the server deletion. Local data is cleared only in resSuccess; on failure
     * the user stays signed in and a network error toast is shown.
     */
    private void userDelete() {
        mUserDeleteDialog = AppExitDialog.newInstance(new AppExitListener() {
            @Override
            public void exit() {
                UpdatePatientDeclarationInfoUtil.UserDelete(UserCenterActivity.this, new UpdatePatientDeclarationInfoUtil.UserDeleteListener() {
                    @Override
                    public void resError() {
                        PromptUtils.showToast(getResources().getString(R.string.net_dialog_net_info));
                    }

                    @Override
                    public void resSuccess() {
                        UserManger.clearUserInfo();
                        UserManger.clearProvince();
                        startActivity(new Intent(UserCenterActivity.this, AgreeClauseActivity.class).putExtra("first_activity", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        ActivityManager.getInstance().resetPopData();
                        finish();
                    }
                });
            }

            @Override
            public void cancel() {
            }
        }, "user_delete");
        mUserDeleteDialog.show(getSupportFragmentManager(), "user_delete");
    }

    private void openMyShareDataActivity() {
        startActivity(new Intent(this, MyShareDataActivity.class));
    }

    private void openApplyHistoryActivity(int type) {
        Intent intent = new Intent(this, ApplyHistoryActivity.class);
        intent.putExtra("HISTORY_TYPE", type);
        startActivity(intent);
    }

    @Override
    public void AppInfo() {
        // Success callback: the progress dialog is closed before checkVersion, which may open an
        // update dialog or show a toast.
        dismissProgressDialog();
        checkVersion();
    }

    @Override
    public void AppError() {
        PromptUtils.showToast(getString(R.string.http_net_work_error));
        dismissProgressDialog();
    }

    /**
     * Compares the version code stored in shared preferences with the running app's code. A stored
     * "12" against an installed 11 shows the update dialog with the stored name and detail URL,
     * while 11 or lower shows the no-update toast. If any of the three values is empty, or the
     * code is not a number, nothing is shown.
     */
    private void checkVersion() {
        String verCode = SharedPreferencesManager.getValue("app_versionCode");
        String verName = SharedPreferencesManager.getValue("app_versionName");
        String verUrl = SharedPreferencesManager.getValue("app_detailUrl");
        if (!TextUtils.isEmpty(verCode) && !TextUtils.isEmpty(verName) && !TextUtils.isEmpty(verUrl)) {
            try {
                if (Integer.parseInt(verCode) > AppInfoUtils.getVersionCode()) {
                    //更新
                    AppUpdateDialog mAppUpdateDialog = AppUpdateDialog.newInstance(verName, verUrl);
                    mAppUpdateDialog.show(getSupportFragmentManager(), "update");
                } else {
                    PromptUtils.showToast(getString(R.string.app_no_update));
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPushState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from ActivityManager, matching the add in onCreate.
        ActivityManager.getInstance().removeOneActivity(this);
        mSignOutDialog = null;
        mClearCacheDialog = null;
        if (mainLayout != null) {
            mainLayout.removeAllViews();
        }
        if (mEnFloatingView != null) {
            // Stopping the animation and clearing the listener releases the anonymous listener,
            // which refers to this activity.
            mEnFloatingView.releaseAnimation();
            mEnFloatingView.setMagnetViewListener(null);
        }
        mEnFloatingView = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
