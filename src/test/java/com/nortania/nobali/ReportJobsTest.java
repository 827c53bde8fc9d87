/*
 * Checks the report history screen, NearlyReportActivity2, and its GroupRecyclerAdapter against
 * the test server. Helpers seed a user with numbered nights, start the app signed in and wait for
 * the result screen. The list is read by binding every adapter position into a fresh holder, so
 * rows off screen count too. The tests page through the history by pulling, open a report onto the
 * running result screen, select and delete reports, cope with a missing network and with deleting
 * everything. A last test drives the adapter alone to check its position arithmetic, selection
 * counts and deletions.
 */
package com.nortania.nobali;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.NearlyReportActivity2;
import com.nortania.nobali.activity.SleepQResultActivity;
import com.nortania.nobali.utils.client.IConstants;

import android.view.ViewGroup;

import com.nortania.nobali.adapter.GroupRecyclerAdapter;
import com.nortania.nobali.response.BreathReportData;
import com.nortania.nobali.response.HistoryBreathReportResponse.HistoryBreathReportData;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report history (NearlyReportActivity2 over GroupRecyclerAdapter), from a signed-in start. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /** Signs the phone in as a user with the given nights (total points 60, 61, ...), starts the app and waits for the result screen. */
    static Phone startWithReports(String phone, int nights, ServerSeed[] seedOut, String[][] userOut) {
        // Marks the newest night at risk.
        return startWithReports(phone, nights, true, seedOut, userOut);
    }

    /** The same; the newest night is at risk or not. */
    static Phone startWithReports(String phone, int nights, boolean atRisk, ServerSeed[] seedOut, String[][] userOut) {
        ServerSeed seed = new ServerSeed(Phone.server(), IConstants.BASE_URL);
        String[] user = seed.register(phone, "abc12345");
        for (int i = 0; i < nights; i++) {
            // Night i scores 60 + i, so twelve nights give 60 to 71. Only the last, newest, is
            // reported with "0" for at risk when atRisk is set; the others get "1".
            seed.report(user[0], i == nights - 1 && atRisk ? "0" : "1", String.valueOf(60 + i), String.valueOf(10 + i), "25200");
        }
        // The one-element arrays serve as out-parameters for callers that need the seed or the
        // user later; null skips them.
        if (seedOut != null) seedOut[0] = seed;
        if (userOut != null) userOut[0] = user;
        return startSignedIn(user, phone);
    }

    /** Starts the app signed in as the user, who has a report, and waits for the result screen. */
    static Phone startSignedIn(String[] user, String phone) {
        Phone p = new Phone();
        ServerSeed.signedIn(user, phone);
        p.launch();
        // Settles two seconds for start-up, then polls until the result screen is on top.
        p.settle(2000).until("result screen", () -> p.top() instanceof SleepQResultActivity);
        return p;
    }

    static RecyclerView list(Phone p) {
        return (RecyclerView) p.find("nearly_report_recycler");
    }

    /** Drags the list to its end and beyond until it loads (a new page, or the first page anew). */
    static void pull(Phone p, String direction) {
        // A load either replaces the adapter or changes its row count, so both are recorded before
        // swiping.
        RecyclerView.Adapter<?> before = list(p).getAdapter();
        int rows = before.getItemCount();
        // At most five swipes, stopping as soon as the adapter is swapped or its row count
        // changes.
        for (int i = 0; i < 5 && list(p).getAdapter() == before && before.getItemCount() == rows; i++) {
            p.swipe("nearly_report_recycler", direction, 0);
        }
        // Gives the request and the refresh layout time to finish before the caller reads the
        // list.
        p.settle(1500);
    }

    static void tapRow(Phone p, int position) {
        RecyclerView list = list(p);
        // RecyclerView has holders only for laid-out rows, so a row out of view is scrolled in
        // first.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            p.settle(0);
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        p.settle(0);
    }

    /** The scores the rows show, in order ("|" for a day's header), each row bound as the list binds it. */
    @SuppressWarnings("unchecked")
    static String scores(Phone p) {
        RecyclerView list = list(p);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A row type without R.id.score is a day header and is written as "|".
            RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            TextView score = h.itemView.findViewById(R.id.score);
            s.append(score != null ? score.getText() : "|").append(' ');
        }
        return s.toString().trim();
    }

    @SuppressWarnings("unchecked")
    static int reportsOnServer(ServerSeed seed, String token) {
        // Counts reports by summing each day's reports list in the server's history.
        Map<String, Object> r = seed.call("GET", "api/report/history", token, ServerSeed.map());
        int n = 0;
        for (Object day : (List<Object>) r.get("data")) {
            n += ((List<Object>) ((Map<String, Object>) day).get("reports")).size();
        }
        return n;
    }

    @Test
    public void historyPagesOpensAReportAndDeletesSelected() {
        ServerSeed[] seed = new ServerSeed[1];
        String[][] user = new String[1][];
        Phone p = startWithReports("13920000001", 12, seed, user);
        SleepQResultActivity result = p.top(SleepQResultActivity.class);

        // Waits for the list screen and a visible 71.00, the newest score.
        p.tap("time_layout").until("first page", () -> p.top() instanceof NearlyReportActivity2 && p.shows("71.00"));
        // newest first, grouped under the day: a header and ten reports
        assertEquals("| 71.00 70.00 69.00 68.00 67.00 66.00 65.00 64.00 63.00 62.00", scores(p));
        assertTrue(p.shows("中风险"));

        // pull up for the next page, down to start again from the first
        pull(p, "up");
        // The first page holds ten reports (71 to 62); the second brings 61 and 60 under another
        // day header. Pulling down reloads only the first page.
        assertEquals("| 71.00 70.00 69.00 68.00 67.00 66.00 65.00 64.00 63.00 62.00 | 61.00 60.00", scores(p));
        pull(p, "down");
        assertEquals("| 71.00 70.00 69.00 68.00 67.00 66.00 65.00 64.00 63.00 62.00", scores(p));
        pull(p, "up");
        assertEquals("| 71.00 70.00 69.00 68.00 67.00 66.00 65.00 64.00 63.00 62.00 | 61.00 60.00", scores(p));

        // a report opens on the running result screen
        tapRow(p, 3);
        assertTrue(p.top() == result);
        assertEquals(1, p.stack.stream().filter(c -> c.get() instanceof SleepQResultActivity).count());
        assertEquals("69", result.getIntent() == null ? null : ((BreathReportData) result.getIntent().getSerializableExtra("data")).total_points);

        // edit: select one, several, all, none; delete two after confirming
        p.tap("time_layout").until("list", () -> p.top() instanceof NearlyReportActivity2 && p.shows("71.00"));
        // Edit mode reveals bottom_view with the delete button.
        p.tap("编辑");
        assertTrue(p.shows("bottom_view"));
        // Rows 1 and 2 are 71 and 70.
        tapRow(p, 1);
        assertEquals("删除(1)", ((TextView) p.find("btn_delete")).getText().toString());
        tapRow(p, 2);
        assertEquals("删除(2)", ((TextView) p.find("btn_delete")).getText().toString());
        p.tap("全选");
        // The reopened list has only its first page loaded, so select all counts 10.
        assertEquals("删除(10)", ((TextView) p.find("btn_delete")).getText().toString());
        assertTrue(p.shows("取消全选"));
        p.tap("取消全选");
        // With nothing selected the delete button is disabled.
        assertFalse(p.find("btn_delete").isEnabled());
        tapRow(p, 1);
        tapRow(p, 2);
        p.tap("btn_delete");
        assertTrue(p.shows("确定要删除所选记录吗？"));
        p.tap("确定").until("deleted", () -> "删除成功".equals(p.lastToast()));
        // Deleting 71 and 70 leaves eight rows on the page and ten reports on the server.
        assertEquals("| 69.00 68.00 67.00 66.00 65.00 64.00 63.00 62.00", scores(p));
        assertEquals(10, reportsOnServer(seed[0], user[0][0]));

        // back shows the newest remaining report
        p.back();
        assertTrue(p.top() == result);
        // Back hands the result screen the newest remaining report, 69.
        assertEquals("69", ((BreathReportData) result.getIntent().getSerializableExtra("data")).total_points);
    }

    @Test
    public void withoutNetworkThePullsStopAndPullingUpLoadsTheFirstPage() {
        Phone p = startWithReports("13920000003", 2, null, null);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) p.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With the active network set to null, both pulls end without a load and the layout
        // returns to RefreshState.None.
        shadowOf(cm).setActiveNetworkInfo(null);
        p.tap("time_layout").top(NearlyReportActivity2.class);
        SmartRefreshLayout layout = (SmartRefreshLayout) p.find("swipeRefreshLayout");
        p.swipe("swipeRefreshLayout", "down", 0).settle(1500);
        assertEquals(RefreshState.None, layout.getState());
        p.swipe("swipeRefreshLayout", "up", 0).settle(1500);
        assertEquals(RefreshState.None, layout.getState());
        // the first page never came: pulling up asks for it
        shadowOf(cm).setActiveNetworkInfo(network);
        p.swipe("swipeRefreshLayout", "up", 0).until("first page", () -> p.shows("61.00")).settle(1500);
        assertEquals(RefreshState.None, layout.getState());
        assertEquals("| 61.00 60.00", scores(p));
    }

    @Test
    public void deletingEveryReportLeadsBackToTheHomeScreen() {
        ServerSeed[] seed = new ServerSeed[1];
        String[][] user = new String[1][];
        Phone p = startWithReports("13920000002", 2, seed, user);
        p.tap("time_layout").until("list", () -> p.top() instanceof NearlyReportActivity2 && p.shows("61.00"));
        // edit mode needs a list; cancel leaves the selection and the server alone
        p.tap("编辑").tap("全选").tap("btn_delete").tap("取消");
        assertEquals(2, reportsOnServer(seed[0], user[0][0]));
        assertEquals("删除(2)", ((TextView) p.find("btn_delete")).getText().toString());
        p.tap("btn_delete").tap("确定").until("deleted", () -> "删除成功".equals(p.lastToast()));
        assertEquals(0, reportsOnServer(seed[0], user[0][0]));
        // With no reports left the edit button returns. Back then leads to AgreeClauseActivity,
        // the home screen.
        assertTrue(p.shows("编辑"));
        p.tap("back");
        p.top(AgreeClauseActivity.class);
    }

    /**
     * Builds a day whose reports carry only ids, which is enough for counting, selection and
     * deletion.
     */
    static HistoryBreathReportData day(String date, String... ids) {
        HistoryBreathReportData d = new HistoryBreathReportData();
        d.date = date;
        d.reports = new ArrayList<>();
        for (String id : ids) {
            BreathReportData r = new BreathReportData();
            r.id = id;
            d.reports.add(r);
        }
        return d;
    }

    @Test
    public void groupAdapterPlacesRowsCountsSelectionAndDeletes() {
        // Two days: 12-17 with a and b, and 12-16 with c, d and e.
        List<HistoryBreathReportData> days = new ArrayList<>(Arrays.asList(day("12-17", "a", "b"), day("12-16", "c", "d", "e")));
        int[] bar = new int[2];
        // No views are created or bound; only the adapter's counting and selection logic is
        // exercised.
        GroupRecyclerAdapter<HistoryBreathReportData, RecyclerView.ViewHolder, RecyclerView.ViewHolder> adapter =
                new GroupRecyclerAdapter<HistoryBreathReportData, RecyclerView.ViewHolder, RecyclerView.ViewHolder>(days) {
                    @Override protected void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition) { }
                    @Override protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition) { }
                    @Override protected RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent) { return null; }
                    @Override protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent) { return null; }
                    @Override protected int getChildCount(HistoryBreathReportData group) { return group.reports.size(); }
                };
        // The total is computed before the listener is set; each later callback passes the checked
        // count and the total.
        adapter.initTotalCount();
        adapter.setListener((checked, total) -> { bar[0] = checked; bar[1] = total; });
        // a header row, then the day's reports
        assertEquals(7, adapter.getItemCount());
        GroupRecyclerAdapter.Position at3 = adapter.getGroupChildPosition(3);
        assertEquals(1, at3.group);
        // A child of -1 marks a group's header row.
        assertEquals(-1, at3.child);
        GroupRecyclerAdapter.Position at5 = adapter.getGroupChildPosition(5);
        assertEquals(1, at5.group);
        assertEquals(1, at5.child);
        assertEquals(GroupRecyclerAdapter.ItemType.FIRST_CHILD, adapter.getItemType(4));
        assertEquals(GroupRecyclerAdapter.ItemType.NOT_FIRST_CHILD, adapter.getItemType(6));

        // a later page appends its days and counts in the total
        adapter.add(Collections.singletonList(day("12-15", "f")));
        // The new day adds a header and f, giving 9 rows and 6 reports in the total.
        assertEquals(9, adapter.getItemCount());
        assertEquals("", adapter.getDeleteItemId());
        adapter.singleClick(days.get(1).reports.get(2));
        // singleClick toggles a report; the selected ids are joined with commas in list order, so
        // a then e gives "a,e".
        assertEquals("e", adapter.getDeleteItemId());
        assertArrayEquals(new int[]{1, 6}, bar);
        adapter.singleClick(days.get(0).reports.get(0));
        assertEquals("a,e", adapter.getDeleteItemId());
        adapter.singleClick(days.get(0).reports.get(0));
        assertEquals("e", adapter.getDeleteItemId());
        // select all while some are unselected, then clear all
        adapter.checkAllOrUnCheckAll();
        assertArrayEquals(new int[]{6, 6}, bar);
        assertEquals("a,b,c,d,e,f", adapter.getDeleteItemId());
        adapter.checkAllOrUnCheckAll();
        assertArrayEquals(new int[]{0, 6}, bar);
        assertEquals("", adapter.getDeleteItemId());

        // leaving edit mode drops the selection
        adapter.setViewCanEdit(true);
        adapter.singleClick(days.get(0).reports.get(1));
        adapter.setViewCanEdit(false);
        // Leaving edit mode clears the selection, even for a report picked while editing.
        assertEquals("", adapter.getDeleteItemId());

        // deleting empties the first day, which goes; the newest left is the first of the next day
        assertFalse(adapter.getDeleteAction());
        adapter.singleClick(days.get(0).reports.get(0));
        adapter.singleClick(days.get(0).reports.get(1));
        adapter.singleClick(days.get(1).reports.get(1));
        // Deleting a, b and d empties 12-17, so that group is removed. Left are 12-16 (c, e) and
        // 12-15 (f): 2 headers + 3 = 5 rows, and the first report left is c.
        adapter.deleteItems();
        assertTrue(adapter.getDeleteAction());
        assertEquals(2, adapter.getGroupCount());
        assertEquals(5, adapter.getItemCount());
        assertEquals("c", adapter.getLastItem().id);
        adapter.checkAllOrUnCheckAll();
        assertArrayEquals(new int[]{3, 3}, bar);
        adapter.deleteItems();
        assertEquals(0, adapter.getGroupCount());
        // Deleting the remaining three leaves no groups, and getLastItem returns null.
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getLastItem());

        // a day without reports is its header alone; the next day's header follows it
        adapter.add(Arrays.asList(day("12-14"), day("12-13", "g")));
        // The empty day is a header alone at 0, the next day's header at 1, and g at 2.
        assertEquals(GroupRecyclerAdapter.ItemType.GROUP_TITLE, adapter.getItemType(1));
        assertEquals(GroupRecyclerAdapter.ItemType.FIRST_CHILD, adapter.getItemType(2));
    }
}
