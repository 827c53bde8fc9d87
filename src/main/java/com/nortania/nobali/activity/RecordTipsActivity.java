/*
 * Shows recording tips; the back button only closes the screen.
 */
package com.nortania.nobali.activity;

import android.os.Bundle;
import android.view.View;

import com.nortania.nobali.R;

/**
 * 录音小贴士
 */
public class RecordTipsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_tips_layout);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
