/*
 * Exposes three methods to page JavaScript through @JavascriptInterface: two forward to the
 * hosting WebPageActivity and one opens a URL through ActivityActionUtils. The context passed to
 * the constructor is kept until destroy() clears it to null.
 */
package com.nortania.nobali.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.nortania.nobali.activity.WebPageActivity;

/**
 * 供网页js调用的接口,主要用于网页的交互
 *  
 */
public class MyJavascriptInterface {

    private Context context;

    public MyJavascriptInterface(Context context) {
        this.context = context;
    }


    @JavascriptInterface
    public void show_share_dialog() {
        LogUtils.e("1111","------show_share_dialog------\n context: " + context);
        // The cast needs the context to be a WebPageActivity; after destroy() it is null and the
        // call is skipped.
        WebPageActivity activity = (WebPageActivity) context;
        if(null != activity){
            activity.openShareWindow();
        }
    }

    @JavascriptInterface
    public void to_questionnaire() {
        LogUtils.e("1111","------to_questionnaire------\n context: " + context);
        WebPageActivity activity = (WebPageActivity) context;
        if(null != activity){
            activity.openQuestionnaire();
        }
    }

    @JavascriptInterface
    public void update_app(String url) {
        LogUtils.e("1111","------update_app------" + url + "\n context: " + context);
        // A null or empty URL from the page is ignored.
        if(!TextUtils.isEmpty(url) ) {
            ActivityActionUtils.openWebPageBySystem(url,context);
        }
    }

    public void destroy(){
        context = null;
    }
}
