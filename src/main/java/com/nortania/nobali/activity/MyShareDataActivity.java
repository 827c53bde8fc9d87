/*
 * Shows the signed-in user's successful shares as a list fetched ten rows per page. A pull
 * refreshes from page 1 and scrolling to the bottom loads the next page. getShareSuccessData sends
 * each request on an IO thread, and onLoadNext or onLoadError handles the result on the main
 * thread. The page counter, the adapter's load state and the swipe layout's refreshing flag decide
 * together whether a refresh or load-more may start. When the server reports realCer as "no", an
 * award tip appears and its dialog leads through a camera permission check, face verification with
 * RPSDK, and a save request whose success reloads the list.
 */
package com.nortania.nobali.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rpsdk.RPSDK;
import com.nortania.nobali.R;
import com.nortania.nobali.adapter.RecycleOnScrollListener;
import com.nortania.nobali.adapter.RefreshLoadRecycleAdapter;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.response.FaceVerifyBean;
import com.nortania.nobali.response.MyShareSuccessResponse;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.AwardAuthDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyShareDataActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener{
    /**
     * Sent with the camera permission request and matched in onRequestPermissionsResult to resume
     * the award flow.
     */
    public static final int REQUEST_PERMISSION_CODE = 1;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private TextView mCenterTitle;
    private RelativeLayout mBack;
    private RefreshLoadRecycleAdapter mRecycleAdapter;
    /**
     * The 1-based page the next list request asks for. Page 1 means the response replaces the
     * list; any later page appends to it.
     */
    private int page = 1;
    private Subscription listRequest;
    // The verification's token or save request, whichever runs; cancelled in onDestroy.
    private Subscription authRequest;
    private TextView noData;
    private String userId = "";
    private TextView awardText;
    /**
     * Award texts from the list response. The tip and the dialog are used only when it holds at
     * least four entries, and the tip shows entry 0.
     */
    private ArrayList<String> descArray;
    /**
     * A value of "no" makes onLoadNext show the award tip.
     */
    private String realCer;
    private AwardAuthDialog mAwardAuthDialog;
    /**
     * Set from the token response before verification starts and sent by postAuthentication; an
     * empty string is sent if it was never set.
     */
    public String bizId;
    /**
     * Becomes true once RPSDK reports a pass, so later confirmations skip verification and go
     * straight to the save request.
     */
    private boolean hasAuthenticationShiren;
    /**
     * Keeps the award dialog from opening automatically more than once per activity instance;
     * onDestroy clears it.
     */
    private boolean firstLoadAward;
    /**
     * Holds only the camera permission, which judgmentPermission checks at index 0.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share_data);
        initViews();
        initClickListener();
    }

    /**
     * Binds the views, attaches an empty adapter and starts the first load. Because page starts at
     * 1, that load also shows the refresh spinner.
     */
    private void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        mCenterTitle = (TextView) findViewById(R.id.name);
        mBack = (RelativeLayout) findViewById(R.id.back);
        noData = (TextView) findViewById(R.id.no_data);
        awardText = (TextView) findViewById(R.id.award_tips);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.button_color);

        mCenterTitle.setText(getString(R.string.my_share_data));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecycleAdapter = new RefreshLoadRecycleAdapter(new ArrayList<>());
        mRecyclerView.setAdapter(mRecycleAdapter);
        // The uid must be read before the first fetch below, because getShareSuccessData sends it
        // as userId.
        userId = UserManger.getValue("uid");
        getShareSuccessData();
    }

    private void initClickListener() {
        mBack.setOnClickListener(this);
        awardText.setOnClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Load-more runs only when page is not 1, meaning a page has already loaded. It also needs
        // a load state that is neither LOAD_END nor LOADING. For example, after a first page of 10
        // rows, page is 2 and the state is LOAD_FINISH, so reaching the bottom fetches page 2.
        mRecyclerView.addOnScrollListener(new RecycleOnScrollListener() {
            @Override
            public void onLoadMore() {
                //当前处于刷新状态，不做上拉加载
                if (mSwipeRefreshLayout.isRefreshing()) {
                    return;
                }
                //当刷新状态为已刷新或者加载完成后，不做上拉加载
                if (page != 1 && mRecycleAdapter.getLoadState() != RefreshLoadRecycleAdapter.LOAD_END
                        &&mRecycleAdapter.getLoadState() != RefreshLoadRecycleAdapter.LOADING) {
                    // Setting LOADING before the request blocks a second load-more and makes
                    // onRefresh refuse a pull while this page is in flight.
                    mRecycleAdapter.setLoadState(RefreshLoadRecycleAdapter.LOADING);
                    getShareSuccessData();
                }
            }
        });
    }

    /**
     * A pull during load-more is cancelled by stopping the spinner at once. Otherwise page resets
     * to 1, so the response replaces the list instead of appending to it.
     */
    @Override
    public void onRefresh() {
        if (mRecycleAdapter != null){
            if (mRecycleAdapter.getLoadState() == RefreshLoadRecycleAdapter.LOADING){
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
        }
        page = 1;
        getShareSuccessData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.award_tips:
                showAwardDialog();
                break;
            default:
                break;
        }
    }

    /**
     * When the dialog is confirmed, a missing camera permission stops the flow here.
     * onRequestPermissionsResult then resumes it with the same branch after the user answers.
     */
    private void showAwardDialog() {
        if (descArray != null && descArray.size() >= 4) {
            mAwardAuthDialog = AwardAuthDialog.newInstance(new AppExitListener() {
                @Override
                public void exit() {
                    if (judgmentPermission()) {
                        if (hasAuthenticationShiren) {
                            postAuthentication();
                        } else {
                            startFaceVerification();
                        }
                    }
                }

                @Override
                public void cancel() {
                }
            }, descArray);
            mAwardAuthDialog.show(getSupportFragmentManager(), "award");
        }

    }

    /**
     * Only page 1 shows the swipe spinner; later pages rely on the adapter's LOADING footer state
     * instead.
     */
    private void getShareSuccessData() {
        if (page == 1){
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("page", Integer.toString(page));
        // onLoadNext compares row counts with 10 to detect the last page, so this size and those
        // checks must stay equal.
        map.put("pageSize", "10");
        listRequest = ApiManager.getApiService()
                .getShareSuccessData("Bearer " + UserManger.getValue("token"),
                        HttpParamsUtil.getSignParams(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MyShareSuccessResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every transport or parsing failure shows the same generic network
                        // message.
                        onLoadError(getString(R.string.http_net_work_error));
                    }

                    @Override
                    public void onNext(MyShareSuccessResponse response) {
                        onLoadNext(response);
                    }
                });
    }

    /**
     * page is left unchanged, so the next refresh or load-more asks for the same page again.
     * LOAD_FINISH re-enables load-more, and an empty message skips the toast.
     */
    private void onLoadError(String msg) {
        if (!TextUtils.isEmpty(msg)){
            PromptUtils.showToast(msg);
        }
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (mRecycleAdapter != null){
            mRecycleAdapter.setLoadState(RefreshLoadRecycleAdapter.LOAD_FINISH);
        }
    }

    private void onLoadNext(MyShareSuccessResponse response) {
        if (page == 1){
            mSwipeRefreshLayout.setRefreshing(false);
            // A refresh clears any earlier LOAD_END. This runs before the code check, so the
            // spinner stops even when the server rejects the request.
            mRecycleAdapter.resetLoadState(RefreshLoadRecycleAdapter.LOAD_FINISH);//设置这个才能上拉加载
        }
        // Only code "200" with data counts as success; any other response reaches onLoadError with
        // the server's message.
        if ("200".equals(response.code) && null != response.getData()) {
            realCer = response.getData().getRealCer();
            descArray = response.getData().getDescArray();
            if (!TextUtils.isEmpty(realCer) && "no".equals(realCer)) {
                if (awardText != null) {
                    awardText.setVisibility(View.VISIBLE);
                    if (descArray != null && descArray.size() >= 4) {
                        // An empty first entry becomes "", which leaves the tip blank.
                        String indexDescription = TextUtils.isEmpty(descArray.get(0)) ? "" : descArray.get(0);
                        awardText.setText(indexDescription);
                    }
                }
            }
            ArrayList<MyShareSuccessResponse.RawData> rowsList = response.getData().getRows();
            if (page == 1) {
                // On page 1, fewer than 10 rows means nothing follows. For example, 7 rows set
                // LOAD_END and disable pull-to-refresh.
                if (rowsList != null && rowsList.size() != 0){
                    mRecyclerView.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.GONE);
                    mRecycleAdapter.replaceItems(rowsList);
                    if (rowsList.size() != 10){
                        mRecycleAdapter.setLoadState(RefreshLoadRecycleAdapter.LOAD_END);
                        mSwipeRefreshLayout.setEnabled(false);//刷新完成后，无上拉刷新功能
                    }
                }else{
                    // With no rows, the empty view replaces the list and the award tip is hidden.
                    // This also keeps the automatic dialog below from opening.
                    mRecyclerView.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);
                    if (awardText.getVisibility() == View.VISIBLE) {
                        awardText.setVisibility(View.GONE);
                    }
                }

            }else{
                // A full page of 10 leaves load-more open; a shorter or empty page ends it. For
                // example, 23 rows arrive as 10, 10 and 3, and the third page sets LOAD_END.
                if (rowsList != null && rowsList.size() != 0){
                    mRecycleAdapter.appendItems(rowsList);//加载更多
                    if (rowsList.size() == 10) {
                        mRecycleAdapter.setLoadState(RefreshLoadRecycleAdapter.LOAD_FINISH);
                    }else{
                        mRecycleAdapter.setLoadState(RefreshLoadRecycleAdapter.LOAD_END);
                        mSwipeRefreshLayout.setEnabled(false);//刷新完成后，无上拉刷新功能
                    }
                }else{
                    mRecycleAdapter.setLoadState(RefreshLoadRecycleAdapter.LOAD_END);
                }
            }
            // Page advances on every response with code "200", including an empty one. Errors and
            // other codes leave it alone and go through onLoadError, so the next attempt asks for
            // the same page again.
            page++;
            // The dialog opens by itself only on the first load that leaves the tip visible; later
            // loads need a tap on the tip.
            if (awardText.getVisibility() == View.VISIBLE && !firstLoadAward) {
                showAwardDialog();
                firstLoadAward = true;
            }
        } else {
            onLoadError(response.message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each fetch replaces listRequest, so only the latest list request is held. Cancelling it
        // keeps its callbacks from touching the views nulled below.
        if (null != listRequest && !listRequest.isUnsubscribed()) {
            LogUtils.d("1111","onDestroy () currentSubscription: "+listRequest);
            listRequest.unsubscribe();
            listRequest = null;
        }
        // The verification or save request is cancelled so its callbacks do not run after the
        // activity is gone.
        if (null != authRequest && !authRequest.isUnsubscribed()) {
            authRequest.unsubscribe();
        }
        // Detaches the layout manager and listeners, then drops the view and adapter references
        // below.
        if (mRecyclerView != null){
            mRecyclerView.setLayoutManager(null);
            mRecyclerView.addOnScrollListener(null);
        }
        mSwipeRefreshLayout.setOnRefreshListener(null);

        mSwipeRefreshLayout = null;
        mRecyclerView = null;
        mRecycleAdapter = null;
        mAwardAuthDialog = null;
        firstLoadAward = false;
    }

    /**
     * Runtime permission checks exist only from Android 6.0 (API 23); below that it returns true.
     * A false result means a request was just issued, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean judgmentPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // an empty result means the request was cancelled
            boolean denied = grantResults.length <= 0;
            // A denial of any requested permission counts as a denial for the whole flow.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                }
            }
            if (denied) {
                PromptUtils.showToast(getString(R.string.camera_permission));
            } else {
                // A grant resumes the same choice the dialog's exit callback makes: save directly
                // if already verified, otherwise verify first.
                if (hasAuthenticationShiren) {
                    postAuthentication();
                } else {
                    startFaceVerification();
                }


            }

        }
    }

    /**
     * Asks the server for a verification token with no parameters besides the signed ones. A
     * progress dialog stays up from onStart until completion or error.
     */
    private void startFaceVerification() {
        authRequest = ApiManager.getApiService()
                .getFaceVerifyToken("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FaceVerifyBean>() {

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        PromptUtils.showToast(getString(R.string.award_auth_fail));
                    }

                    @Override
                    public void onNext(FaceVerifyBean response) {
                        if ("200".equals(response.code)) {
                            // Both bizId and token must be non-empty; otherwise the server's
                            // message, or a generic failure, is shown and RPSDK is not started.
                            if (response.getData() != null && !TextUtils.isEmpty(response.getData().getBizId()) && !TextUtils.isEmpty(response.getData().getToken())) {
                                // postAuthentication sends bizId once the verification with the
                                // token has passed.
                                bizId = response.getData().getBizId();
                                // On a pass, the flag is set before postAuthentication so a
                                // retried save skips verification. A failed verification only
                                // shows a toast.
                                RPSDK.start(response.getData().getToken(), MyShareDataActivity.this, new RPSDK.Listener() {
                                    @Override
                                    public void onResult(boolean passed) {
                                        if (passed) {
                                            hasAuthenticationShiren = true;
                                            postAuthentication();
                                        } else {
                                            PromptUtils.showToast(getString(R.string.award_auth_fail));
                                        }
                                    }
                                });
                            } else {
                                PromptUtils.showToast(TextUtils.isEmpty(response.message) ? getString(R.string.award_auth_fail) : response.message);
                            }
                        } else {
                            // The server's message is preferred, and the generic failure text is
                            // used when it is empty.
                            PromptUtils.showToast(TextUtils.isEmpty(response.message) ? getString(R.string.award_auth_fail) : response.message);
                        }
                    }
                });

    }

    /**
     * Saves the award authentication with the uid, a fixed "authentication" value of "0", and the
     * bizId from verification.
     */
    private void postAuthentication() {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", UserManger.getValue("uid"));
        map.put("authentication", "0");
        /**
         * 人脸认证的唯一id
         */
        map.put("bizId", TextUtils.isEmpty(bizId) ? "" : bizId);
        LogUtils.d("1111", "hash data: " + map);
        authRequest = ApiManager.getApiService()
                .awardFaceSave("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        PromptUtils.showToast(getString(R.string.award_auth_fail));
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        // This endpoint signals success with code "0", unlike the list and token
                        // endpoints, which use "200".
                        if ("0".equals(response.code)) {
                            PromptUtils.showToast(getString(R.string.device_auth_success));
                            if (mAwardAuthDialog != null) {
                                mAwardAuthDialog.closeDialog();
                            }

                            if (awardText != null) {
                                if (awardText.getVisibility() == View.VISIBLE) {
                                    awardText.setVisibility(View.GONE);
                                }
                            }
                            // Pull-to-refresh may have been disabled after a short last page, so
                            // it is re-enabled before onRefresh reloads from page 1.
                            mSwipeRefreshLayout.setEnabled(true);
                            onRefresh();
                        } else {
                            PromptUtils.showToast(TextUtils.isEmpty(response.message) ? getString(R.string.award_auth_fail) : response.message);
                        }
                    }
                });

    }
}
