/*
 * Shows the user's breath report history as a grouped list loaded from the server, with
 * pull-to-refresh and an edit mode for selecting and deleting reports. Loading runs from onCreate
 * through initViews into getNearlyReport, whose success path hands the data to initViewDatas,
 * which builds a fresh adapter each time. In edit mode the adapter reports selection counts back
 * through refreshView. The delete button opens a confirmation dialog whose confirm path calls
 * deleteDataByServer. Leaving the screen after a delete opens either the result screen for the
 * adapter's last item or the clause screen when no groups remain.
 */
package com.nortania.nobali.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.NetworkTypeUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.nortania.nobali.view.AppExitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the click handler for the toolbar and bottom buttons, as the adapter's listener for
 * selection counts, and as the swipe-refresh listener.
 */
public class NearlyReportActivity extends BaseActivity implements View.OnClickListener,GroupRecyclerAdapter.UpdateBottomViewListener,SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private AppExitDialog mAppExitDialog;

    /**
     * Stays null until the first successful load with data, which is why most methods check it
     * first. Each successful load replaces it with a new instance, so any earlier selection state
     * is dropped.
     */
    private GroupRecyclerAdapter<HistoryBreathReportResponse.HistoryBreathReportData, NearlyGroupViewHolder, NearlyItemViewHolder> recyclerAdapter;
    private LayoutInflater layoutInflater;
    /**
     * While true, a child click toggles that report's selection; while false, it opens the report.
     */
    private boolean isEdit;
    /**
     * Holds the most recent history fetch so onDestroy can cancel it if it is still running.
     */
    private Subscription currentSubscription;
    private Subscription deleteSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearly_report_activity);
        // Registered with ActivityManager here and removed again in onDestroy.
        ActivityManager.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
        layoutInflater = LayoutInflater.from(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.button_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.nearly_report_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.edit_view).setOnClickListener(this);
        findViewById(R.id.btn_check_all).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        // The first load starts only after mSwipeRefreshLayout and recyclerView are assigned,
        // because the load callbacks use both of them.
        getNearlyReport();
    }

    @Override
    public void onRefresh() {
        getNearlyReport();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_view:{
                // The edit toggle does nothing until an adapter exists and holds at least one
                // group.
                if (recyclerAdapter == null){
                    return;
                }

                if (recyclerAdapter!=null && recyclerAdapter.getGroupCount()==0){
                    return;
                }
                if (isEdit){
                    setNormalView();
                }else{
                    setEditView();
                }
                break;
            }
            case R.id.back:{
                backToResultActivity();
                break;
            }
            case R.id.btn_delete:{
                // Deletion always goes through a confirmation dialog. Only exit() sends the
                // request, using the adapter's current delete id, and cancel() leaves everything
                // as it is.
                mAppExitDialog = AppExitDialog.newInstance(new AppExitListener() {
                    @Override
                    public void exit() {
                        if (recyclerAdapter != null){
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
            }

            // The adapter toggles select-all itself and reports the new counts back through
            // refreshView.
            case R.id.btn_check_all:{
                if (recyclerAdapter != null){
                    recyclerAdapter.checkAllOrUnCheckAll();
                }
               break;
            }

        }
    }

    /**
     * Returns silently when the id is empty. Without a network it only shows a toast. Otherwise it
     * sends the id as a signed parameter, together with the stored token as a Bearer header.
     */
    private void deleteDataByServer(String deleteItemId) {
        if (TextUtils.isEmpty(deleteItemId)){
            return;
        }
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            return;
        }

        Map<String,String> params = new HashMap<>();
        params.put("id",deleteItemId);

        // The request runs on the io scheduler and its callbacks run on the main thread. The
        // progress dialog is dismissed in onNext, onError and onCompleted, so on success it is
        // dismissed twice.
        deleteSubscription = ApiManager.getApiService().historyBreathReportDelete("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(params)).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseResponse>() {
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
                dismissProgressDialog();
                // On code "200" the adapter removes the selected rows locally instead of
                // reloading, and then the screen leaves edit mode.
                if ("200".equals(baseResponse.code)){
                    PromptUtils.showToast(getString(R.string.nearly_report_delete_info));
                    if (recyclerAdapter != null){
                        recyclerAdapter.deleteItems();
                    }
                    setNormalView();
                }else if ("100".equals(baseResponse.code) || "111".equals(baseResponse.code)){
                    //token 过期
                    UserManger.clearUserInfo();
                    PromptUtils.showToast(getString(R.string.token_error));
                    startActivity(new Intent(NearlyReportActivity.this, AgreeClauseActivity.class).putExtra("first_activity",true));
                    // The activity is finished after opening AgreeClauseActivity, so it does not
                    // stay in the back stack with the cleared user info.
                    finish();
                }else {
                    // Any other code shows the server's message and keeps the list and edit state
                    // unchanged.
                    PromptUtils.showToast(baseResponse.message);
                }
            }
        });
    }

    /**
     * Serves both the first load and pull-to-refresh. recyclerView becomes null in onDestroy, so
     * the check skips all view work after the activity is gone.
     */
    private void getNearlyReport(){
        if (!NetworkTypeUtils.isNetWorkAvailable()) {
            if (recyclerView == null){
                return;
            }
            recyclerView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            PromptUtils.showToast(getResources().getString(R.string.no_network));
            return;
        }
        // Shows the spinner even for the first load. It is turned off again in onNext, onError and
        // onCompleted.
        mSwipeRefreshLayout.setRefreshing(true);
        // Even an empty parameter map goes through HttpParamsUtil.getSignParams before it is sent.
        currentSubscription = ApiManager.getApiService().getHistoryBreathReport("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(new HashMap<>())).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HistoryBreathReportResponse>() {
            @Override
            public void onCompleted() {
                mSwipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onError(Throwable e) {
                // Returns without touching any views if the activity has already been destroyed.
                if (recyclerView == null){
                    return;
                }
                // When the load fails, the list is hidden rather than left showing earlier data.
                recyclerView.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                PromptUtils.showToast(getString(R.string.http_net_work_error));

            }

            @Override
            public void onNext(HistoryBreathReportResponse historyBreathReportResponse) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Only code "200" reaches initViewDatas. Codes "100" and "111" take the same
                // logout path as a delete does.
                if ("200".equals(historyBreathReportResponse.code)){
                    initViewDatas(historyBreathReportResponse.data);
                }else if ("100".equals(historyBreathReportResponse.code) || "111".equals(historyBreathReportResponse.code)){
                    //token 过期
                    UserManger.clearUserInfo();
                    PromptUtils.showToast(getString(R.string.token_error));
                    startActivity(new Intent(NearlyReportActivity.this, AgreeClauseActivity.class).putExtra("first_activity",true));
                    finish();
                }else {
                    PromptUtils.showToast(historyBreathReportResponse.message);
                }
            }
        });
    }

    /**
     * A null or empty list hides the recycler and returns, leaving any earlier adapter in place.
     * Groups whose reports are null or empty are dropped, so every shown group has at least one
     * child. For example, groups holding 2, 0 and 1 reports become two groups with three rows.
     */
    private void initViewDatas(final List<HistoryBreathReportResponse.HistoryBreathReportData> historyBreathReportData) {
        if (historyBreathReportData == null || historyBreathReportData.size() ==0){
            recyclerView.setVisibility(View.GONE);
            return;
        }
        final List<HistoryBreathReportResponse.HistoryBreathReportData> groupList = new ArrayList<>();
        for (HistoryBreathReportResponse.HistoryBreathReportData data : historyBreathReportData){
            if (data.reports != null && data.reports.size()>0){
                groupList.add(data);
            }
        }
        // Each group and each child gets its own inflated layout, and every bind looks up its data
        // through getGroup.
        recyclerAdapter = new GroupRecyclerAdapter<HistoryBreathReportResponse.HistoryBreathReportData, NearlyGroupViewHolder, NearlyItemViewHolder>(groupList) {
            @Override
            protected NearlyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
                return new NearlyGroupViewHolder(layoutInflater.inflate(R.layout.nearly_item_group_title,parent,false));
            }

            @Override
            protected NearlyItemViewHolder onCreateChildViewHolder(ViewGroup parent) {
                return new NearlyItemViewHolder(layoutInflater.inflate(R.layout.nearly_item_children_content,parent,false));
            }

            @Override
            protected void onBindGroupViewHolder(NearlyGroupViewHolder holder, int groupPosition) {
                // Only the first group hides its head line. Every later group shows it.
                if (groupPosition ==0){
                    holder.setheadLineVisible(false);
                }else{
                    holder.setheadLineVisible(true);
                }

                holder.update(getGroup(groupPosition));
            }

            @Override
            protected void onBindChildViewHolder(NearlyItemViewHolder holder, int groupPosition, int childPosition) {
                // Only the last child in each group hides its bottom view. In a group of three
                // reports, children 0 and 1 show it and child 2 hides it.
                if (childPosition == getGroup(groupPosition).reports.size()-1){
                    holder.setBottomViewVisible(false);
                }else{
                    holder.setBottomViewVisible(true);
                }
                holder.update(getGroup(groupPosition).reports.get(childPosition),NearlyReportActivity.this);
            }

            @Override
            protected int getChildCount(HistoryBreathReportResponse.HistoryBreathReportData group) {
                // group.reports is never null or empty here because of the filter above.
                return group.reports.size();
            }
        };
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(recyclerAdapter);
        // Clicks on group headers are deliberately ignored.
        recyclerAdapter.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public void onGroupItemClick(View view, int groupPosition) {

            }
        });
        recyclerAdapter.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public void onChildClick(View view, int groupPosition, int childPosition) {
                // An empty group or a null report ends the click without any effect.
                HistoryBreathReportResponse.HistoryBreathReportData group = recyclerAdapter.getGroup(groupPosition);
                if (group == null || group.reports == null || group.reports.size() == 0){
                    return;
                }
                BreathReportData breathReportData = group.reports.get(childPosition);
                if (breathReportData == null){
                    return;
                }
                // In edit mode the click only toggles selection. Otherwise it stores report_type
                // "1" and opens SleepQResultActivity with the clicked report.
                if (isEdit){
                    recyclerAdapter.singleClick(breathReportData);
                }else{
                    UserManger.setValue("report_type","1");
                    startActivity(new Intent(NearlyReportActivity.this, SleepQResultActivity.class).putExtra("first_activity",true).putExtra("data",breathReportData));
                }
            }
        });
        // The adapter's total count is initialised before this activity is registered as its
        // listener.
        recyclerAdapter.initTotalCount();
        recyclerAdapter.setListener(this);
    }

    /**
     * The delete button stays disabled until refreshView reports a selection. Pull-to-refresh is
     * turned off so a reload cannot rebuild the adapter in the middle of a selection.
     */
    private void setEditView() {
        if (recyclerAdapter == null){
            return;
        }
        isEdit = true;
        ((TextView)findViewById(R.id.edit_view)).setText(getString(R.string.nearly_report_cancel));
        if (recyclerAdapter != null){
            recyclerAdapter.setViewCanEdit(true);
            findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_delete).setEnabled(false);
        }
        mSwipeRefreshLayout.setEnabled(false);
    }

    /**
     * Resets the delete button to disabled, with its default colour and text with no count.
     * Pull-to-refresh is turned back on.
     */
    private void setNormalView(){
        if (recyclerAdapter == null){
            return;
        }
        isEdit = false;
        ((TextView)findViewById(R.id.edit_view)).setText(getString(R.string.nearly_report_edit));

        if (recyclerAdapter != null){
            recyclerAdapter.setViewCanEdit(false);
        }
        findViewById(R.id.bottom_view).setVisibility(View.GONE);
        findViewById(R.id.btn_delete).setEnabled(false);
        ((TextView)findViewById(R.id.btn_delete)).setTextColor(getResources().getColor(R.color.translucence_white_20));
        ((TextView)findViewById(R.id.btn_delete)).setText(getString(R.string.nearly_report_btn_delete));
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void refreshView(int deleteCount, int totalCount) {
        LogUtils.d("Login","deleteCount "+deleteCount+"    totalCount "+totalCount);
        if (deleteCount == totalCount){
            ((TextView)findViewById(R.id.btn_check_all)).setText(getString(R.string.nearly_report_btn_unselect_all));
        }else{
            ((TextView)findViewById(R.id.btn_check_all)).setText(getString(R.string.nearly_report_btn_select_all));
        }

        if (deleteCount > 0){
            findViewById(R.id.btn_delete).setEnabled(true);
            ((TextView)findViewById(R.id.btn_delete)).setTextColor(getResources().getColor(R.color.delete_btn));
            ((TextView)findViewById(R.id.btn_delete)).setText(getString(R.string.nearly_report_btn_delete)+"("+deleteCount+")");
        }else{
            findViewById(R.id.btn_delete).setEnabled(false);
            ((TextView)findViewById(R.id.btn_delete)).setTextColor(getResources().getColor(R.color.translucence_white_20));
            ((TextView)findViewById(R.id.btn_delete)).setText(getString(R.string.nearly_report_btn_delete));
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
        // Cancels the history fetch if it is still running, so no callback reaches this destroyed
        // activity.
        if(currentSubscription != null && !currentSubscription.isUnsubscribed()){
            LogUtils.d("1111","onDestroy () currentSubscription: "+currentSubscription);
            currentSubscription.unsubscribe();
            currentSubscription = null;
        }
        // The delete request is unsubscribed whether or not it has finished.
        if (deleteSubscription != null){
            deleteSubscription.unsubscribe();
        }
        // After this, recyclerView is null, which the null checks in getNearlyReport and its
        // onError rely on.
        recyclerAdapter = null;
        mAppExitDialog = null;
        if (recyclerView!=null){
            recyclerView.setLayoutManager(null);
        }
        recyclerView = null;
        ActivityManager.getInstance().removeOneActivity(this);
    }

    @Override
    public void onBackPressed() {
        // The back press is passed on first. backToResultActivity then decides whether to open
        // another screen, and it finishes this one either way.
        super.onBackPressed();
        backToResultActivity();
    }

    /**
     * A new screen opens only if the adapter reports that a delete happened. With no groups left
     * it opens AgreeClauseActivity; otherwise it stores report_type "1" and opens
     * SleepQResultActivity with the adapter's last item.
     */
    private void backToResultActivity(){
        if (recyclerAdapter != null && recyclerAdapter.getDeleteAction()){
            if (recyclerAdapter.getGroupCount() == 0){

                startActivity(new Intent(NearlyReportActivity.this, AgreeClauseActivity.class).putExtra("first_activity",true));

            }else {
                BreathReportData lastItem = recyclerAdapter.getLastItem();
                UserManger.setValue("report_type","1");
                startActivity(new Intent(NearlyReportActivity.this, SleepQResultActivity.class).putExtra("first_activity",true).putExtra("data",lastItem));
            }
        }
        finish();
    }
}
