/*
 * Robolectric tests drive the sleep result screen end to end: most register a fresh number through
 * ServerAccounts, post a night's report with chosen points, pause count, duration and optional
 * voice, then launch the app on a Phone until SleepQResultActivity is on top. The helpers start,
 * selectedDot and text read that screen through the Phone, and the tests swipe, tap and wait on
 * it. The reports posted with desc "0" show in red on five pages; those with "1" show in blue on
 * four. riskBandsAndColours inflates the page views on their own and feeds them values directly,
 * with no server or activity.
 */
package com.nortania.nobali;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.ChooseRecordProblemActivity;
import com.nortania.nobali.activity.ShareViewActivity;
import com.nortania.nobali.activity.SleepQResultActivity;
import com.nortania.nobali.activity.UserCenterActivity;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.UserInfoResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result screen (SleepQResultActivity) with a night's report on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultJobsTest {

    /** A signed-in user with a report: the app's start opens the result screen. */
    private Phone start(String phone, byte[] voice, String desc, String points, String pause, String time) {
        // The Phone is created before any server call, because ServerAccounts relies on it
        // resetting the app's ApiManager.
        Phone p = new Phone();
        UserInfoResponse user = ServerAccounts.signedIn(phone);
        // The report must exist before launch so that the first load already finds it; posting it
        // later would need a reload, as the first test does.
        ServerAccounts.postReport(user.data.token, voice, desc, points, pause, time);
        p.launch().until("the result screen", () -> p.top() instanceof SleepQResultActivity);
        // The tap happens only when img_close is shown, so start returns with the result screen in
        // front either way.
        if (p.shows("img_close")) p.tap("img_close");
        return p;
    }

    /**
     * Returns the index of the first dot whose problem_point view is selected, or -1 if none is.
     * It relies on point_layout holding exactly one child per pager page.
     */
    private static int selectedDot(Phone p) {
        ViewGroup dots = (ViewGroup) p.top().findViewById(R.id.point_layout);
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (dots.getChildAt(i).findViewById(R.id.problem_point).isSelected()) return i;
        }
        return -1;
    }

    /**
     * Casts without checking, so the id must name a TextView on the top activity or the call
     * throws ClassCastException.
     */
    private static String text(Phone p, int id) {
        return ((TextView) p.top().findViewById(id)).getText().toString();
    }

    /**
     * The report has 7200 s, so the duration reads 02 hours and 0 minutes, and 60 pauses over two
     * hours give an AHI of 30.0. That value puts the bar above 30 in view.
     */
    @Test
    public void resultScreenShowsTheReportAndReloadsOnPull() {
        // 60 pauses in 7200 s: AHI 30.0; 30 points: high risk
        Phone p = start("13900005001", null, "0", "30", "60", "7200");
        SleepQResultActivity a = p.top(SleepQResultActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.result_main_layout).getVisibility());
        assertEquals(a.getString(R.string.hight_risk), text(p, R.id.sleep_result));
        assertEquals("您的AHI 30.0", text(p, R.id.ahi));
        assertTrue(p.shows("seekBar_above_30_parent"));
        assertEquals("02时0分", text(p, R.id.total_record_time));
        assertEquals("60", text(p, R.id.total_pause_count));
        // This value is not derived from the report fields: postReport always sends snore_per_hour
        // 48.5.
        assertEquals("48.5", text(p, R.id.snore_per_hour));
        assertEquals(a.getString(R.string.recommond_suggestion_high), text(p, R.id.recommend_text));
        // red look and the fifth page for a result at risk
        assertEquals(a.getResources().getColor(R.color.text_red_color), ((TextView) a.findViewById(R.id.sleep_result)).getCurrentTextColor());
        assertEquals(5, ((ViewPager) a.findViewById(R.id.breath_view_pager)).getAdapter().getCount());
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.point_layout)).getChildCount());
        // Only the shape of the date is checked (month, day, one weekday character), since the
        // date depends on when the test runs.
        assertTrue(text(p, R.id.time), text(p, R.id.time).matches("\\d+月\\d+日，星期."));
        // the dots follow the pages
        assertEquals(0, selectedDot(p));
        // Each left swipe moves one page forward and the selected dot follows; the right swipe
        // then checks that it also moves back.
        p.swipe("breath_view_pager", "left", 0);
        assertEquals(1, selectedDot(p));
        p.swipe("breath_view_pager", "left", 0);
        assertEquals(2, selectedDot(p));
        p.swipe("breath_view_pager", "right", 0);
        assertEquals(1, selectedDot(p));

        // a better night is posted; pulling the screen down shows it, blue, on four pages
        ServerAccounts.postReport(UserManger.getValue("token"), null, "1", "88", "6", "7200");
        p.swipe("swipeRefreshLayout", "down", 0);
        android.support.v4.widget.SwipeRefreshLayout pull = (android.support.v4.widget.SwipeRefreshLayout) a.findViewById(R.id.swipeRefreshLayout);
        assertTrue(pull.isRefreshing());
        // The layout calls onRefresh when its spinner's view animation ends, which Robolectric's
        // shadow runs apart from drawing, so the end never reaches the layout: the phone's part.
        a.onRefresh();
        // The reply is handled asynchronously, so the test waits for the spinner to stop before
        // reading any fields.
        p.until("the reload", () -> !pull.isRefreshing());
        assertEquals(a.getString(R.string.low_risk), text(p, R.id.sleep_result));
        assertEquals(a.getResources().getColor(R.color.text_blue_color), ((TextView) a.findViewById(R.id.sleep_result)).getCurrentTextColor());
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.point_layout)).getChildCount());
        // After the reload rebuilds the pages, the selected dot is back on the first one, not on
        // page 1 where the swipes left it.
        assertEquals(0, selectedDot(p));
    }

    /**
     * The refresh request is sent first, then the activity is removed from the Phone's stack and
     * driven through pause, stop and destroy. The reply can therefore only arrive after the screen
     * is gone.
     */
    @Test
    public void screenClosedWhileItsReportLoadsTakesNoReply() {
        Phone p = start("13900005008", null, "1", "80", "4", "7200");
        SleepQResultActivity a = p.top(SleepQResultActivity.class);
        // pulled down, then destroyed (turned or closed) before the reply is handled: laying the
        // reply out on the destroyed screen would fail, and the failure would show as a network error
        a.onRefresh();
        p.stack.remove(p.stack.size() - 1).pause().stop().destroy();
        // The two seconds give the reply time to arrive and be handled; the check only proves
        // something if that handling has finished.
        p.settle(2000);
        assertFalse(p.toasts.contains(a.getString(R.string.http_net_work_error)));
    }

    @Test
    public void resultScreenLinksAndLostToken() {
        // The numbers on the stack are not needed here; desc "1" with 80 points gives the blue,
        // four-page look checked below.
        Phone p = start("13900005002", null, "1", "80", "4", "7200");
        SleepQResultActivity a = p.top(SleepQResultActivity.class);
        assertEquals(a.getResources().getColor(R.color.text_blue_color), ((TextView) a.findViewById(R.id.sleep_result)).getCurrentTextColor());
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.point_layout)).getChildCount());
        // Each link is checked by the activity it brings to the top, and back must return to the
        // result screen before the next tap.
        p.tap("sleep_result_head");
        p.top(UserCenterActivity.class);
        p.back();
        p.tap("bottom_button_new02");
        p.top(ChooseRecordProblemActivity.class);
        p.back();
        p.top(SleepQResultActivity.class);

        // signed in on another phone: this phone's token is gone, the reload sends it home
        ServerAccounts.signInElsewhere("13900005002");
        // onRefresh is called directly rather than by swiping, for the reason given in the first
        // test.
        a.onRefresh();
        p.until("the home screen", () -> p.top() instanceof AgreeClauseActivity);
        assertEquals(a.getString(R.string.token_error), p.lastToast());
        assertFalse(UserManger.isLogin());
        // The token error must sign the user out, show the token_error toast and finish the result
        // screen, not just navigate on top of it.
        assertTrue(a.isDestroyed());
    }

    @Test
    public void playbackDownloadsTheVoiceThenPlaysAndStops() {
        // pcm(3000) gives 33075 samples, or 66150 bytes, so the voice takes three seconds at the
        // pace set below.
        byte[] voice = ServerAccounts.pcm(3000);
        Phone p = start("13900005003", voice, "1", "80", "4", "7200");
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // the speaker takes the samples at their pace: 11025 16-bit samples a second
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.write(data, 0, data.length);
            try {
                // At 22050 bytes a second, a 4410-byte write sleeps 200 ms. This keeps playback
                // real-time, so a stop after 1.5 s lands part way through.
                Thread.sleep(data.length * 1000L / 22050);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Two left swipes reach the third page, which holds the play button.
        p.swipe("breath_view_pager", "left", 0).swipe("breath_view_pager", "left", 0);
        p.tap("play");
        // The voice is fetched from the server first; the button is selected once that
        // download_success toast has appeared.
        p.until("the download", () -> p.toasts.contains(p.app.getString(R.string.download_success)));
        assertTrue(p.find("play").isSelected());
        p.until("some sound", () -> played.size() > 0);
        p.settle(1500);
        p.tap("play");
        assertFalse(p.find("play").isSelected());
        // stopped part way: what the speaker got is the start of the uploaded night
        p.settle(500);
        byte[] heard = played.toByteArray();
        assertTrue(heard.length > 0 && heard.length < voice.length);
        // The bytes the speaker got must be exactly the first bytes of the upload, in order: no
        // header, gap or reordering.
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOf(voice, heard.length), heard));
    }

    @Test
    public void playbackToTheEndPlaysTheVoiceOnceAndAStopDuringItsLastPartEndsIt() throws Exception {
        byte[] voice = ServerAccounts.pcm(3000);
        Phone p = start("13900005009", voice, "1", "80", "4", "7200");
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The latch lets the audio thread, blocked in its listener, wait until the test has tapped
        // stop.
        java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
        // A one-element array, so the lambda can see a flag the test flips later.
        boolean[] hold = {false};
        // the speaker holds the second playback's last part until the user has tapped stop
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.write(data, 0, data.length);
            try {
                // The block only applies once the whole voice has been written in the second run.
                // It holds the player in its last write while the stop tap arrives, for at most 20
                // seconds.
                if (hold[0] && played.size() >= voice.length) stopped.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // a crash on the player's thread would end the app on a phone
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler phoneDefault = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are collected instead of killing the test run; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            p.swipe("breath_view_pager", "left", 0).swipe("breath_view_pager", "left", 0);
            p.tap("play");
            p.until("the download", () -> p.toasts.contains(p.app.getString(R.string.download_success)));
            // played to its end: the voice once, nothing after it, and the button is back
            p.until("the end", () -> !p.find("play").isSelected());
            // With no listener delay, the first playback runs to its end; the bytes must equal the
            // voice once, with nothing repeated.
            assertTrue(java.util.Arrays.equals(voice, played.toByteArray()));

            // taps closer than a second (the phone's clock) are ignored
            played.reset();
            hold[0] = true;
            // The wait keeps this tap more than a second after the previous one, so the
            // tap-spacing rule does not drop it.
            Thread.sleep(1000);
            p.tap("play");
            assertTrue(p.find("play").isSelected());
            p.until("the last part", () -> played.size() >= voice.length);
            // The same wait lets the stop tap count.
            Thread.sleep(1000);
            p.tap("play");
            assertFalse(p.find("play").isSelected());
            // Releasing the audio thread only after the stop lets it finish its last write on a
            // player that has already been stopped. It must not crash or write again.
            stopped.countDown();
            p.settle(500);
            assertTrue(crashes.toString(), crashes.isEmpty());
            assertTrue(java.util.Arrays.equals(voice, played.toByteArray()));
        } finally {
            // The count is released again in finally, so a failed assertion never leaves the audio
            // thread blocked for its 20 seconds.
            stopped.countDown();
            Thread.setDefaultUncaughtExceptionHandler(phoneDefault);
        }
    }

    @Test
    public void reportWithoutVoiceSaysSo() {
        // voice null makes postReport send an empty voice address.
        Phone p = start("13900005004", null, "1", "80", "4", "7200");
        p.swipe("breath_view_pager", "left", 0).swipe("breath_view_pager", "left", 0);
        p.tap("play");
        // With no voice address, play gives the no_audio_file toast and does not try to download.
        assertEquals(p.app.getString(R.string.no_audio_file), p.lastToast());
    }

    @Test
    public void reportWithoutTimeShowsNoTime() {
        // An empty time string must still lay the report out, with the duration shown as zero
        // seconds.
        Phone p = start("13900005010", null, "1", "80", "4", "");
        // The wait is on result_main_layout becoming visible, the sign that the reply was laid
        // out.
        p.until("the report", () -> p.top().findViewById(R.id.result_main_layout).getVisibility() == View.VISIBLE);
        assertEquals("0秒", text(p, R.id.total_record_time));
        assertEquals("4", text(p, R.id.total_pause_count));
    }

    @Test
    public void expertCodeSavesToTheGalleryAndFollowNotifies() {
        Phone p = start("13900005005", null, "0", "40", "20", "7200");
        // The code image loads asynchronously; the long press is only meaningful once its drawable
        // is set.
        p.until("the expert's code", () -> ((android.widget.ImageView) p.top().findViewById(R.id.wx_scan_code_Image)).getDrawable() != null);
        p.longPress("wx_scan_code_Image");
        assertEquals("保存图片到相册", p.lastToast());
        // The saved picture is read from the first insert into the content resolver. Its MIME type
        // must be JPEG.
        assertEquals("image/jpeg", shadowOf(p.app.getContentResolver()).getInsertStatements().get(0).getContentValues().get("mime_type"));
        // Only the latest broadcast is checked. It must announce the new picture so that gallery
        // apps pick it up.
        assertEquals("com.android.camera.NEW_PICTURE", shadowOf(p.app).getBroadcastIntents().get(shadowOf(p.app).getBroadcastIntents().size() - 1).getAction());
        p.tap("wx_focus_btn");
        assertEquals("通知成功!", p.lastToast());
    }

    @Test
    public void shareShowsTheNightAndHandsAPageToWeChat() throws Exception {
        // 60 pauses over 7200 s give AHI 30.0, and 40 points fall in the 35 to 74.9 band, so the
        // shared data carries riskLevel 2.
        Phone p = start("13900005006", null, "0", "40", "60", "7200");
        p.tap("share");
        ShareViewActivity s = p.top(ShareViewActivity.class);
        // The share screen shows the user's phone number in full, while the shared page below
        // carries it masked.
        assertEquals("13900005006", ((TextView) s.findViewById(R.id.content)).getText().toString());
        assertEquals("您的AHI 30.0", ((TextView) s.findViewById(R.id.ahi)).getText().toString());
        assertEquals(30, ((android.widget.SeekBar) s.findViewById(R.id.seekBar_above_30)).getProgress());
        assertEquals("02时0分", ((TextView) s.findViewById(R.id.total_record_time)).getText().toString());
        assertEquals("60", ((TextView) s.findViewById(R.id.total_pause_count)).getText().toString());
        p.tap("shareButton");
        p.tap("share_weixin_friend");
        // the WeChat SDK hands the page to WeChat's entry activity
        Intent wx = p.systemIntents.get(p.systemIntents.size() - 1);
        assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
        assertEquals(0, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        String url = wx.getStringExtra("_wxwebpageobject_webpageUrl");
        // The prefix is found by removing the %s placeholder, so the startsWith check holds only
        // if the placeholder ends SHARE_URL_NEW.
        String prefix = com.nortania.nobali.utils.client.IConstants.SHARE_URL_NEW.replace("%s", "");
        assertTrue(url, url.startsWith(prefix));
        // The rest of the URL is Base64 of a UTF-8 JSON object. The string comparison fixes the
        // key order as well as the values.
        String json = new String(android.util.Base64.decode(url.substring(prefix.length()), android.util.Base64.DEFAULT), "UTF-8");
        // The number keeps its first three and last three digits, with five stars between them.
        // The duration splits 7200 s into hour 02, minute 0 and second 0.
        assertEquals("{\"medicalNo\":\"" + UserManger.getValue("uid") + "\",\"phoneNumber\":\"139*****006\",\"riskLevel\":\"2\",\"AHI\":\"30.0\","
                + "\"hour\":\"02\",\"minute\":\"0\",\"second\":\"0\",\"totalPause\":\"60\",\"snorePerHour\":\"48.5\"}", json);
        p.tap("service_phone_call");
        Intent call = p.systemIntents.get(p.systemIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        Phone p = start("13900005007", null, "1", "80", "4", "7200");
        // The first back press only opens a confirm dialog; the screen stays.
        p.back();
        assertTrue(p.shows("cancel"));
        p.tap("cancel");
        p.top(SleepQResultActivity.class);
        p.back();
        p.tap("ok");
        // After ok the screen finishes and nothing is left on the Phone's stack.
        assertNull(p.top());
    }

    @Test
    public void riskBandsAndColours() {
        // An AppCompat theme is needed to inflate these layouts outside an activity.
        android.view.ContextThemeWrapper c = new android.view.ContextThemeWrapper(org.robolectric.RuntimeEnvironment.getApplication(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        com.nortania.nobali.view.SleepQResult1LayoutNew page = (com.nortania.nobali.view.SleepQResult1LayoutNew)
                android.view.LayoutInflater.from(c).inflate(R.layout.sleep_result_item1_new, null);
        com.nortania.nobali.view.SleepQResult2Layout advice = (com.nortania.nobali.view.SleepQResult2Layout)
                android.view.LayoutInflater.from(c).inflate(R.layout.sleep_result_item2, null);
        // Each boundary is tried on both sides: 100 and 75 give level 1, 74.9 and 35 give level 2,
        // 34.9 and 0 give level 3.
        String[] bands = {"100", "75", "74.9", "35", "34.9", "0"};
        int[] levels = {1, 1, 2, 2, 3, 3};
        int[] labels = {R.string.low_risk, R.string.low_risk, R.string.center_risk, R.string.center_risk, R.string.hight_risk, R.string.hight_risk};
        int[] advices = {R.string.recommond_suggestion_low, R.string.recommond_suggestion_low, R.string.recommond_suggestion_middle,
                R.string.recommond_suggestion_middle, R.string.recommond_suggestion_high, R.string.recommond_suggestion_high};
        for (int i = 0; i < bands.length; i++) {
            page.setItem1Desc(bands[i], "1", "12.7");
            assertEquals(bands[i], levels[i], page.getRiskLevel());
            assertEquals(c.getString(labels[i]), ((TextView) page.findViewById(R.id.sleep_result)).getText().toString());
            // The advice page is fed the level the result page computed, so the two stay in step.
            advice.setDataInfo(page.getRiskLevel(), 0);
            assertEquals(c.getString(advices[i]), ((TextView) advice.findViewById(R.id.recommend_text)).getText().toString());
        }
        // above 100 fits no band: the last one stays
        page.setItem1Desc("101", "1", "12.7");
        // The previous call set level 3 from "0", and 101 matches no band, so that level is kept.
        assertEquals(3, page.getRiskLevel());
        // AHI under 30 on the lower bar, from 30 on the upper one
        assertEquals(View.VISIBLE, page.findViewById(R.id.seekBar_blew_30_parent).getVisibility());
        // An AHI of 12.7 shows as progress 12 on the lower bar.
        assertEquals(12, ((android.widget.SeekBar) page.findViewById(R.id.seekBar_blew_30)).getProgress());
        page.setItem1Desc("50", "1", "30.0");
        assertEquals(View.INVISIBLE, page.findViewById(R.id.seekBar_blew_30_parent).getVisibility());
        assertEquals(30, ((android.widget.SeekBar) page.findViewById(R.id.seekBar_above_30)).getProgress());
        // blue or red look; the AHI value takes the colour on its next showing
        int blue = c.getResources().getColor(R.color.text_blue_color), red = c.getResources().getColor(R.color.text_red_color);
        // setResultBg(1) gives the red look; the call to setItem1Desc that follows is what
        // recolours the AHI value.
        page.setResultBg(1);
        page.setItem1Desc("50", "1", "30.0");
        assertEquals(red, ((TextView) page.findViewById(R.id.sleep_result)).getCurrentTextColor());
        assertEquals(red, ((TextView) page.findViewById(R.id.ahi_tips)).getCurrentTextColor());
        assertEquals(red, valueColour(page));
        page.setResultBg(0);
        page.setItem1Desc("80", "1", "3.0");
        assertEquals(blue, ((TextView) page.findViewById(R.id.sleep_result)).getCurrentTextColor());
        assertEquals(blue, valueColour(page));
        // a questionnaire-only report has no result here
        page.setItem1Desc("", "2", "");
        assertEquals(View.INVISIBLE, page.findViewById(R.id.sleep_result).getVisibility());
        assertEquals(c.getString(R.string.click_recording_sleep) + c.getString(R.string.lack_breath_no_result),
                ((TextView) page.findViewById(R.id.item1_desc)).getText().toString());
    }

    /**
     * Reads the colour span that covers the AHI text's last character. When several overlap, the
     * last one returned is used; it throws if there is none.
     */
    private static int valueColour(View page) {
        android.text.Spanned ahi = (android.text.Spanned) ((TextView) page.findViewById(R.id.ahi)).getText();
        android.text.style.ForegroundColorSpan[] spans = ahi.getSpans(ahi.length() - 1, ahi.length(), android.text.style.ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }
}
