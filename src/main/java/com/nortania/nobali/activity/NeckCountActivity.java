/*
 * Shows instructions for measuring neck size, with a back button that closes the screen.
 */
package com.nortania.nobali.activity;

import android.os.Bundle;
import android.view.View;

import com.nortania.nobali.R;

/**
 * 问卷里"不知道颈围": 说明如何测量颈围
 */
public class NeckCountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neck_count_layout);
        // Finishing returns to the questionnaire page that opened this screen.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
