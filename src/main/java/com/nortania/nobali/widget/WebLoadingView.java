/*
 * Stacks a WebView and a thin horizontal progress bar in a FrameLayout, with the bar along the top
 * edge. The chrome client feeds loading progress to the bar, and the view client shows the bar
 * when a page starts and hides it when it finishes. JavaScript and DOM storage are enabled, and a
 * MyJavascriptInterface object is exposed to pages. destroy tears all of this down, so it has to
 * be the last call on the view.
 */
package com.nortania.nobali.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.nortania.nobali.utils.MyJavascriptInterface;
import com.nortania.nobali.utils.client.IConstants;

/**
 * 带加载进度条的网页控件。网页通过 window.android.xxx() 调用 MyJavascriptInterface 里的方法
 */
public class WebLoadingView extends FrameLayout {

    /*网页里调用app方法时用的对象名*/
    private static final String JS_INTERFACE_NAME = "android";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private MyJavascriptInterface mJavascriptInterface;

    public WebLoadingView(Context context) {
        super(context);
        init();
    }

    public WebLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        mWebView = new WebView(getContext());
        // The WebView is added first, so the progress bar added after it draws on top.
        addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 matches the 0–100 range that onProgressChanged reports.
        mProgressBar.setMax(100);
        addView(mProgressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (3 * getResources().getDisplayMetrics().density), Gravity.TOP));

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mJavascriptInterface = new MyJavascriptInterface(getContext());
        // Since API 17, only methods of the object annotated with @JavascriptInterface can be
        // called from page scripts.
        mWebView.addJavascriptInterface(mJavascriptInterface, JS_INTERFACE_NAME);
        // 链接在本控件里打开
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * 代码里写死的主机 app.example 换成服务器地址
     */
    public void loadUrl(String url) {
        Uri uri = Uri.parse(url);
        if (IConstants.APP_HOST.equals(uri.getHost())) {
            String query = uri.getEncodedQuery();
            // Example: path "/a/b" with query "x=1" becomes getBaseUrl() + "a/b?x=1"; URLs for
            // other hosts load unchanged.
            url = IConstants.getBaseUrl() + uri.getEncodedPath().substring(1) + (query == null ? "" : "?" + query);
        }
        // The bar is shown at once, so it is visible before onPageStarted arrives.
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    public void destroy() {
        // The bridge object is destroyed and detached before the WebView is stopped, and the
        // WebView is removed from the layout before WebView.destroy, which expects it to be out of
        // the view tree.
        mJavascriptInterface.destroy();
        mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
        mWebView.stopLoading();
        removeView(mWebView);
        mWebView.destroy();
    }
}
