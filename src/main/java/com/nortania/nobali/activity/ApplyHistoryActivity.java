/*
 * Lists the user's past device or trial applications in a RecyclerView with pull-to-refresh. The
 * HISTORY_TYPE extra picks the list: 0 for device applications, any other value except -1 for
 * trial applications. loadData chooses one of two parallel request methods. Both share
 * onLoadFirst, onLoadError and onLoadNext, which toggle the spinner, the list and the empty label.
 * Row clicks are dispatched by view tag to open, delete or view a PDF. Deleting asks for
 * confirmation, sends deleteFlag "1" to the matching update endpoint, and reloads through
 * onRefresh on success. listRequest and deleteRequest hold the live subscriptions that onDestroy
 * unsubscribes.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.adapter.ApplyHistoryAdapter;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.ApplyDeviceBean;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.AppExitDialog;

import java.util.HashMap;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ApplyHistoryActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mRecyclerView;
    private RelativeLayout mBack;
    private ApplyHistoryAdapter mAdapter;
    // 0：设备申请列表，其他：试用申请列表
    private int type = -1;
    private TextView noData, mCenterTitle;
    private Subscription listRequest, deleteRequest;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppExitDialog mAppExitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_history_layout);
        initViews();
        initClickListener();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves type at -1, the value checked next.
            type = intent.getIntExtra("HISTORY_TYPE", -1);
            LogUtils.d("1111", "type: " + type);
        }
        //type == -1，关闭界面
        if (type == -1) {
            finish();
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_list);

        mCenterTitle = (TextView) findViewById(R.id.name);
        mBack = (RelativeLayout) findViewById(R.id.back);

        noData = (TextView) findViewById(R.id.no_data);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.button_color);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Type 0 gets the device list title and every other value the trial list title. The same
        // split drives loadData and deleteById.
        if (type == 0) {
            mCenterTitle.setText(getString(R.string.sqsbsc_list));
        } else {
            mCenterTitle.setText(getString(R.string.sqsj_list));
        }
        // The first load happens during view setup, so the spinner shows as soon as the screen
        // opens.
        loadData();
    }

    private void initClickListener() {
        mBack.setOnClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Reached both from the swipe gesture and after a successful delete, so the list always
     * reflects the server after a removal.
     */
    @Override
    public void onRefresh() {
        loadData();
    }

    private void loadData() {
        if (type == 0) {
            getUsersDeviceApplyList();
        } else {
            getUsersTryApplyList();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * 设备申请历史
     */
    private void getUsersDeviceApplyList() {
        onLoadFirst();
        // The token from UserManger is sent with a "Bearer " prefix, and the parameters are signed
        // from an empty map. The network call runs on the io scheduler and the callbacks run on
        // the main thread. Each call overwrites listRequest.
        listRequest = ApiManager.getApiService().getUsersDeviceApplyList("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApplyDeviceBean>() {
                    @Override
                    public void onCompleted() {
                        // The spinner is stopped here as well as in onNext, so it stops after
                        // either delivery.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // When listRequest has already been cleared, no toast is shown.
                        if (listRequest == null) return;
                        onLoadError(getString(R.string.http_net_work_error));
                    }

                    @Override
                    public void onNext(ApplyDeviceBean bean) {
                        onLoadNext(bean);
                    }
                });
    }

    /**
     * 申请设备试用历史
     */
    private void getUsersTryApplyList() {
        onLoadFirst();
        // Same flow as the device list, with the trial endpoint, the same result type and the same
        // shared handlers.
        listRequest = ApiManager.getApiService().getUsersTryApplyList("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApplyDeviceBean>() {
                    @Override
                    public void onCompleted() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (listRequest == null) return;
                        onLoadError(getString(R.string.http_net_work_error));
                    }

                    @Override
                    public void onNext(ApplyDeviceBean bean) {
                        onLoadNext(bean);
                    }
                });
    }

    private void onLoadFirst() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    private void onLoadError(String message) {
        // mRecyclerView is set to null in onDestroy, so a late error after destruction returns
        // here without touching views.
        if (mRecyclerView == null) {
            return;
        }
        if (!TextUtils.isEmpty(message)) {
            PromptUtils.showToast(message);
        }
        // Both the list and the empty label are hidden, leaving the area blank after an error
        // rather than showing "no data".
        mRecyclerView.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void onLoadNext(ApplyDeviceBean response) {
        mSwipeRefreshLayout.setRefreshing(false);
        // A code other than "0" stops the spinner and leaves the previous list and label exactly
        // as they were.
        if (!"0".equals(response.code)) {
            return;
        }

        List<ApplyDeviceBean.ApplyInfo> list = response.list;
        // A null list and an empty list are treated alike, showing the empty label in place of the
        // list.
        if (list == null || list.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
            return;
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        noData.setVisibility(View.GONE);

        // Every successful load builds a new adapter with the current type instead of updating the
        // old one.
        mAdapter = new ApplyHistoryAdapter(this, list, type);
        mAdapter.setClickListener(new ApplyHistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, ApplyDeviceBean.ApplyInfo data) {
                LogUtils.d("1111", "view: " + view.getTag());
                // The tag is compared with equals, so a null or unknown tag matches no branch and
                // the click is ignored.
                if ("itemClick".equals(view.getTag())) {
                    openItem(data);
                } else if ("itemDelete".equals(view.getTag())) {
                    showDeleteDialog(data);
                } else if ("itemViewPDF".equals(view.getTag())) {
                    openPDFActivity(data);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

    }

    private void openItem(ApplyDeviceBean.ApplyInfo data) {
        // Opening an item currently only logs its id.
        LogUtils.d("1111", "openItem data: " + data.getId());
    }

    //打开报告，通过url访问pdf
    private void openPDFActivity(ApplyDeviceBean.ApplyInfo data) {
        LogUtils.d("1111", "openPDFActivity data: " + data.getId() + "url: " + data.getReportPathApi());

        // An empty report path shows the load-failed toast. Otherwise the path is passed unchanged
        // as the pdf_url extra.
        if (TextUtils.isEmpty(data.getReportPathApi())) {
            PromptUtils.showToast(getResources().getString(R.string.load_failed));
        } else {
            Intent intent = new Intent(ApplyHistoryActivity.this, PDFViewActivity.class);
            intent.putExtra("pdf_url", data.getReportPathApi());
            startActivity(intent);
        }
    }

    //逻辑删除-上
    private void showDeleteDialog(final ApplyDeviceBean.ApplyInfo data) {
        // A null row is ignored, so no dialog opens.
        if (data == null) {
            return;
        }
        LogUtils.d("1111", "showDeleteDialog data: " + data.getId());
        // The dialog's exit callback, meaning the user confirmed, runs the delete. Cancel does
        // nothing.
        mAppExitDialog = AppExitDialog.newInstance(new AppExitListener() {
            @Override
            public void exit() {
                deleteById(data);
            }

            @Override
            public void cancel() {

            }
        }, "delete_items");
        mAppExitDialog.show(getSupportFragmentManager(), "delete_items");

    }

    //逻辑删除-中
    private void deleteById(final ApplyDeviceBean.ApplyInfo data) {
        // Because of the "Bearer " prefix access_token is never empty, so only an empty id stops
        // the request here.
        String access_token = "Bearer " + UserManger.getValue("token");
        String id = data.getId();
        String deleteFlag = "1";
        if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(id))
            return;
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("deleteFlag", deleteFlag);

        //设备申请历史
        if (type == 0) {
            // The progress dialog opens in onStart and is dismissed in onNext, onError and
            // onCompleted, so it closes on every outcome.
            deleteRequest = ApiManager.getApiService().usersDeviceApplyUpdate(access_token, HttpParamsUtil.getSignParams(params))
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
                        public void onError(Throwable throwable) {
                            dismissProgressDialog();
                            PromptUtils.showToast(getString(R.string.nearly_report_delete_info_fail));
                        }

                        @Override
                        public void onNext(BaseResponse response) {
                            dismissProgressDialog();
                            // On failure the server's message is shown if present, otherwise the
                            // default failure text. Code "0" shows the success toast and reloads
                            // the list.
                            if (!"0".equals(response.code)) {
                                PromptUtils.showToast(TextUtils.isEmpty(response.message) ? getString(R.string.nearly_report_delete_info_fail) : response.message);
                            } else {
                                PromptUtils.showToast(getString(R.string.nearly_report_delete_info));
                                onRefresh();
                            }
                        }
                    });
        } else {
            //申请设备试用历史
            deleteRequest = ApiManager.getApiService().usersTryApplyUpdate(access_token, HttpParamsUtil.getSignParams(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BaseResponse>() {
                        // The trial branch mirrors the device branch: same parameters, same
                        // progress handling and same reload on success.
                        @Override
                        public void onStart() {
                            showProgressDialog();
                        }

                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            dismissProgressDialog();
                            PromptUtils.showToast(getString(R.string.nearly_report_delete_info_fail));
                        }

                        @Override
                        public void onNext(BaseResponse response) {
                            dismissProgressDialog();
                            if (!"0".equals(response.code)) {
                                PromptUtils.showToast(TextUtils.isEmpty(response.message) ? getString(R.string.nearly_report_delete_info_fail) : response.message);
                            } else {
                                PromptUtils.showToast(getString(R.string.nearly_report_delete_info));
                                onRefresh();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops later callbacks from reaching this destroyed activity. Clearing
        // listRequest also makes a late onError return early.
        if (listRequest != null && !listRequest.isUnsubscribed()) {
            LogUtils.d("1111", "onDestroy () currentSubscription: " + listRequest);
            listRequest.unsubscribe();
            listRequest = null;
        }
        if (deleteRequest != null && !deleteRequest.isUnsubscribed()) {
            LogUtils.d("1111", "onDestroy () currentSubscription: " + deleteRequest);
            deleteRequest.unsubscribe();
            deleteRequest = null;
        }
        // Detaching the layout manager and nulling mRecyclerView lets onLoadError see the screen
        // is gone and return early.
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(null);
        }
        mRecyclerView = null;
        mAdapter = null;
        mAppExitDialog = null;
    }
}
