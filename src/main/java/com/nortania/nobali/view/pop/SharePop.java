/*
 * Shows a bottom popup with share-to-friend, share-to-moments and cancel rows. Clicks on the two
 * share rows go to the OnShareClickListener passed to the constructor, and this class does not
 * dismiss the popup for them. Only the cancel row dismisses it here. Because it is focusable and
 * outside-touchable with a background, a tap outside or the back key also closes it.
 */
package com.nortania.nobali.view.pop;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.nortania.nobali.R;

/**
 * 底部分享弹框: 微信好友、微信朋友圈
 */
public class SharePop extends PopupWindow implements View.OnClickListener {

    private OnShareClickListener mListener;

    public SharePop(Activity activity, OnShareClickListener listener) {
        // The layout is inflated without a parent, so the popup size comes from the MATCH_PARENT
        // width and WRAP_CONTENT height given here; the final true makes the popup focusable.
        super(LayoutInflater.from(activity).inflate(R.layout.pop_share_layout, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mListener = listener;
        // 有背景才能点外面关闭
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        View contentView = getContentView();
        contentView.findViewById(R.id.share_weixin_friend).setOnClickListener(this);
        contentView.findViewById(R.id.share_weixin_moments).setOnClickListener(this);
        contentView.findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_weixin_friend:
                // A null listener is allowed; the share rows then do nothing.
                if (mListener != null) {
                    mListener.onWeixinFriendListener();
                }
                break;
            case R.id.share_weixin_moments:
                if (mListener != null) {
                    mListener.onWeixinMomentsListener();
                }
                break;
            case R.id.share_cancel:
                dismiss();
                break;
        }
    }

    public interface OnShareClickListener {
        /**
         * 分享到微信朋友圈
         */
        void onWeixinMomentsListener();

        /**
         * 分享给微信好友
         */
        void onWeixinFriendListener();
    }
}
