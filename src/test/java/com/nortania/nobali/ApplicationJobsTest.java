/*
 * Tests device and trial applications, their history, referrals and the real-person check, judging
 * each outcome both on screen and in the server's records. Users come from ServerSeed, directly or
 * through ReportJobsTest.startWithReports and questionnaireOnly. These helpers hand back the seed
 * and the user through one-element arrays; user[0][0] is passed as the token and user[0][1] as the
 * user id. Phone does the tapping and typing, and applications() reads the server's list with a
 * token to confirm what was or was not sent. Several tests sign the same account in again through
 * the seed, so the phone's token stops working midway.
 */
package com.nortania.nobali;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.nortania.nobali.activity.ApplyHistoryActivity;
import com.nortania.nobali.activity.MyShareDataActivity;
import com.nortania.nobali.activity.PDFViewActivity;
import com.nortania.nobali.activity.RequestDeviceActivity;
import com.nortania.nobali.activity.SleepQResultActivity;
import com.nortania.nobali.activity.UserCenterActivity;
import com.nortania.nobali.activity.WebPageActivity;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.utils.client.IConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Device and trial applications with the real-person verification, their history, referrals and the award check. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationJobsTest {

    /**
     * The unchecked cast trusts the answer's "list" entry to be a list of maps; kind is "device"
     * or "try" in these tests.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> applications(ServerSeed seed, String token, String kind) {
        return (List<Map<String, Object>>) seed.call("GET", "api/apply/" + kind + "/list", token, ServerSeed.map()).get("list");
    }

    /**
     * The search is recursive: an ImageView counts as shown when it has a drawable, any other leaf
     * counts as not shown, and a group is shown when any child is.
     */
    static boolean pageShown(android.view.View v) {
        if (v instanceof android.widget.ImageView) return ((android.widget.ImageView) v).getDrawable() != null;
        if (!(v instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (pageShown(((android.view.ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** A new user who has only answered the questionnaire: its 查看结果 opens the result screen without a report. */
    static Phone questionnaireOnly(String phone, ServerSeed[] seedOut, String[][] userOut) {
        seedOut[0] = new ServerSeed(Phone.server(), IConstants.BASE_URL);
        userOut[0] = seedOut[0].register(phone, "abc12345");
        Phone p = new Phone();
        ServerSeed.signedIn(userOut[0], phone);
        SurveyJobsTest.toQuestionnaire(p);
        // Skipping and then settling for half a second lets the questionnaire reach its end screen
        // before see_results is tapped.
        p.tap("skip").settle(500);
        p.tap("see_results").until("the result screen", () -> p.top() instanceof SleepQResultActivity);
        return p;
    }

    static void submitExpecting(Phone p, String toast) {
        // The latest toast is checked right after the tap, with no wait, so this helper only fits
        // refusals shown at once.
        p.tap("request_next");
        assertEquals(toast, p.lastToast());
    }

    @Test
    public void deviceApplicationChecksTheFormVerifiesTheUserAndSends() {
        ServerSeed[] seed = new ServerSeed[1];
        String[][] user = new String[1][];
        Phone p = questionnaireOnly("13930000001", seed, user);
        assertTrue(p.shows("了解睡眠呼吸暂停") && p.shows("重新测试"));
        // the knowledge page has its title and no share button
        p.tap("了解睡眠呼吸暂停");
        assertEquals("了解睡眠呼吸暂停", ((TextView) p.top(WebPageActivity.class).findViewById(R.id.name)).getText().toString());
        assertTrue(p.shows("name") && !p.shows("share_btn"));
        p.back();
        p.tap("点击申请设备");
        p.top(RequestDeviceActivity.class);
        assertTrue(p.shows("申请设备试测"));
        // The receiver phone is filled in from the signed-in account's number.
        assertEquals("13930000001", ((TextView) p.find("device_request_receive_phone_edit")).getText().toString());

        submitExpecting(p, "请输入您的姓名");
        p.type("device_request_username_edit", "张三");
        // Typing the applicant's name also fills the receiver name.
        assertEquals("张三", ((TextView) p.find("device_request_receive_name_edit")).getText().toString());
        submitExpecting(p, "请选择申请原因");
        // the reason list comes from getConfigInfo (Chinese list) on the option picker
        p.tap("device_request_reason_text").until("reason picker", () -> p.shows("确定"));
        p.tap("确定");
        String reason = ((TextView) p.find("device_request_reason_text")).getText().toString();
        assertFalse(reason.isEmpty());
        submitExpecting(p, "请选择所在地区");
        assertNotNull(SharedPreferencesManager.getValue("app_province_json"));
        p.tap("device_request_address1").until("region picker", () -> p.shows("确定"));
        p.tap("确定");
        // Confirming the picker untouched takes its default region, which the expected text shows
        // as province, city and district joined together.
        assertEquals("北京市北京市东城区", ((TextView) p.find("device_request_address1")).getText().toString());
        // fetched once, then kept on the phone
        assertFalse(SharedPreferencesManager.getProvinceBean(p.app).isEmpty());
        submitExpecting(p, "请输入详细地址");
        p.type("device_request_address_edit", "长安街1号");
        p.type("device_request_receive_phone_edit", "23800000000");
        submitExpecting(p, "请输入正确的收货人手机号");
        p.type("device_request_receive_phone_edit", "1380000");
        submitExpecting(p, "请输入正确的收货人手机号");
        // None of the refused submissions reached the server.
        assertTrue(applications(seed[0], user[0][0], "device").isEmpty());

        p.type("device_request_receive_phone_edit", "13800000009");
        // The success view is recognised by its auth_btn.
        p.tap("request_next").until("sent", () -> p.shows("auth_btn"));
        assertTrue(p.shows("提交成功"));
        assertTrue(p.shows("申请已提交，请等待审核"));
        List<Map<String, Object>> sent = applications(seed[0], user[0][0], "device");
        assertEquals(1, sent.size());
        // The server's record holds the picked reason and the region split into province and area,
        // plus the corrected receiver phone.
        assertEquals(reason, sent.get(0).get("applyReason"));
        assertEquals("北京市", sent.get(0).get("receiverProvice"));
        assertEquals("东城区", sent.get(0).get("receiverArea"));
        assertEquals("13800000009", sent.get(0).get("receiverMobile"));
        p.tap("auth_btn");
        p.top(SleepQResultActivity.class);
    }

    @Test
    public void trialApplicationEndsInItsToast() {
        ServerSeed[] seed = new ServerSeed[1];
        String[][] user = new String[1][];
        // a report without risk: the trial button applies
        Phone p = ReportJobsTest.startWithReports("13930000002", 2, false, seed, user);
        p.tap("img_close");
        p.tap("申请试机");
        p.top(RequestDeviceActivity.class);
        // The trial form hides the reason row, so no reason is asked for before sending.
        assertFalse(p.shows("device_request_reason_layout"));
        p.type("device_request_username_edit", "李四");
        p.tap("device_request_address1").until("region picker", () -> p.shows("确定"));
        p.tap("确定");
        p.type("device_request_address_edit", "人民路2号");
        // A trial application ends in a toast, after which the result screen is on top again.
        p.tap("request_next").until("sent", () -> "申请提交成功".equals(p.lastToast()));
        p.settle(0);
        p.top(SleepQResultActivity.class);
        assertEquals("李四", applications(seed[0], user[0][0], "try").get(0).get("receiverName"));
    }

    @Test
    public void noApplicationWithoutCameraOrVerification() {
        ServerSeed[] seed = new ServerSeed[1];
        String[][] user = new String[1][];
        Phone p = questionnaireOnly("13930000003", seed, user);
        p.tap("点击申请设备");
        RequestDeviceActivity form = p.top(RequestDeviceActivity.class);
        p.type("device_request_username_edit", "王五");
        p.tap("device_request_reason_text").until("reason picker", () -> p.shows("确定"));
        p.tap("确定");
        p.tap("device_request_address1").until("region picker", () -> p.shows("确定"));
        p.tap("确定");
        p.type("device_request_address_edit", "人民路3号");
        // the camera refused: nothing goes out
        form.onRequestPermissionsResult(RequestDeviceActivity.REQUEST_PERMISSION_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        p.settle(0);
        assertEquals("请在设置中允许使用相机", p.lastToast());
        // signed in on another phone: the server issues no verification token, and no application is sent
        Map<?, ?> other = (Map<?, ?>) seed[0].call("POST", "api/user/login", null,
                ServerSeed.map("name", "13930000003", "password", "abc12345")).get("data");
        p.tap("request_next").until("refused", () -> "登录已失效，请重新登录".equals(p.lastToast()));
        assertFalse(p.shows("auth_btn"));
        p.top(RequestDeviceActivity.class);
        // The list is read with the new token, and it shows that no device application was saved.
        assertTrue(applications(seed[0], (String) other.get("token"), "device").isEmpty());
    }

    @Test
    public void applicationHistoryShowsOpensThePdfAndDeletesPendingOnes() {
        ServerSeed[] seed = new ServerSeed[1];
        String[][] user = new String[1][];
        Phone p = ReportJobsTest.startWithReports("13930000004", 1, seed, user);
        // One device and one trial application are saved straight on the server; the receiver name
        // ends with the kind, so each list can be told apart.
        for (String kind : new String[]{"device", "try"}) {
            seed[0].call("POST", "api/apply/" + kind + "/save", user[0][0], ServerSeed.map("applyUserName", "赵六",
                    "applyReason", "打鼾严重", "receiverName", "赵六" + kind, "receiverMobile", "13800000008",
                    "receiverProvice", "上海市", "receiverCity", "上海市", "receiverArea", "徐汇区", "receiverAddress", "漕溪路8号"));
        }
        p.tap("img_close");
        p.tap("sleep_result_head");
        p.top(UserCenterActivity.class);
        p.tap("my_device_list").until("device list", () -> p.shows("赵六device"));
        p.top(ApplyHistoryActivity.class);
        assertTrue(p.shows("设备试测申请记录"));
        assertTrue(p.shows("待审核"));
        assertTrue(p.shows("上海市上海市徐汇区漕溪路8号"));
        assertTrue(p.shows("打鼾严重"));
        p.tap("pdf_parent");
        PDFViewActivity pdf = p.top(PDFViewActivity.class);
        assertTrue(pdf.getIntent().getStringExtra("pdf_url").endsWith(".pdf"));
        // Opening the PDF screen is not enough: the test waits until an image in pdfView has a
        // drawable.
        p.until("the report's page", () -> pageShown(p.find("pdfView")));
        p.back();
        p.top(ApplyHistoryActivity.class);
        p.tap("delete");
        assertTrue(p.shows("确定要删除所选记录吗？"));
        p.tap("取消");
        // Cancelling the confirm dialog leaves the record on the server.
        assertEquals(1, applications(seed[0], user[0][0], "device").size());
        p.tap("delete").tap("确定").until("deleted", () -> p.shows("no_data"));
        assertEquals("删除成功", p.lastToast());
        assertTrue(applications(seed[0], user[0][0], "device").isEmpty());
        p.back();
        p.tap("my_device_list2").until("trial list", () -> p.shows("赵六try"));
        assertTrue(p.shows("试机申请记录"));
        // Both records carry the same reason, yet the trial list does not show it.
        assertFalse(p.shows("打鼾严重"));
    }

    @Test
    public void referralsPageByTenAndTheAwardCheckVerifies() {
        ServerSeed[] seed = new ServerSeed[1];
        String[][] user = new String[1][];
        Phone p = ReportJobsTest.startWithReports("13930000005", 1, seed, user);
        for (int i = 0; i < 11; i++) {
            // Eleven referred numbers are made from the format; for example i=0 gives
            // "13930010000" and i=10 gives "13930010010".
            seed[0].referral(user[0][1], String.format("139300100%02d", i));
        }
        p.tap("img_close");
        p.tap("sleep_result_head");
        p.tap("my_share_data").until("award dialog", () -> p.shows("auth_btn"));
        // the system ends the screen while the server is slow to answer the verification: the answer reaches it no more
        p.tap("check_img");
        // The tap, the finish and the settle all run while the test holds the server object's
        // monitor, so any server work that synchronises on that object must wait until the screen
        // is gone.
        synchronized (Phone.server()) {
            p.tap("auth_btn");
            p.top(MyShareDataActivity.class).finish();
            p.settle(0);
        }
        int shown = p.toasts.size();
        p.settle(1000).top(UserCenterActivity.class);
        // An unchanged toast count after a second of settling shows that the late answer raised
        // nothing.
        assertEquals(shown, p.toasts.size());
        p.tap("my_share_data").until("award dialog", () -> p.shows("auth_btn"));
        MyShareDataActivity share = p.top(MyShareDataActivity.class);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) share.findViewById(R.id.rv_list);
        // ten rows and the footer, the newest referral first
        assertEquals(11, list.getAdapter().getItemCount());
        assertTrue(p.shows("完成实名认证后即可领取推荐奖励"));
        // the button waits for the box
        p.tap("auth_btn");
        assertTrue(p.shows("auth_btn"));
        p.tap("check_img");
        p.tap("auth_btn").until("verified", () -> "认证成功".equals(p.lastToast()));
        assertFalse(p.shows("auth_btn"));
        assertFalse(p.shows("award_tips"));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) seed[0].call("GET", "api/share/list", user[0][0],
                ServerSeed.map("userId", user[0][1], "page", "1", "pageSize", "10")).get("data");
        // The server records the verification as "yes" in realCer.
        assertEquals("yes", data.get("realCer"));
        // the refresh after the check reloads page one; scrolling to its end loads the eleventh row
        p.until("reloaded", () -> list.getAdapter().getItemCount() == 11);
        // Up to fifteen swipes stop as soon as the count changes; the bound keeps a stuck list
        // from looping forever.
        for (int i = 0; i < 15 && list.getAdapter().getItemCount() == 11; i++) {
            p.swipe("rv_list", "up", 0);
        }
        // Twelve means eleven rows plus the footer.
        p.until("second page", () -> list.getAdapter().getItemCount() == 12);
        p.swipe("rv_list", "up", 0);
        assertTrue(p.shows("tvBottom"));
        assertEquals(2, ((com.nortania.nobali.adapter.RefreshLoadRecycleAdapter) list.getAdapter()).getLoadState());
        // verified: coming back shows neither the tip nor the dialog
        p.back();
        p.tap("my_share_data").until("loaded", () -> ((android.support.v7.widget.RecyclerView) p.find("rv_list")).getAdapter().getItemCount() == 11);
        assertFalse(p.shows("award_tips") || p.shows("auth_btn"));
        // signed in on another phone: the second page is refused, and the list no longer shows it loading
        seed[0].call("POST", "api/user/login", null, ServerSeed.map("name", "13930000005", "password", "abc12345"));
        for (int i = 0; i < 15 && !"登录已失效，请重新登录".equals(p.lastToast()); i++) {
            p.swipe("rv_list", "up", 0);
        }
        assertEquals("登录已失效，请重新登录", p.lastToast());
        // After the refusal the list no longer shows its loading message.
        assertFalse(p.shows("tvMsg"));
    }
}
