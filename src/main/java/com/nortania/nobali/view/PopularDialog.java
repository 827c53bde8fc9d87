/*
 * Shows one full-screen pop-up image with a close button, loading the picture with Glide from the
 * bean's image URL. newInstance must be used to create it: it copies the type, the detail and
 * share URLs and the image URL out of the bean into fields, which onCreateView and the click
 * listener read later. The back key and outside touches cannot close it. The close image, or a tap
 * on the main image when the link data is incomplete, notifies the listener and dismisses. A tap
 * with complete data opens either an in-app page (type "3") or the system browser.
 */
package com.nortania.nobali.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nortania.nobali.R;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.utils.ActivityActionUtils;

public class PopularDialog extends DialogFragment implements DialogInterface.OnKeyListener {
	private PopDismissListener listener;
	private PopUpResponse.PopItemBean mPopItemBean;

	// 弹窗事件
	private String detailUrl;
	private String type;
	private String shareUrl;
	private String imgUrl;

	/**
	 * Called before the dialog is shown. A null bean leaves all four fields null. A null jumpUrl
	 * leaves only the two link fields null, so imgUrl can still load an image.
	 */
	private void setPopItemBean(PopUpResponse.PopItemBean mPopItemBean) {
		this.mPopItemBean = mPopItemBean;
		if (this.mPopItemBean != null) {
			type = this.mPopItemBean.type;
			if (this.mPopItemBean.jumpUrl != null) {
				detailUrl = this.mPopItemBean.jumpUrl.detail;
				shareUrl = this.mPopItemBean.jumpUrl.share;
			}
			imgUrl = this.mPopItemBean.imgUrl;
		}
	}

	public void setListener(PopDismissListener listener) {
		this.listener = listener;
	}

	public interface PopDismissListener {
		void popDismiss();
	}

	public static PopularDialog newInstance(PopUpResponse.PopItemBean mPopItemBean, PopularDialog.PopDismissListener listener) {
		PopularDialog popularDialog = new PopularDialog();
		popularDialog.setPopItemBean(mPopItemBean);
		popularDialog.setListener(listener);
		return popularDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background means only the inflated layout is drawn, without the
		// default dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setOnKeyListener(this);

		View contentView = inflater.inflate(R.layout.dialog_popular_layout, null, false);
		ImageView img_close = contentView.findViewById(R.id.img_close);
		ImageView img_main = contentView.findViewById(R.id.img_main);

		MyClickListener listener = new MyClickListener();
		img_close.setOnClickListener(listener);
		img_main.setOnClickListener(listener);

		loadPopular(img_main);

		return contentView;
	}

	private void openWebPageActivity(PopUpResponse.PopItemBean mPopItemBean) {
		ActivityActionUtils.openWebPageActivity(mPopItemBean, getContext());
	}

	private void loadPopular(ImageView img_main) {
		// Nothing is loaded when imgUrl is null or empty, so img_main keeps whatever image its
		// layout gives it.
		if (mPopItemBean != null && (!TextUtils.isEmpty(imgUrl))) {
			Glide.with(getActivity()).load(imgUrl).into(img_main);
		}
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.img_main:
					// Without a type or a detail URL there is nowhere to go, so the tap behaves
					// exactly like the close button.
					if (mPopItemBean == null || mPopItemBean.jumpUrl == null || (TextUtils.isEmpty(type)) || (TextUtils.isEmpty(detailUrl))) {
						if (listener != null) {
							listener.popDismiss();
						}
						dismiss();
						return;
					}

					// Type "3" hands the whole bean to the in-app page opener, and any other
					// non-empty type opens detailUrl in the system browser. The dialog is not
					// dismissed on either path.
					if ("3".equals(type)) {
						openWebPageActivity(mPopItemBean);
					} else {
						openWebPage();
					}
					break;
				case R.id.img_close:
					if (listener != null) {
						listener.popDismiss();
					}
					dismiss();
					break;
			}
		}
	}

	private void openWebPage() {
		ActivityActionUtils.openWebPageBySystem(detailUrl, getContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the references after destruction keeps the fragment from holding on to the
		// caller's listener and the bean.
		listener = null;
		mPopItemBean = null;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning true for the back key consumes it, so together with setCancelable(false) a
		// back press never closes the dialog. Other keys pass through.
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}

}
