/*
 * Screen that shows the app's version after a fixed label; the version is empty when the package
 * info cannot be read.
 */
package com.nortania.nobali.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.utils.AppInfoUtils;

/**
 * 关于我们: 应用名称和版本号
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_layout);
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.current_app_version) + AppInfoUtils.getVersionName());
        // The back button closes this screen.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
