/*
 * Gives activities that extend it analytics hooks, a floating gift icon, promotional popups,
 * WeChat link sharing and two dialogs. onResume and onPause attach or detach the floating icon and
 * set activityIsShow, which gates showPop. showPop reads the pending popup data from the
 * ActivityManager singleton, whose flags make the gift icon and the swipe dialog appear once per
 * flag rather than once per activity. Tapping the icon opens a single PopularDialog. shareWindow
 * builds the share URL and a SharePop, whose buttons call shareByWeChat, which packs a thumbnail
 * through bmpToByteArray.
 */
package com.nortania.nobali.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.tu.loadingdialog.LoadingDailog;
import com.nortania.nobali.R;
import com.nortania.nobali.control.DialogPopListener;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.utils.AppConstants;
import com.nortania.nobali.utils.AppUpdateUtil;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.client.IConstants;
import com.nortania.nobali.view.DialogSwipeItemLayout;
import com.nortania.nobali.view.PopularDialog;
import com.nortania.nobali.view.PopularSwipeDialog;
import com.nortania.nobali.view.TipsForSBSCDialog;
import com.nortania.nobali.view.pop.SharePop;
import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.FloatingView;
import com.imuxuan.floatingview.MagnetViewListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements MagnetViewListener {
    /**
     * Set by setContentView from the view with id root_view. It stays null when the layout has no
     * such view.
     */
    public View mRootView;
    public SharePop mSharePop;

    private Activity mActivity;
    private Context mContext;
    private PopularDialog mPopularDialog;
    private PopularSwipeDialog mPopularSwipeDialog;
    private List<DialogSwipeItemLayout> mViews;
    /**
     * True only between onResume and onPause, so showPop does nothing while the activity is not in
     * the foreground.
     */
    private boolean activityIsShow;

    private int popLength;
    /**
     * Position in totalData of the popup now shown when openPop walks the list. It is reset to 0
     * in onDestroy.
     */
    private int currentIndex;
    private List<PopUpResponse.PopItemBean> totalData;
    private PopUpResponse.PopItemBean winPopItemBean;
    private MyDialogPopListener mMyDialogPopListener;
    private LoadingDailog mLoadingDialog;
    private TipsForSBSCDialog mTipsForSBSCDialog;
    private String mShareUrl;
    private String mShareTitle;
    private String mShareContent;


    private static final int THUMB_SIZE = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up after super.setContentView, since the view exists only once the layout is
        // inflated.
        mRootView = this.findViewById(R.id.root_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The floating icon is attached to each activity as it resumes and detached as it pauses,
        // so it follows whichever activity is in front.
        FloatingView.get().attach(this);
        FloatingView.get().listener(this);
        activityIsShow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        FloatingView.get().detach(this);
        // Clearing the listener keeps icon clicks from reaching an activity that is paused.
        FloatingView.get().listener(null);
        activityIsShow = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        mSharePop = null;
        mPopularDialog = null;
        mPopularSwipeDialog = null;
        activityIsShow = false;
        popLength = 0;
        currentIndex = 0;
        totalData = null;
        winPopItemBean = null;
        mMyDialogPopListener = null;
        // Dismissed here so the tips dialog and the loading dialog do not outlive the activity.
        disMissSBSCDialog();
        dismissProgressDialog();
    }

    @Override
    public Resources getResources() {
        // Each resource lookup resets the configuration to defaults, such as a font scale of 1,
        // before returning, so any user font size or locale override is replaced.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * 添加悬浮窗
     */
    public void addFloatWindow() {
        FloatingView.get().add();
        FloatingView.get().layoutParams(myLayoutParams());
        FloatingView.get().getView().setIconImage(R.drawable.pop_gift);
        FloatingView.get().listener(this);
    }

    /**
     * Places the icon at the top right, 240 px from the top and 10 px from the right edge.
     * setMargins takes pixels, so the gap varies with screen density.
     */
    private FrameLayout.LayoutParams myLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 顶部靠右
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // 根据自己需求调节微调偏移量
        params.setMargins(params.leftMargin, 240, 10, params.bottomMargin);
        return params;
    }


    @Override
    public void onRemove(FloatingMagnetView view) {

    }

    @Override
    public void onClick(FloatingMagnetView view) {
        PopUpResponse.PopItemBean winItem = ActivityManager.getInstance().getWinPopItemBean();
        // The icon opens a popup only when the shared win item has a non-empty jumpUrl.detail.
        // Passing true makes closing it end there instead of moving on through totalData.
        if (winItem != null && winItem.jumpUrl != null && !TextUtils.isEmpty(winItem.jumpUrl.detail)) {
            openPop(winItem, true);
        }
    }

    public void shareWindow(View rootView, String shareData, String shareUrl, String shareTitle, String shareContent) {
        // mContext is null only after onDestroy, so a late call on a destroyed activity does
        // nothing.
        if (mContext == null) {
            return;
        }
        if (TextUtils.isEmpty(shareTitle)) {
            shareTitle = this.getResources().getString(R.string.pop_share_title);
        }
        if (TextUtils.isEmpty(shareContent)) {
            shareContent = this.getResources().getString(R.string.clause_desc);
        }

        String url;
        try {
            // shareData is sent as Base64 of its UTF-8 bytes with no line breaks, e.g. "ab"
            // becomes "YWI=", and is then put into the URL template. A null shareData throws here,
            // the catch below swallows it, and no popup is shown.
            shareData = Base64.encodeToString(shareData.getBytes("UTF-8"), Base64.NO_WRAP);
            // An empty shareUrl falls back to IConstants.SHARE_URL_NEW. Either string serves as
            // the format template.
            url = String.format(TextUtils.isEmpty(shareUrl) ? IConstants.SHARE_URL_NEW : shareUrl, shareData);
            // The popup and its listener are built on the first call only. Each call keeps its own
            // url, title and content, which the listener reads when the user picks a target.
            mShareUrl = url;
            mShareTitle = shareTitle;
            mShareContent = shareContent;
            if (mSharePop == null) {
                mSharePop = new SharePop(this, new SharePop.OnShareClickListener() {
                    @Override
                    public void onWeixinMomentsListener() {
                        shareByWeChat(mShareUrl, mShareTitle, mShareContent, 1);
                        mSharePop.dismiss();
                    }

                    @Override
                    public void onWeixinFriendListener() {
                        shareByWeChat(mShareUrl, mShareTitle, mShareContent, 0);
                        mSharePop.dismiss();
                    }
                });
            }
            // Without a rootView the popup is anchored to the window's decor view, at the bottom
            // of the screen.
            mSharePop.showAtLocation(rootView == null ? this.getWindow().getDecorView() : rootView, Gravity.BOTTOM, 0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * 微信分享
     *
     * @param url
     * @param title
     * @param desc
     * @param type  0 微信好友  1 微信朋友圈
     */
    private void shareByWeChat(String url, String title, String desc, int type) {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = desc;
            // The logo is scaled to a 150 by 150 thumbnail. The full-size bitmap is recycled at
            // once, and bmpToByteArray recycles the scaled one after compressing it.
            Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
            thumb.recycle();
            msg.thumbData = bmpToByteArray(thumbBmp, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // 0 sends to a single WeChat chat. Any other value posts to Moments.
            if (type == 0) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            // The WeChat API object is kept in a static field, so it is created and registered on
            // the first share only and reused after that.
            if (AppConstants.api == null) {
                AppConstants.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
                AppConstants.api.registerApp("YOUR_WECHAT_APP_ID");
            }
            AppConstants.api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compresses to JPEG at quality 100. When needRecycle is true the bitmap is recycled after
     * compression and cannot be used by the caller. The bytes are copied out before the stream is
     * closed.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Given to each swipe item. Closing any item dismisses the whole swipe dialog and drops the
     * reference to it.
     */
    class MyDialogPopListener implements DialogPopListener {
        @Override
        public void closeDialog() {
            if (mPopularSwipeDialog != null) {
                mPopularSwipeDialog.dismissViews();
                mPopularSwipeDialog = null;
            }
        }
    }

    private void initPOPWindowViews(List<PopUpResponse.PopItemBean> popItemBeanList) {
        if (mViews == null) {
            mViews = new ArrayList<>();
        } else {
            // One list is reused across calls and cleared first, so items from an earlier popup
            // set are not shown again.
            mViews.clear();
        }
        if (mMyDialogPopListener == null) {
            mMyDialogPopListener = new MyDialogPopListener();
        }
        for (PopUpResponse.PopItemBean itemBean : popItemBeanList) {
            // Items of type "3" are kept only when bigIcon is "1". Every other type is always
            // kept.
            if ("3".equals(itemBean.type)) {
                if (!"1".equals(itemBean.bigIcon)) {
                    continue;
                }
            }
            DialogSwipeItemLayout mDialogSwipeItemLayout = (DialogSwipeItemLayout) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_swipe_item_layout, null);
            mDialogSwipeItemLayout.setItemData(itemBean);
            mDialogSwipeItemLayout.setDialogPopListener(mMyDialogPopListener);
            mViews.add(mDialogSwipeItemLayout);
        }

        // If every item was filtered out, no dialog is shown.
        if (mViews.size() > 0) {
            mPopularSwipeDialog = PopularSwipeDialog.newInstance(mViews);
            mPopularSwipeDialog.show(getSupportFragmentManager(), "s_popular");
        }
    }


    public void updateGiftWindow(String recordTime) {
        if (TextUtils.isEmpty(recordTime)) {
            return;
        }
        try {
            long recordSeconds = Long.parseLong(recordTime);
            boolean hasGift = ActivityManager.getInstance().isHasShowGiftWindow();
            // recordTime is read as seconds. At 14400 (four hours) or more, with no gift icon yet
            // shown, fresh popup data is loaded in the background. A value that is not a number is
            // ignored.
            if (!hasGift && recordSeconds >= 60 * 60 * 4) {//update PopData
                AppUpdateUtil.backLoadPopData();
            }
            LogUtils.d("1111", "updateGiftWindow() ++++++ hasGift " + hasGift + " recordSeconds: " + recordSeconds);
        } catch (NumberFormatException e) {

        }

    }

    /**
     * synchronized so that two callers cannot both pass the ActivityManager flag checks before
     * either flag is set.
     */
    public synchronized void showPop(String popType) {
        if (!activityIsShow) {
            return;
        }
        if (!ActivityManager.getInstance().isHasShowGiftWindow()) {
            winPopItemBean = ActivityManager.getInstance().getWinPopItemBean();
            if (winPopItemBean != null && !TextUtils.isEmpty(winPopItemBean.imgUrl)) {
                addFloatWindow();
                // The flag is set only once the icon is really added. Without an item or image
                // URL, a later call tries again.
                ActivityManager.getInstance().setHasShowGiftWindow(true);

            }
        }
        if (!ActivityManager.getInstance().isHasShowPop()) {
            totalData = ActivityManager.getInstance().getTotalData();
            if (totalData != null && totalData.size() != 0) {
                initPOPWindowViews(totalData);
                // As with the gift icon, the flag is set only when data was present and the dialog
                // was built.
                ActivityManager.getInstance().setHasShowPop(true);
            }
        }
        LogUtils.d("1111", "ThreadName: " + Thread.currentThread().getName() + " popType " + popType + " showPop()" + this
                + " hasGift: " + ActivityManager.getInstance().isHasShowGiftWindow() + " hasShown: " + ActivityManager.getInstance().isHasShowPop());
    }

    private void openPop(PopUpResponse.PopItemBean mPopDataBean, boolean isSingle) {
        if (mPopDataBean == null) {
            return;
        }
        mPopularDialog = PopularDialog.newInstance(mPopDataBean, new PopularDialog.PopDismissListener() {
            @Override
            public void popDismiss() {
                // In list mode each dismissal opens the next item, e.g. with three items the index
                // goes 0, 1, 2 and stops at 3. In single mode nothing follows.
                if (!isSingle) {
                    currentIndex++;
                    if (currentIndex != totalData.size()) {
                        openPop(totalData.get(currentIndex), false);
                    }
                }

            }
        });
        mPopularDialog.show(getSupportFragmentManager(), "popular");
    }


    public void showProgressDialog() {
        // Built once and reused. It cannot be cancelled by back or by an outside touch, so it
        // stays until dismissProgressDialog is called.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDailog.Builder(this)
                    .setMessage(getResources().getString(R.string.progress_tips))
                    .setCancelable(false)
                    .setCancelOutside(false)
                    .create();
        }
        mLoadingDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when the dialog was never built or is already hidden, which lets onDestroy
        // call it unconditionally.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public void showSBSCDialog() {
        // Each call makes a new dialog and replaces the reference, so disMissSBSCDialog reaches
        // only the latest one.
        mTipsForSBSCDialog = TipsForSBSCDialog.newInstance();
        mTipsForSBSCDialog.show(getSupportFragmentManager(), "tips_for_sbsc_dialog");
    }

    public void disMissSBSCDialog() {
        // Can be called with no dialog shown. The reference is cleared in either case.
        if (mTipsForSBSCDialog != null){
            mTipsForSBSCDialog.dismiss();
        }
        mTipsForSBSCDialog = null;
    }
}
