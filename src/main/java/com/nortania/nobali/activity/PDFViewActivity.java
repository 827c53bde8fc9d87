/*
 * Shows a PDF in a PDFView, with a back button that closes the screen. Any non-empty "title" extra
 * gives the privacy heading, and no title gives the clause heading. A "pdf_url" extra of "privacy"
 * or "clause" loads one of the two fixed documents, any other non-empty value is loaded as an
 * online address, and a missing or empty extra loads a bundled asset file.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.view.PDFView;

public class PDFViewActivity extends BaseActivity {

    private static final String CLAUSE = "https://app.example/file/AppUserAgreement20220621.pdf";
    private static final String PRIVACY = "https://app.example/file/AppPrivacyNotice20220621.pdf";
    private PDFView mPDFView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view_layout);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPDFView = (PDFView) findViewById(R.id.pdfView);

        Intent intent = getIntent();
        // With no intent, neither the heading nor a document is set.
        if (intent != null) {
            String pdfTitle = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(pdfTitle)) {
                //隐私政策
                ((TextView) findViewById(R.id.name)).setText(getString(R.string.privacy));
            } else {
                //使用条款
                ((TextView) findViewById(R.id.name)).setText(getString(R.string.clause));
            }
            String netUrl = intent.getStringExtra("pdf_url");
            if (!TextUtils.isEmpty(netUrl)) {
                if ("privacy".equals(netUrl)) {
                    mPDFView.loadOnlinePDF(PRIVACY);
                } else if ("clause".equals(netUrl)) {
                    mPDFView.loadOnlinePDF(CLAUSE);
                } else {
                    mPDFView.loadOnlinePDF(netUrl);
                }
            } else {
                mPDFView.loadLocalPDF("file:///android_asset/privacyNoUrls.pdf");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is released here, after the activity's own teardown.
        mPDFView.release();
        mPDFView = null;
    }
}
