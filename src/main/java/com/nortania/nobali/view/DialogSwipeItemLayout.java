/*
 * Displays one pop-up item image loaded with Glide and opens the item's link when the image is
 * tapped. setItemData looks up the image view by id, so it must run after the layout's children
 * exist; it stores the item and registers this view as the image's click handler. On a tap, an
 * incomplete item makes the registered DialogPopListener close the dialog. Type "3" opens an
 * in-app web page, and any other type opens jumpUrl.detail in the system browser. release drops
 * both references.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.nortania.nobali.R;
import com.nortania.nobali.control.DialogPopListener;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.utils.ActivityActionUtils;

public class DialogSwipeItemLayout extends RelativeLayout implements View.OnClickListener {

    private PopUpResponse.PopItemBean itemData;

    public DialogSwipeItemLayout(Context context) {
        super(context);
    }

    public DialogSwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogSwipeItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setItemData(PopUpResponse.PopItemBean dataBean) {
        // A null item or an empty image URL returns early, keeping any item stored before and
        // registering no click handler.
        if (dataBean == null || TextUtils.isEmpty(dataBean.imgUrl)) {
            return;
        }
        ImageView firstItemImg = findViewById(R.id.img_main);

        itemData = dataBean;
        Glide.with(getContext()).load(itemData.imgUrl).into(firstItemImg);
        firstItemImg.setOnClickListener(this);
    }

    /**
     * 返回数据
     *
     * @return
     */
    public PopUpResponse.PopItemBean getItemDataBean() {
        return itemData;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_main:
                // If any piece is missing (the item, jumpUrl, type or detail), the dialog is
                // closed instead of navigating, provided a listener is set.
                if (itemData == null || itemData.jumpUrl == null
                        || TextUtils.isEmpty(itemData.type) || TextUtils.isEmpty(itemData.jumpUrl.detail)) {
                    if (mDialogPopListener != null) {
                        mDialogPopListener.closeDialog();
                    }
                    return;
                }
                //3 内部网页
                if ("3".equals(itemData.type)) {
                    openWebPageActivity(itemData);
                } else {
                    openWebPage(itemData);
                }
                break;
        }
    }

    /**
     * @param data 参数
     */
    private void openWebPageActivity(PopUpResponse.PopItemBean data) {
        ActivityActionUtils.openWebPageActivity(data, getContext());
    }

    /**
     * @param data 系统浏览器打开
     */
    private void openWebPage(PopUpResponse.PopItemBean data) {
        // Only the detail string is passed, and the check in onClick ensures it is non-empty.
        ActivityActionUtils.openWebPageBySystem(data.jumpUrl.detail, getContext());
    }

    /**
     * After this, a tap finds no item and no listener, so it neither navigates nor closes
     * anything.
     */
    public void release() {
        itemData = null;
        mDialogPopListener = null;
    }

    private DialogPopListener mDialogPopListener;

    public void setDialogPopListener(DialogPopListener mDialogPopListener) {
        this.mDialogPopListener = mDialogPopListener;
    }

}
