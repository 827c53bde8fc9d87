/*
 * Chooser that sends the user either to a fresh questionnaire or to the sleep recording page.
 * Either choice finishes the chooser, so back from the next screen does not return here.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortania.nobali.R;
import com.nortania.nobali.manage.ActivityManager;

/**
 * 重新测试: 选择重新填写问卷或者录制睡眠
 */
public class ChooseRecordProblemActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_record_problem_layout);
        // This activity is the click listener for all three buttons and tells them apart by view
        // id.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.to_questionnaire).setOnClickListener(this);
        findViewById(R.id.to_record).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.to_questionnaire:
                // 先关掉之前的问卷页面, 问卷从头开始
                ActivityManager.getInstance().removeProblemSurveyActivity();
                // Started after the older questionnaire pages are closed, so only the new one
                // remains.
                startActivity(new Intent(this, ProblemSurveyActivity.class));
                finish();
                break;
            case R.id.to_record:
                // Recording starts directly, and the existing questionnaire pages are left as they
                // are.
                startActivity(new Intent(this, RecordSleepActivity.class));
                finish();
                break;
        }
    }
}
