/*
 * Shows a web page in a WebLoadingView chosen from the starting Intent's extras, with an optional
 * share button that rocks back and forth. onCreate binds the views and calls loadUrl, which fills
 * the share fields that openShareWindow later passes on. The global FloatingView is hidden when an
 * openType extra is given, and it is made visible again on back press and on destroy. The share
 * animator is cancelled in onDestroy.
 */
package com.nortania.nobali.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.widget.WebLoadingView;
import com.imuxuan.floatingview.FloatingView;

public class WebPageActivity extends BaseActivity {

    private WebLoadingView mWebLoadingView;

    private RelativeLayout mBack;

    private ImageView mShareButton;
    /**
     * Created lazily by startShakeAnimation and reused, then cancelled and nulled in onDestroy.
     */
    private ObjectAnimator animation;

    /**
     * Share data copied from the Intent extras; set only when openType is "1", so otherwise
     * openShareWindow passes nulls.
     */
    private String raw;
    private String title;
    private String content;
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_page);

        mWebLoadingView = (WebLoadingView) findViewById(R.id.mWebView);
        mBack = (RelativeLayout) findViewById(R.id.back);
        mShareButton = (ImageView) findViewById(R.id.share_btn);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the back area through onBackPressed so the floating view is restored the
                // same way as with the system back key.
                onBackPressed();
            }
        });

        loadUrl();
    }

    /**
     * Without "openType", loads the fixed index page with the title view shown and leaves the
     * floating view alone. With any openType, loads the "url" extra when non-empty and makes the
     * floating view invisible. Only openType "1" keeps the share fields, shows the shaking share
     * button and a non-empty "title".
     */
    private void loadUrl() {
        // Nothing is loaded if there is no Intent.
        if (getIntent() != null) {
            String url;
            // TextUtils.isEmpty treats null and "" alike, so an empty openType extra also selects
            // the default page.
            if (TextUtils.isEmpty(getIntent().getStringExtra("openType"))) {
                findViewById(R.id.name).setVisibility(View.VISIBLE);
                mWebLoadingView.loadUrl("http://app.example/hxj2/Html/Repository/index?from=web");
            } else {
                url = getIntent().getStringExtra("url");
                String openType = getIntent().getStringExtra("openType");
                if ("1".equals(openType)) {
                    raw = getIntent().getStringExtra("raw");
                    title = getIntent().getStringExtra("title");
                    content = getIntent().getStringExtra("content");
                    shareUrl = getIntent().getStringExtra("shareUrl");
                    mShareButton.setVisibility(View.VISIBLE);
                    mShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openShareWindow();
                        }
                    });
                    startShakeAnimation();
                    // An empty title leaves the name view with its layout text and visibility.
                    if (!TextUtils.isEmpty(title)) {
                        findViewById(R.id.name).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.name)).setText(title);
                    }
                } else if ("2".equals(openType)) {
                }

                // With openType set but no url extra, the web view stays unloaded while the
                // floating view is still hidden.
                if (!TextUtils.isEmpty(url)) {
                    mWebLoadingView.loadUrl(url);
                }
                if (FloatingView.get().getView() != null) {
                    FloatingView.get().getView().setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void openShareWindow() {
        // Hands the stored share fields to the inherited shareWindow, with null as its first
        // argument.
        shareWindow(null, raw, shareUrl, title, content);
    }

    public void openQuestionnaire() {
        // Calls ActivityManager first, then starts ProblemSurveyActivity and finishes this page,
        // so onDestroy runs its cleanup.
        ActivityManager.getInstance().removeProblemSurveyActivity();
        startActivity(new Intent(WebPageActivity.this, ProblemSurveyActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The base handling runs first; the floating view is then made visible, a step onDestroy
        // also repeats.
        super.onBackPressed();
        if (FloatingView.get().getView() != null) {
            FloatingView.get().getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the web view after super.onDestroy so its resources are released with the
        // activity.
        mWebLoadingView.destroy();
        // Shown again however the page closes, also when openQuestionnaire finishes it.
        if (FloatingView.get().getView() != null) {
            FloatingView.get().getView().setVisibility(View.VISIBLE);
        }
        if (mShareButton != null) {
            mShareButton.clearAnimation();
        }

        // Cancels the infinite rotation, which would otherwise keep running and keep its reference
        // to the button.
        if (animation != null) {
            animation.cancel();
            animation.removeAllUpdateListeners();
            animation = null;
        }
    }

    private void startShakeAnimation() {
        if (mShareButton == null) {
            return;
        }
        // Built once: rotation goes 0, 6, -6 and back to 0 degrees over 1500 ms and repeats
        // forever, so later calls only restart the same animator.
        if (animation == null) {
            animation = ObjectAnimator.ofFloat(mShareButton, "rotation", 0f, 6f, -6f, 0f);
            animation.setDuration(1500);
            animation.setRepeatCount(ValueAnimator.INFINITE);
        }
        animation.start();
    }
}
