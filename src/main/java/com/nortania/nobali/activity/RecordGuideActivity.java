/*
 * Shows a three-page guide with indicator dots and a skip/done button that leads into the
 * questionnaire. onCreate must call initViews, initViewPager and initPoint in that order, since
 * each uses fields the previous one sets. Page changes go to onPointSelect, which marks the
 * matching dot, switches the button label on the last page and asks that page to fill its content
 * for its position.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.adapter.ViewPagerAdapter;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.view.GuideToUseLayout;

import java.util.ArrayList;
import java.util.List;

public class RecordGuideActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPagerAdapter pageAdapter; //适配器
    private List<View> viewList;
    private LinearLayout mPointLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_guide_layout);
        initViews();
        initViewPager();
        initPoint();
    }


    /**
     * 加载引导界面
     */
    private void initViews() {
        mPointLayout = (LinearLayout) findViewById(R.id.guide_ll_point);
        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.skip_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.skip_button:
                // The button acts the same whether it reads skip or done:
                // removeProblemSurveyActivity is called, a new ProblemSurveyActivity starts and
                // the guide closes.
                ActivityManager.getInstance().removeProblemSurveyActivity();
                startActivity(new Intent(RecordGuideActivity.this, ProblemSurveyActivity.class));
                finish();
                break;
        }
    }

    /**
     * 加载ViewPager
     */
    private void initViewPager() {
        viewList = new ArrayList<>();
        // All three pages inflate the same layout; onPointSelect casts each root to
        // GuideToUseLayout and sets its content from the position.
        for (int i = 0; i < 3; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.record_guide_child_page_layout, null);
            viewList.add(view);
        }
        pageAdapter = new ViewPagerAdapter(viewList);
        pageAdapter.setShowPageCount(viewList.size());
        viewPager.setAdapter(pageAdapter);
        // The offscreen limit equals the page count, so every guide page stays built while
        // swiping.
        viewPager.setOffscreenPageLimit(viewList.size());
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * 获取引导界面指示点
     */
    private void initPoint() {
        if (viewList == null || viewList.size() == 0) {
            return;
        }
        int length = viewList.size();
        for (int i = 0; i < length; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.problem_point_item, null);
            mPointLayout.addView(view);
        }
        // The first dot and the first page's content are set here, since no page change has
        // happened yet.
        onPointSelect(0);
    }


    /**
     * 选中点
     */
    private void onPointSelect(int position) {
        for (int i = 0; i < mPointLayout.getChildCount(); i++) {
            // Each dot is found by the problem_point id inside its inflated item, and only the one
            // at the given position is selected.
            View view = mPointLayout.getChildAt(i).findViewById(R.id.problem_point);
            view.setSelected(i == position);
        }
        // With three dots, position 2 shows the done label and positions 0 and 1 show skip.
        if (position == mPointLayout.getChildCount() - 1) {
            ((TextView) findViewById(R.id.skip_button)).setText(getString(R.string.done_button));
        } else {
            ((TextView) findViewById(R.id.skip_button)).setText(getString(R.string.skip_button));
        }
        GuideToUseLayout guideToUseLayout = (GuideToUseLayout) viewList.get(position);
        guideToUseLayout.setViewContent(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        onPointSelect(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
