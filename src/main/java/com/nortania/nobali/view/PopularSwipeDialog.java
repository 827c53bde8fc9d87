/*
 * Shows a list of swipeable pages in a full-screen ViewPager, with one indicator dot per page and
 * back and forward arrows. newInstance stores the caller's list; onCreateView inflates the layout,
 * and initViews then builds the adapter, the dots and the page listener. currentPos, updated in
 * onPageSelected, is the shared state that drives dot selection, arrow visibility and the arrow
 * clicks. The back key and outside touches cannot close it. The close image calls dismissViews,
 * which releases every page and clears the list before dismissing.
 */
package com.nortania.nobali.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortania.nobali.R;
import com.nortania.nobali.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PopularSwipeDialog extends DialogFragment implements DialogInterface.OnKeyListener {
	private ViewPager mViewPager;
	private ViewPagerAdapter mPagerAdapter;
	private LinearLayout mPointLayout;
	/**
	 * Holds the caller's list itself, not a copy, so clearing it in dismissViews also empties the
	 * list the caller passed in.
	 */
	private List<DialogSwipeItemLayout> mViewsList = new ArrayList<>();
	/**
	 * Index of the page on screen. It starts at 0 and changes only in onPageSelected.
	 */
	private int currentPos;
	private ImageView back, forward;

	private void setViewsList(List<DialogSwipeItemLayout> mViewsList) {
		this.mViewsList = mViewsList;
	}

	public static PopularSwipeDialog newInstance(List<DialogSwipeItemLayout> mViewsList) {
		PopularSwipeDialog popularSwipeDialog = new PopularSwipeDialog();
		popularSwipeDialog.setViewsList(mViewsList);
		return popularSwipeDialog;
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
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setOnKeyListener(this);

		View contentView = inflater.inflate(R.layout.dialog_popular_swipe_layout, null, false);
		ImageView img_close = contentView.findViewById(R.id.img_close);
		mViewPager = contentView.findViewById(R.id.view_pager);
		mPointLayout = contentView.findViewById(R.id.point_layout);
		back = contentView.findViewById(R.id.back);
		forward = contentView.findViewById(R.id.forward);

		MyClickListener listener = new MyClickListener();
		img_close.setOnClickListener(listener);
		back.setOnClickListener(listener);
		forward.setOnClickListener(listener);

		initViews();
		return contentView;
	}

	private void initViews() {
		// With a null or empty list the pager gets no adapter and no dots are made, and the arrows
		// keep the visibility the layout gives them.
		if (mViewsList == null || mViewsList.size() == 0) {
			return;
		}
		mPagerAdapter = new ViewPagerAdapter(mViewsList);
		mViewPager.setAdapter(mPagerAdapter);
		mPagerAdapter.setShowPageCount(mViewsList.size());
		// A limit equal to the page count keeps every page attached, so no page is destroyed and
		// rebuilt while swiping.
		mViewPager.setOffscreenPageLimit(mViewsList.size());
		mViewPager.setCurrentItem(0);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int pos) {
				currentPos = pos;
				onPointSelect(pos);
				changeBackForwardView();
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});


		// Existing dots are removed first so the dot count always equals the page count. For
		// example, three pages give three dots with the first one selected.
		mPointLayout.removeAllViews();
		layoutPoint(mViewsList.size());
		onPointSelect(0);

		// The pager starts on the first page, so back starts hidden. With a single page both
		// arrows and the dots are hidden, since there is nowhere to move.
		if (mViewsList.size() > 1) {
			back.setVisibility(View.INVISIBLE);
			forward.setVisibility(View.VISIBLE);
			mPointLayout.setVisibility(View.VISIBLE);
		} else {
			back.setVisibility(View.INVISIBLE);
			forward.setVisibility(View.INVISIBLE);
			mPointLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void changeBackForwardView() {
		// For 3 pages: position 0 hides back, position 1 shows both arrows, and position 2 (the
		// last) hides forward.
		if (currentPos == 0) {
			back.setVisibility(View.INVISIBLE);
			forward.setVisibility(View.VISIBLE);
		} else if (currentPos > 0 && currentPos < (mViewsList.size() - 1)) {
			back.setVisibility(View.VISIBLE);
			forward.setVisibility(View.VISIBLE);
		} else {
			back.setVisibility(View.VISIBLE);
			forward.setVisibility(View.INVISIBLE);
		}
	}

	private void layoutPoint(int count) {
		for (int i = 0; i < count; i++) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.problem_point_item, null);
			mPointLayout.addView(view);
		}
	}

	/**
	 * Each dot item holds a problem_point view. Only the one at index is selected and the rest are
	 * cleared, so an index past the last dot leaves none selected.
	 */
	public void onPointSelect(int index) {
		for (int i = 0; i < mPointLayout.getChildCount(); i++) {
			View pointView = mPointLayout.getChildAt(i).findViewById(R.id.problem_point);
			pointView.setSelected(i == index);
		}
	}

	/**
	 * Releases each page, empties the shared list, removes the page listener and drops the pager,
	 * dots and adapter, then dismisses. In this class it is called only from the close click.
	 */
	public void dismissViews() {
		if (mViewsList != null) {
			for (DialogSwipeItemLayout layout : mViewsList) {
				layout.release();
			}
			mViewsList.clear();
		}
		if (mViewPager != null) {
			mViewPager.clearOnPageChangeListeners();
			mViewPager = null;
		}
		if (mPointLayout != null) {
			mPointLayout.removeAllViews();
			mPointLayout = null;
		}
		if (mPagerAdapter != null) {
			mPagerAdapter = null;
		}
		dismiss();
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.forward:
					// Clamped to the last index. With 3 pages and currentPos 2, the next index 3
					// exceeds 2, so the pager stays at 2.
					int toForwardPos = currentPos + 1 > mViewsList.size() - 1 ? mViewsList.size() - 1 : currentPos + 1;
					mViewPager.setCurrentItem(toForwardPos);
					break;
				case R.id.back:
					// Clamped to 0. From currentPos 1, the result 0 is not above 0, so the pager
					// moves to 0.
					int toBackPos = currentPos - 1 > 0 ? currentPos - 1 : 0;
					mViewPager.setCurrentItem(toBackPos);
					break;
				case R.id.img_close:
					dismissViews();
					break;
			}
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}

}
