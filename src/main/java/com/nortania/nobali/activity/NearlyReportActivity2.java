/*
 * Shows the user's history breath reports as a grouped list that is fetched from the server ten at
 * a time, and lets the user select and delete them. Pull-to-refresh and load-more both call
 * getNearlyReport, and its response goes to initViewDatas. Page 1 builds a new
 * GroupRecyclerAdapter, later pages append to it, and currentPage moves on only when a page added
 * at least one group that has reports. Edit mode makes a child click select the report instead of
 * opening it, turns off pull refresh and shows a bottom bar whose buttons refreshView keeps up to
 * date. A confirmed delete sends the selected ids and, on success, removes them from the adapter.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.adapter.GroupRecyclerAdapter;
import com.nortania.nobali.adapter.NearlyGroupViewHolder;
import com.nortania.nobali.adapter.NearlyItemViewHolder;
import com.nortania.nobali.adapter.OnChildClickListener;
import com.nortania.nobali.adapter.OnGroupClickListener;
import com.nortania.nobali.control.AppExitListener;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.response.BreathReportData;
import com.nortania.nobali.response.HistoryBreathReportResponse;
import com.nortania.nobali.response.HistoryBreathReportResponse.HistoryBreathReportData;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.AppExitDialog;
import com.scwang.smart.refresh.header.MaterialHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NearlyReportActivity2 extends BaseActivity implements View.OnClickListener, GroupRecyclerAdapter.UpdateBottomViewListener {

    /**
     * True while edit mode is on; decides whether a child click selects a report or opens it.
     */
    private boolean isEdit;
    private RecyclerView recyclerView;
    private LayoutInflater layoutInflater;
    private SmartRefreshLayout mSwipeRefreshLayout;
    /**
     * Server page numbers start at 1; currentPage is the next page to request and stays at 1 until
     * page 1 brings at least one group with reports.
     */
    private int firstPageIndex = 1;
    private int currentPage = firstPageIndex;
    /**
     * Stays null until page 1 brings a group with reports, so every handler checks it before use;
     * a later page 1 replaces it with a new adapter.
     */
    private GroupRecyclerAdapter<HistoryBreathReportData, NearlyGroupViewHolder, NearlyItemViewHolder> recyclerAdapter;
    private AppExitDialog mAppExitDialog;
    /**
     * Both requests are kept so onDestroy can unsubscribe them.
     */
    private Subscription currentSubscription;
    private Subscription deleteSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearly_report_activity2);
        ActivityManager.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
        layoutInflater = LayoutInflater.from(this);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Lets load-more fire even when a short first page doesn't fill the screen.
        mSwipeRefreshLayout.setEnableLoadMoreWhenContentNotFull(true);
        ((MaterialHeader) mSwipeRefreshLayout.getRefreshHeader()).setColorSchemeResources(R.color.button_color);
        recyclerView = findViewById(R.id.nearly_report_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.edit_view).setOnClickListener(this);
        findViewById(R.id.btn_check_all).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.d("1111", mSwipeRefreshLayout.equals(refreshLayout) + "");
                // Resetting to page 1 makes the response build a new adapter instead of appending
                // to the old one.
                currentPage = firstPageIndex;
                getNearlyReport(false);
            }
        });
        mSwipeRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // currentPage is not changed here; because it only advances after a page adds
                // groups, an empty page is asked for again on the next pull.
                getNearlyReport(false);
            }
        });
        // Only this initial call passes true, so only it can show the progress dialog.
        getNearlyReport(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back://返回
                backToResultActivity();
                break;
            case R.id.edit_view://编辑按钮事件
                // Edit mode needs something to select, so it is ignored before the list exists or
                // when it has no groups.
                if (recyclerAdapter == null) return;
                if (recyclerAdapter.getGroupCount() == 0) return;
                if (isEdit) {
                    setNormalView();//退出编辑状态
                } else {
                    setEditView();//进入编辑状态
                }
                break;
            case R.id.btn_check_all:
                if (recyclerAdapter != null) {
                    recyclerAdapter.checkAllOrUnCheckAll();
                }
                break;
            case R.id.btn_delete:
                // Deleting first asks for confirmation; only the dialog's exit() callback sends
                // the adapter's selected ids, and cancel() does nothing.
                mAppExitDialog = AppExitDialog.newInstance(new AppExitListener() {
                    @Override
                    public void exit() {
                        if (recyclerAdapter != null) {
                            String deleteItemId = recyclerAdapter.getDeleteItemId();
                            deleteDataByServer(deleteItemId);
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                }, "delete_items");
                mAppExitDialog.show(getSupportFragmentManager(), "delete_items");
                break;
            default:
                break;
        }
    }

    /**
     * Sends the ids as the signed "id" parameter with the stored bearer token; an empty id string
     * returns before any request. Code "200" removes the selected items and leaves edit mode,
     * codes "100" and "111" clear the stored user data and move to AgreeClauseActivity, and any
     * other code shows the server message while the selection stays.
     */
    private void deleteDataByServer(String deleteItemId) {
        if (TextUtils.isEmpty(deleteItemId)) return;
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("id", deleteItemId);
        deleteSubscription = ApiManager.getApiService()
                .historyBreathReportDelete("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(map))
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
                        PromptUtils.showToast(getString(R.string.http_net_work_error));
                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        // The progress dialog is dismissed on every path: here, in onCompleted and
                        // in onError.
                        dismissProgressDialog();
                        if (!"200".equals(baseResponse.code)) {
                            //token失效或不存在
                            if ("100".equals(baseResponse.code) || "111".equals(baseResponse.code)) {
                                //清除本地缓存数据
                                UserManger.clearUserInfo();
                                PromptUtils.showToast(getString(R.string.token_error));
                                startActivity(new Intent(NearlyReportActivity2.this, AgreeClauseActivity.class)
                                        .putExtra("first_activity", true));
                                finish();
                            } else {
                                PromptUtils.showToast(baseResponse.message);
                            }
                            return;
                        }
                        PromptUtils.showToast(getString(R.string.nearly_report_delete_info));
                        if (recyclerAdapter != null) {
                            recyclerAdapter.deleteItems();//删除所有选中Item
                        }
                        setNormalView();//退出编辑状态
                    }
                });
    }

    /**
     * Requests currentPage with a page size of 10. With no network it hides the list, shows a
     * toast and still calls setRefreshStyle, so a running header or footer animation stops without
     * a request being made.
     */
    private void getNearlyReport(final boolean isFirstLoad) {
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            // recyclerView is null after onDestroy, so nothing is touched then.
            if (recyclerView == null) return;
            recyclerView.setVisibility(View.GONE);
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            setRefreshStyle();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("pageIndex", Integer.toString(currentPage));
        map.put("pageSize", "10");
        currentSubscription = ApiManager.getApiService()
                .getHistoryBreathReport("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HistoryBreathReportResponse>() {
                    @Override
                    public void onStart() {
                        // The dialog shows only for the initial page-1 load; pull gestures rely on
                        // the layout's own header and footer animations, and setRefreshStyle
                        // dismisses the dialog on the page-1 path.
                        if (isFirstLoad && currentPage == firstPageIndex) showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        // After a successful page 1, onNext has usually moved currentPage to 2, so
                        // this call ends the load-more footer; the header was already finished in
                        // onNext. On a non-200 code onNext returns early, and this call is the one
                        // that stops the animation.
                        setRefreshStyle();
                    }

                    @Override
                    public void onError(Throwable e) {
                        setRefreshStyle();
                        if (recyclerView == null) return;
                        // Any failed request hides the whole list, including pages already shown.
                        recyclerView.setVisibility(View.GONE);
                        PromptUtils.showToast(getString(R.string.http_net_work_error));
                    }

                    @Override
                    public void onNext(HistoryBreathReportResponse historyBreathReportResponse) {
                        // Same session handling as in deleteDataByServer: "100" and "111" end the
                        // session, other codes only show the server message.
                        if (!"200".equals(historyBreathReportResponse.code)) {
                            //token失效或不存在
                            if ("100".equals(historyBreathReportResponse.code) || "111".equals(historyBreathReportResponse.code)) {
                                //清除本地缓存数据
                                UserManger.clearUserInfo();
                                PromptUtils.showToast(getString(R.string.token_error));
                                startActivity(new Intent(NearlyReportActivity2.this, AgreeClauseActivity.class)
                                        .putExtra("first_activity", true));
                                finish();
                            } else {
                                PromptUtils.showToast(historyBreathReportResponse.message);
                            }
                            return;
                        }
                        // This runs before initViewDatas so that setRefreshStyle sees the page
                        // number that was requested, not the one after it has moved on.
                        setRefreshStyle();
                        initViewDatas(historyBreathReportResponse.data);
                    }
                });
    }

    //第一页停止刷新动画,其他的页停止加载累加动画
    // A load-more of page 1, after a first load that brought nothing, stops the load-more footer.
    private void setRefreshStyle() {
        if (mSwipeRefreshLayout != null) {
            if (currentPage == firstPageIndex && !mSwipeRefreshLayout.isLoading()) {
                mSwipeRefreshLayout.finishRefresh(true);//true 表示（成功）,false 表示（失败）
                // The progress dialog is only ever shown for page 1, so it is dismissed only on
                // this path.
                dismissProgressDialog();
            } else {
                mSwipeRefreshLayout.finishLoadMore(true);//true 表示（成功）,false 表示（失败）
            }
        }
    }

    /**
     * For page 1, an empty or null list hides the list and keeps currentPage at 1. If page 1 has
     * items but none with reports, nothing changes and the previous adapter stays shown. For later
     * pages, an empty list switches the footer to its no-more-data state. Example: page 1 returns
     * three groups holding 2, 0 and 4 reports, so the adapter gets two groups and currentPage
     * becomes 2.
     */
    private void initViewDatas(final List<HistoryBreathReportData> items) {
        if (currentPage == firstPageIndex) {
            if ((items == null) || (items.size() == 0)) {
                recyclerView.setVisibility(View.GONE);
                return;
            }
            // Groups with null or empty reports are dropped because getChildCount and the child
            // binding read reports.size() without a null check.
            List<HistoryBreathReportData> groupsWithReports = new ArrayList<>();
            for (HistoryBreathReportData historyBreathReportData : items) {
                if (historyBreathReportData.reports != null && historyBreathReportData.reports.size() > 0)
                    groupsWithReports.add(historyBreathReportData);
            }
            if (groupsWithReports.size() > 0) {
                (recyclerAdapter = new GroupRecyclerAdapter<HistoryBreathReportData, NearlyGroupViewHolder, NearlyItemViewHolder>(groupsWithReports) {
                    @Override
                    protected NearlyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
                        return new NearlyGroupViewHolder(layoutInflater.inflate(R.layout.nearly_item_group_title, parent, false));
                    }

                    @Override
                    protected NearlyItemViewHolder onCreateChildViewHolder(ViewGroup parent) {
                        return new NearlyItemViewHolder(layoutInflater.inflate(R.layout.nearly_item_children_content, parent, false));
                    }

                    @Override
                    protected void onBindGroupViewHolder(NearlyGroupViewHolder holder, int groupPosition) {
                        // The first group hides its head line and every later group shows it, so a
                        // line appears only between groups.
                        if (groupPosition == 0) {
                            holder.setheadLineVisible(false);
                        } else {
                            holder.setheadLineVisible(true);
                        }
                        holder.update(getGroup(groupPosition));
                    }

                    @Override
                    protected void onBindChildViewHolder(NearlyItemViewHolder holder, int groupPosition, int childPosition) {
                        // For example, in a group of 3 reports only childPosition 2 hides its
                        // bottom line.
                        if (childPosition == getGroup(groupPosition).reports.size() - 1) {
                            //如果是最后一个Item,隐藏下划线View
                            holder.setBottomViewVisible(false);
                        } else {
                            //如果不是最后一个Item,显示下划线View
                            holder.setBottomViewVisible(true);
                        }
                        holder.update(getGroup(groupPosition).reports.get(childPosition), NearlyReportActivity2.this);
                    }

                    @Override
                    protected int getChildCount(HistoryBreathReportData group) {
                        // Safe only because the filter above keeps groups with non-null, non-empty
                        // reports.
                        return group.reports.size();
                    }
                }).setOnGroupClickListener(new OnGroupClickListener() {
                    @Override
                    public void onGroupItemClick(View view, int groupPosition) {

                    }
                });
                recyclerAdapter.setOnChildClickListener(new OnChildClickListener() {

                    @Override
                    public void onChildClick(View view, int groupPosition, int childPosition) {
                        HistoryBreathReportData historyBreathReportData = recyclerAdapter.getGroup(groupPosition);
                        // Guards against a group or report missing at the clicked position before
                        // opening or selecting it.
                        if (historyBreathReportData == null || historyBreathReportData.reports == null
                                || historyBreathReportData.reports.size() == 0) {
                            return;
                        }
                        BreathReportData breathReportData = historyBreathReportData.reports.get(childPosition);
                        if (breathReportData == null) return;
                        if (isEdit) {
                            recyclerAdapter.singleClick(breathReportData);//单个Item点击事件
                        } else {
                            // "1" marks the report as historical for SleepQResultActivity.
                            UserManger.setValue("report_type", "1");//历史报告
                            // Opening a report is only possible outside edit mode; the report
                            // object itself is passed as the "data" extra.
                            Intent intent = new Intent(NearlyReportActivity2.this, SleepQResultActivity.class);
                            intent.putExtra("first_activity", true);
                            intent.putExtra("data", breathReportData);
                            startActivity(intent);
                        }
                    }
                });
                recyclerAdapter.initTotalCount();
                // This activity is the adapter's UpdateBottomViewListener, so the adapter can call
                // refreshView with its selection counts.
                recyclerAdapter.setListener(this);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(recyclerAdapter);
                // The page number moves on only once an adapter exists; the append branch below
                // therefore runs only after this line.
                currentPage += 1;
            }
        } else {
            if ((items == null) || (items.size() == 0)) {
                // Marks the footer as having no more data, and the adapter is left unchanged.
                mSwipeRefreshLayout.finishLoadMoreWithNoMoreData();
                return;
            }
            List<HistoryBreathReportData> groupsWithReports = new ArrayList<>();
            for (HistoryBreathReportData historyBreathReportData : items) {
                if (historyBreathReportData.reports != null && historyBreathReportData.reports.size() > 0)
                    groupsWithReports.add(historyBreathReportData);
            }
            if (groupsWithReports.size() > 0) {
                // recyclerAdapter is non-null here, because currentPage is only above 1 after page
                // 1 created it.
                recyclerAdapter.add(groupsWithReports);
                // A later page with only empty groups leaves currentPage as is, so that page is
                // requested again on the next pull.
                currentPage += 1;
            }
        }
    }

    /**
     * 设置编辑状态View
     */
    private void setEditView() {
        // Edit mode needs an adapter. Pull refresh is turned off during selection so that a
        // refresh can't rebuild the adapter, and the delete button starts disabled until
        // refreshView reports a selection.
        if (recyclerAdapter == null) return;
        isEdit = true;
        ((TextView) findViewById(R.id.edit_view)).setText(getString(R.string.nearly_report_cancel));//设置成“取消”
        if (recyclerAdapter != null) {
            recyclerAdapter.setViewCanEdit(true);
            findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_delete).setEnabled(false);
        }
        mSwipeRefreshLayout.setEnabled(false);
    }

    /**
     * 设置正常状态View
     */
    private void setNormalView() {
        // Resets the bottom bar and the delete button to their disabled look and plain label, then
        // turns pull refresh back on.
        if (recyclerAdapter == null) return;
        isEdit = false;
        ((TextView) findViewById(R.id.edit_view)).setText(getString(R.string.nearly_report_edit));//设置成“编辑”
        if (recyclerAdapter != null) {
            recyclerAdapter.setViewCanEdit(false);
        }
        findViewById(R.id.bottom_view).setVisibility(View.GONE);
        findViewById(R.id.btn_delete).setEnabled(false);
        ((TextView) findViewById(R.id.btn_delete)).setTextColor(getResources().getColor(R.color.translucence_white_20));
        ((TextView) findViewById(R.id.btn_delete)).setText(getString(R.string.nearly_report_btn_delete));
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void refreshView(int deleteCount, int totalCount) {
        LogUtils.d("Login", "deleteCount " + deleteCount + "    totalCount " + totalCount);
        if (deleteCount == totalCount) {
            ((TextView) findViewById(R.id.btn_check_all)).setText(getString(R.string.nearly_report_btn_unselect_all));
        } else {
            ((TextView) findViewById(R.id.btn_check_all)).setText(getString(R.string.nearly_report_btn_select_all));
        }

        if (deleteCount > 0) {
            findViewById(R.id.btn_delete).setEnabled(true);
            ((TextView) findViewById(R.id.btn_delete)).setTextColor(getResources().getColor(R.color.delete_btn));
            ((TextView) findViewById(R.id.btn_delete)).setText(getString(R.string.nearly_report_btn_delete) + "(" + deleteCount + ")");
        } else {
            findViewById(R.id.btn_delete).setEnabled(false);
            ((TextView) findViewById(R.id.btn_delete)).setTextColor(getResources().getColor(R.color.translucence_white_20));
            ((TextView) findViewById(R.id.btn_delete)).setText(getString(R.string.nearly_report_btn_delete));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops pending responses from reaching views after the screen is gone; the
        // nulled recyclerView is what the null checks in the callbacks look for.
        if (currentSubscription != null && !currentSubscription.isUnsubscribed()) {
            LogUtils.d("1111", "onDestroy () currentSubscription: " + currentSubscription);
            currentSubscription.unsubscribe();
            currentSubscription = null;
        }
        if (deleteSubscription != null) {
            deleteSubscription.unsubscribe();
        }
        recyclerAdapter = null;
        mAppExitDialog = null;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(null);
        }
        recyclerView = null;
        ActivityManager.getInstance().removeOneActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // System back is routed through the same logic as the back button.
        backToResultActivity();
    }

    /**
     * When the adapter's getDeleteAction() returns true, this opens AgreeClauseActivity if no
     * groups remain, and otherwise opens SleepQResultActivity with the adapter's last item as a
     * history report. The screen finishes in every case.
     */
    private void backToResultActivity() {
        if ((recyclerAdapter != null) && recyclerAdapter.getDeleteAction()) {
            if (recyclerAdapter.getGroupCount() == 0) {
                //列表已无数据
                startActivity(new Intent(this, AgreeClauseActivity.class)
                        .putExtra("first_activity", true));
            } else {
                //带有最后一条记录数据返回结果页面展示
                BreathReportData lastSleepQData = recyclerAdapter.getLastItem();
                UserManger.setValue("report_type", "1");//历史报告
                Intent intent = new Intent(NearlyReportActivity2.this, SleepQResultActivity.class);
                intent.putExtra("first_activity", true);
                intent.putExtra("data", lastSleepQData);
                startActivity(intent);
            }
        }
        finish();
    }
}
