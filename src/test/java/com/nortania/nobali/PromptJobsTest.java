/*
 * Drives the app in Robolectric through a simulated phone and the test server to check the prompts
 * that appear at start. The first test seeds a user with an at-risk report and a referral, then
 * waits for the pop-up pager and the floating gift. It walks through paging, the web pages the
 * pop-ups open, sharing, the hot-activity button, and sign-out, which must clear ActivityManager's
 * pop-up state. The other two tests check the new-version prompt for a guest and for a signed-in
 * user, and the notification-settings prompt when notifications are off.
 */
package com.nortania.nobali;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.imuxuan.floatingview.FloatingView;
import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.SleepQResultActivity;
import com.nortania.nobali.activity.UserCenterActivity;
import com.nortania.nobali.activity.WebPageActivity;
import com.nortania.nobali.manage.ActivityManager;
import com.nortania.nobali.manage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's pop-ups (activities, the gift, the hot-activity button) and the prompts at start. */
@RunWith(RobolectricTestRunner.class)
public class PromptJobsTest {

    /** A finger's tap on a view that reads touches rather than clicks. */
    static void touch(Phone p, View v) {
        // Sends a press and a release 80 ms apart at (5, 5) in the view's own coordinates. It then
        // settles the looper so the view's touch handling has run before the caller checks the
        // screen.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        p.settle(0);
    }

    /**
     * Each child of point_layout holds one problem_point view, and the selected one marks the
     * pager's current page.
     */
    static View dot(Phone p, int i) {
        return ((LinearLayout) p.find("point_layout")).getChildAt(i).findViewById(R.id.problem_point);
    }

    /**
     * Returns the newest intent the app sent out of the process; the list must hold at least one,
     * or get throws.
     */
    static Intent lastSystemIntent(Phone p) {
        return p.systemIntents.get(p.systemIntents.size() - 1);
    }

    @Test
    public void popUpsShowOnceTheGiftFloatsAndSignOutResetsThem() {
        // a friend has registered through the user's share: the server adds the gift
        ServerSeed seed = new ServerSeed(Phone.server(), com.nortania.nobali.utils.client.IConstants.BASE_URL);
        // The first report value "0" marks the night at risk, which later brings up the
        // hot-activity button. The referral gives the server a gift to offer at start.
        String[] user = seed.register("13940000001", "abc12345");
        seed.report(user[0], "0", "60", "10", "25200");
        seed.referral(user[1], "13940010001");
        Phone p = ReportJobsTest.startSignedIn(user, "13940000001");
        // The pop-up counts as shown only once the pager is on screen and FloatingView has built
        // its icon.
        p.until("pop-up", () -> p.shows("view_pager") && FloatingView.get().getView() != null);

        ViewPager pager = (ViewPager) p.find("view_pager");
        // The two server pop-ups make two pager pages and two dots, and the first dot starts
        // selected.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) p.find("point_layout")).getChildCount());
        assertTrue(dot(p, 0).isSelected());
        p.tap("forward");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dot(p, 1).isSelected() && !dot(p, 0).isSelected());
        // On the last page the forward arrow hides, so paging cannot run past the end.
        assertFalse(p.shows("forward"));
        p.tap("back");
        assertEquals(0, pager.getCurrentItem());
        // With the choreographer paused, animations advance only when p.frames steps the clock.
        // Two readings of share_btn's rotation 400 ms and 300 ms apart must then differ while it
        // shakes.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        p.tap("img_main");
        WebPageActivity web = p.top(WebPageActivity.class);
        assertEquals("推荐有礼", web.getIntent().getStringExtra("title"));
        assertTrue(web.getIntent().getStringExtra("url").endsWith("from=referral"));
        // its share button shakes (frames drawn on the clock, as a screen draws them), and shares the page's link through WeChat
        float turned = p.frames(400).find("share_btn").getRotation();
        assertTrue(turned != 0 && p.frames(300).find("share_btn").getRotation() != turned);
        // The choreographer is released again so the later dialogs and screens animate and settle
        // normally.
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        p.settle(100).tap("share_btn").tap("share_weixin_friend");
        // The share leaves the app as an intent to the messaging app's package, carrying the page
        // link as an extra.
        assertEquals("com.tencent.mm", lastSystemIntent(p).getComponent().getPackageName());
        assertTrue(lastSystemIntent(p).getStringExtra("_wxwebpageobject_webpageUrl").contains("hxj2/Html/Share/index?medicalParm="));
        p.back();
        p.top(SleepQResultActivity.class);
        p.tap("img_close");
        assertFalse(p.shows("view_pager"));

        // the gift icon opens the raffle pop-up
        touch(p, FloatingView.get().getView());
        assertTrue(p.shows("img_main"));
        p.tap("img_main");
        assertTrue(p.top(WebPageActivity.class).getIntent().getStringExtra("url").endsWith("from=raffle"));
        p.back();
        p.tap("img_close");

        // an at-risk report: the trial button is the hot activity's link
        assertTrue(p.shows("hot_activity"));
        p.tap("限时免费申请试机");
        // The trial button hands its link to the system, and the link ends in from=button.
        assertTrue(lastSystemIntent(p).getDataString().endsWith("from=button"));
        p.top(SleepQResultActivity.class);

        // once: back from the user centre nothing shows again
        p.tap("sleep_result_head");
        p.top(UserCenterActivity.class);
        p.back();
        assertFalse(p.shows("view_pager"));

        // Signing out must reset the ActivityManager singleton's shown flag, button info and
        // pop-up item, so the next user gets the pop-ups afresh.
        p.tap("sleep_result_head").tap("out_login").tap("确定");
        p.top(AgreeClauseActivity.class);
        assertNull(FloatingView.get().getView());
        assertFalse(ActivityManager.getInstance().isHasShowPop());
        assertNull(ActivityManager.getInstance().getButtonInfo());
        assertNull(ActivityManager.getInstance().getWinPopItemBean());
    }

    @Test
    public void newerVersionOffersTheDownloadAtStart() {
        // Raising the server's version above the app's triggers the update prompt. The finally
        // block puts version 1 back even when an assertion fails.
        stubserver.StubServer server = Phone.server();
        server.setAppVersion("99", "9.9.9");
        try {
            // a guest on the home screen
            Phone p = new Phone();
            // With the agreement preset, the launch lands on AgreeClauseActivity, which here acts
            // as the guest's home screen.
            SharedPreferencesManager.setValue("agree_to_use", "yes");
            p.launch().settle(2000).top(AgreeClauseActivity.class);
            assertTrue(p.shows("发现新版本：9.9.9"));
            p.tap("暂不更新");
            assertFalse(p.shows("发现新版本：9.9.9"));
            // Dismissing the prompt sends no intent out of the app.
            assertTrue(p.systemIntents.isEmpty());

            // a user with a report, on the result screen
            Phone q = ReportJobsTest.startWithReports("13940000002", 1, null, null);
            assertTrue(q.shows("发现新版本：9.9.9"));
            q.tap("立即更新");
            Intent download = lastSystemIntent(q);
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // Choosing to update opens the download address with ACTION_VIEW and leaves the
            // download to the system.
            assertTrue(download.getDataString().endsWith("/app/download"));
        } finally {
            server.setAppVersion("1", "1.0.0");
        }
    }

    @Test
    public void notificationsOffAskToOpenTheAppsSettings() {
        Phone p = new Phone();
        SharedPreferencesManager.setValue("agree_to_use", "yes");
        // Notifications are switched off through the NotificationManager shadow before launch, so
        // the start-up check sees them disabled.
        shadowOf((NotificationManager) p.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        p.launch().settle(2000).top(AgreeClauseActivity.class);
        assertTrue(p.shows("为了按时提醒您进行睡眠检测，请在设置中开启通知权限"));
        // The server's version is not raised here, so only the notification notice appears.
        assertFalse(p.shows("发现新版本：9.9.9"));
        p.tap("ok");
        Intent settings = lastSystemIntent(p);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI, and the app stays on its
        // home screen underneath.
        assertEquals("package:" + p.app.getPackageName(), settings.getDataString());
        assertNotNull(p.top(AgreeClauseActivity.class));
    }
}
