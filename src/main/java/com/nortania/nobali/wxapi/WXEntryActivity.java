/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent pass the intent to the shared
 * IWXAPI, which dispatches to onReq or onResp, and both of those finish the activity. When
 * handleIntent returns false, the activity finishes at once. A login response publishes its code
 * to watchers under WECHAT_LOGIN_SUCCESS; other responses only close the page.
 */
package com.nortania.nobali.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.utils.AppConstants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调页面：授权登录的 code 交给 LoginActivity（WECHAT_LOGIN_SUCCESS），分享的结果只关闭页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the shared api has not been created in this process yet, it is created and registered
        // here so handleIntent can run.
        if (AppConstants.api == null) {
            AppConstants.api = WXAPIFactory.createWXAPI(this, AppConstants.APP_ID, false);
            AppConstants.api.registerApp(AppConstants.APP_ID);
        }
        if (!AppConstants.api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback intent.
        setIntent(intent);
        if (!AppConstants.api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    /**
     * A cancelled or denied authorisation carries no code; LoginActivity ignores an empty one.
     */
    @Override
    public void onResp(BaseResp resp) {
        // Only login (SendAuth) responses are forwarded; share results and any other BaseResp
        // types go straight to finish.
        if (resp instanceof SendAuth.Resp) {
            WatchedImp.getInstance().notifyWatchers(IssueKey.WECHAT_LOGIN_SUCCESS, ((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
