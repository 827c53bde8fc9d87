package com.nortania.nobali;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Filterable;
import android.widget.TextView;

import com.nortania.nobali.activity.AboutUsActivity;
import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.BindWeChatActivity;
import com.nortania.nobali.activity.LoginActivity;
import com.nortania.nobali.activity.PDFViewActivity;
import com.nortania.nobali.activity.ProblemSurveyActivity;
import com.nortania.nobali.activity.RegisterActivity;
import com.nortania.nobali.activity.SleepQResultActivity;
import com.nortania.nobali.activity.UserCenterActivity;
import com.nortania.nobali.activity.WebPageActivity;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.UserInfoResponse;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.IConstants;
import com.nortania.nobali.view.PDFView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the app's start through its real screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** A returning guest who gave consent earlier, on the home screen. */
    static Phone home() {
        // Called only for its effect, before the phone and the stored consent are set up; the
        // returned server is not kept here.
        Phone.server();
        Phone phone = new Phone();
        // Must be written before onCreate below, which runs as the process start and reads the
        // consent already stored.
        SharedPreferencesManager.setValue("agree_to_use", "yes");
        BaseApplication.getBaseApplication().onCreate(); // the process starts with consent stored
        // settle lets the launch and start-up work run before top() checks that the home screen is
        // in front.
        phone.launch().settle(2000);
        phone.top(AgreeClauseActivity.class);
        return phone;
    }

    /** From the login screen: tick the clause, type the number and password, log in. */
    static Phone login(Phone phone, String number, String password) {
        // Precondition: the login screen must already be on top; top() checks this before any tap.
        phone.top(LoginActivity.class);
        // The clause is ticked before the fields are typed and login_next is tapped; nothing waits
        // for the server's answer.
        return phone.tap("sure_clause").type("login_phone_edit", number).type("login_password_edit", password).tap("login_next");
    }

    static Phone signOut(Phone phone) {
        // Runs from the home screen: login_parent opens the user centre when someone is signed in.
        phone.tap("login_parent").top(UserCenterActivity.class);
        return phone.tap("out_login").tap("ok");
    }

    /** Asks for an SMS code on the register or bind screen: captcha picture, its digits, OK. */
    static Phone requestSms(Phone phone, String number) {
        phone.type("register_phone_edit", number).tap("get_auth_code");
        // Waits for both the server's captcha answer and the input dialog, since either may come
        // first.
        phone.until("captcha", () -> Phone.server().latestCaptchaAnswer() != null && phone.shows("app_code_input"));
        // The digits typed are the answer the server generated, so the captcha passes; callers
        // still wait for the SMS code.
        return phone.type("app_code_input", Phone.server().latestCaptchaAnswer()).tap("ok");
    }

    static String string(Phone phone, int id) {
        return phone.app.getString(id);
    }

    static String text(Phone phone, String id) {
        // The id must name a TextView, or the cast fails.
        return ((TextView) phone.find(id)).getText().toString();
    }

    /**
     * Two logins. The first account has no report, so all_score becomes "0" and report_type stays
     * empty. The second has a posted report, so login opens SleepQResultActivity and report_type
     * becomes "1".
     */
    @Test
    public void passwordLoginStoresTheUserTellsOpenScreensAndRoutesByReport() {
        UserInfoResponse user = AccountWorld.signUp("13900000101", "pw101", true);
        Phone phone = home();
        // A guest who finished the questionnaire is sent to register (ProblemSurveyActivity does so), and
        // from there to login.
        phone.app.startActivity(new Intent(phone.app, RegisterActivity.class).putExtra("type", 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // settle(0) runs the queued start of RegisterActivity so its views exist before the taps.
        phone.settle(0).tap("sure_clause").tap("has_signed_up");
        login(phone, "13900000101", "pw101");
        // LOGIN_SUCCESS closed the register screen as well; login finished itself.
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity && phone.stack.size() == 1);
        assertTrue(UserManger.isLogin());
        assertNotEquals(user.data.token, UserManger.getValue("token")); // a new sign-in, a new token
        assertEquals("13900000101", UserManger.getValue("name"));
        assertEquals(user.data.id, UserManger.getValue("uid"));
        // The report status is stored after login returns, so it is awaited rather than asserted
        // at once.
        phone.until("report status stored", () -> "0".equals(SharedPreferencesManager.getValue("all_score")));
        assertEquals("", UserManger.getValue("report_type"));

        // With a finished recording report, login from home opens the result screen.
        signOut(phone);
        assertFalse(UserManger.isLogin());
        UserInfoResponse recorded = AccountWorld.signUp("13900000102", "pw102", true);
        // Posts a finished report straight to the API with the new account's token, blocking until
        // done, so the login that follows finds it.
        ApiManager.getApiService().postBreathReport("Bearer " + recorded.data.token,
                AccountWorld.sign("score", "62", "quality", "1", "time", "28800")).toBlocking().single();
        phone.tap("login_parent");
        login(phone, "13900000102", "pw102");
        phone.until("result screen", () -> phone.top() instanceof SleepQResultActivity);
        assertEquals("1", UserManger.getValue("report_type"));
    }

    /**
     * Register with a channel picked from a filtered list, the captcha, the 60-second SMS
     * countdown and a location fix; the server profile must then hold the channel short code and
     * the location.
     */
    @Test
    public void registerWithCaptchaCountdownChannelAndLocationSignsIn() {
        Phone phone = home();
        phone.tap("login_parent").tap("sure_clause").tap("register");
        phone.top(RegisterActivity.class);
        // The fix is injected before settle(0) so the register screen has it when the form is
        // sent; its values are checked against the profile at the end.
        AccountWorld.locationFix(phone, 31.2304, 121.4737, "上海市", "上海市", "黄浦区");
        phone.settle(0);

        phone.type("register_source_edit", "药");
        phone.until("channel list", () -> phone.shows("药店(YD02)"));
        // A tap on a row while the list is refreshed after a filter, before it is laid out again,
        // picks nothing.
        RecyclerView rows = (RecyclerView) phone.find("select");
        ((Filterable) rows.getAdapter()).getFilter().filter("0");
        // The filter("0") call is still being applied, so this row is stale; the click must leave
        // the typed "药" untouched.
        rows.getChildAt(0).performClick();
        assertEquals("药", text(phone, "register_source_edit"));
        // After settle(0) the list is laid out again and the real row can be tapped.
        phone.settle(0).tap("药店(YD02)");
        assertEquals("药店(YD02)", text(phone, "register_source_edit"));

        phone.type("register_phone_edit", "13900000201").tap("get_auth_code");
        phone.until("captcha", () -> phone.shows("app_code_input"));
        assertEquals("请输入图片中的4位数字", text(phone, "hint_content")); // the Msg header, decoded
        phone.type("app_code_input", Phone.server().latestCaptchaAnswer()).tap("ok");
        phone.until("SMS sent", () -> Phone.server().smsCode("13900000201") != null);
        View button = phone.find("get_auth_code");
        // Countdown trace: "60" at once, "59" after one second, then 58 more seconds gives 60 - 1
        // - 58 = "1".
        assertEquals("60", text(phone, "get_auth_code"));
        assertFalse(button.isEnabled());
        phone.settle(1000);
        assertEquals("59", text(phone, "get_auth_code"));
        // Moves the main looper's clock on by 58 s in one step instead of settling second by
        // second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(58));
        assertEquals("1", text(phone, "get_auth_code"));
        // One more second ends the countdown, so the button is enabled and shows its normal label
        // again.
        phone.settle(1000);
        assertTrue(button.isEnabled());
        assertEquals(string(phone, R.string.get_auth_code), text(phone, "get_auth_code"));

        phone.type("register_auth_code_edit", Phone.server().smsCode("13900000201"))
                .type("register_password_edit", "pw201").tap("sure_clause").tap("register_next");
        // The declaration dialog must be accepted with ok before registration ends on the home
        // screen.
        phone.until("declaration", () -> phone.shows("hint_title"));
        phone.tap("ok");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertEquals(string(phone, R.string.register_success), phone.lastToast());
        assertTrue(UserManger.isLogin());
        assertEquals("13900000201", UserManger.getValue("name"));
        Map<String, String> profile = Phone.server().profile("13900000201");
        assertEquals("YD02", profile.get("channelShort"));
        assertEquals("上海市", profile.get("province"));
        assertEquals("黄浦区", profile.get("area"));
        assertEquals("31.2304", profile.get("latitude"));
        assertEquals("121.4737", profile.get("longitude"));
    }

    /**
     * The forget-password path reuses RegisterActivity with register_next labelled
     * forget_password; afterwards the old password fails with login_error and the new one logs in.
     */
    @Test
    public void resetPasswordSignsInAndTheNewPasswordLogsIn() {
        AccountWorld.signUp("13900000301", "old301", true);
        Phone phone = home();
        phone.tap("login_parent").tap("sure_clause").tap("forget_password");
        phone.top(RegisterActivity.class);
        assertEquals(string(phone, R.string.forget_password), text(phone, "register_next"));
        requestSms(phone, "13900000301");
        phone.until("SMS sent", () -> Phone.server().smsCode("13900000301") != null);
        phone.type("register_auth_code_edit", Phone.server().smsCode("13900000301"))
                .type("register_password_edit", "new301").tap("sure_clause").tap("register_next");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        // Checked anywhere in the list of toasts, not only as the last one.
        assertTrue(phone.toasts.contains(string(phone, R.string.modify_password_success)));
        assertTrue(UserManger.isLogin());

        signOut(phone).tap("login_parent");
        login(phone, "13900000301", "old301");
        assertEquals(string(phone, R.string.login_error), phone.lastToast());
        // After a failed login the screen stays open with the number kept, so only the password is
        // retyped.
        phone.type("login_password_edit", "new301").tap("login_next");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertTrue(UserManger.isLogin());
    }

    /**
     * A WeChat reply whose code matches no account opens BindWeChatActivity with the unionId "wx_"
     * + code, here "wx_wx401". Binding a number there signs the user in, and the same reply later
     * signs in straight away.
     */
    @Test
    public void wechatLoginBindsAnUnknownAccountAndSignsInAKnownOne() {
        Phone phone = home();
        phone.tap("login_parent").tap("sure_clause").tap("login_by_wechat");
        // The SDK asked the WeChat app for user-info authorisation.
        Intent request = AccountWorld.wechatRequest(phone);
        assertNotNull(request);
        // Rebuilds the SDK request from the intent's extras to check that user-info scope was
        // asked for.
        assertEquals("snsapi_userinfo", new SendAuth.Req(request.getExtras()).scope);

        AccountWorld.wechatReply(phone, "wx401");
        phone.until("bind screen", () -> phone.top() instanceof BindWeChatActivity);
        assertEquals("wx_wx401", phone.top().getIntent().getStringExtra("unionId"));
        assertFalse(UserManger.isLogin());
        requestSms(phone, "13900000401");
        phone.until("SMS sent", () -> Phone.server().smsCode("13900000401") != null);
        // On the bind screen only the SMS code is typed; no password is entered.
        phone.type("register_auth_code_edit", Phone.server().smsCode("13900000401")).tap("register_next");
        phone.until("declaration", () -> phone.shows("hint_title"));
        phone.tap("ok");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertEquals(string(phone, R.string.register_bind_success), phone.lastToast());
        assertEquals("13900000401", UserManger.getValue("name"));

        signOut(phone).tap("login_parent").tap("sure_clause").tap("login_by_wechat");
        AccountWorld.wechatReply(phone, "wx401");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertTrue(UserManger.isLogin());
        assertEquals("13900000401", UserManger.getValue("name"));
    }

    /**
     * The third signUp argument is false here, unlike other tests, and login then shows the dated
     * declaration. The user is signed in only after ok, and the next login skips the dialog.
     */
    @Test
    public void patientDeclarationIsAskedOnceAndAgreeingSignsIn() {
        AccountWorld.signUp("13900000501", "pw501", false);
        Phone phone = home();
        phone.tap("login_parent");
        login(phone, "13900000501", "pw501");
        phone.until("declaration", () -> phone.shows("hint_title"));
        assertEquals("用户协议与隐私声明更新（2022-06-21）", text(phone, "hint_title"));
        // Logging in alone does not sign the user in while the declaration is still open.
        assertFalse(UserManger.isLogin());
        phone.tap("ok");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertTrue(UserManger.isLogin());

        signOut(phone).tap("login_parent");
        login(phone, "13900000501", "pw501");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertTrue(UserManger.isLogin());
        assertFalse(phone.shows("hint_title"));
    }

    @Test
    public void returningUserIsCheckedAtStart() {
        AccountWorld.signUp("13900000601", "pw601", true);
        Phone phone = home();
        phone.tap("login_parent");
        login(phone, "13900000601", "pw601");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        String token = UserManger.getValue("token");
        // Clearing all_score means the wait below passes only if the restarted app fetches the
        // report status again.
        SharedPreferencesManager.setValue("all_score", null);

        Phone again = AccountWorld.restart(phone);
        again.settle(2000);
        again.until("report status", () -> "0".equals(SharedPreferencesManager.getValue("all_score")));
        again.top(AgreeClauseActivity.class);
        // The restart keeps the stored token instead of signing in again.
        assertEquals(token, UserManger.getValue("token"));
    }

    @Test
    public void userCentre() throws Exception {
        AccountWorld.signUp("13900000701", "pw701", true);
        Phone phone = home();
        phone.tap("login_parent");
        login(phone, "13900000701", "pw701");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        // Writes 3 × 1024 × 1024 = 3,145,728 zero bytes to the cache dir so the shown cache size
        // is in MB.
        try (FileOutputStream out = new FileOutputStream(new File(phone.app.getCacheDir(), "big.tmp"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        phone.tap("login_parent").top(UserCenterActivity.class);
        assertEquals("13900000701", text(phone, "name"));
        assertTrue(text(phone, "cache_size").endsWith("MB"));
        phone.tap("clear_cache").tap("ok");
        assertEquals("0K", text(phone, "cache_size"));
        assertEquals(string(phone, R.string.clear_success), phone.lastToast());

        assertEquals(string(phone, R.string.app_push_open), text(phone, "current_app_push"));
        phone.tap("check_app_push");
        // The last recorded system intent must be the app-details settings screen.
        Intent settings = phone.systemIntents.get(phone.systemIntents.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The user turns notifications off there and comes back.
        shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pausing and resuming the top activity makes it read the notification state again, now
        // off.
        phone.stack.get(phone.stack.size() - 1).pause().resume();
        assertEquals(string(phone, R.string.app_push_closed), text(phone, "current_app_push"));

        phone.tap("check_app_version");
        phone.until("no update", () -> string(phone, R.string.app_no_update).equals(phone.lastToast()));
        // The server is switched to version "2", "1.1.0" to get the update dialog; the finally
        // block puts back "1", "1.0.0" even if a step fails.
        Phone.server().setAppVersion("2", "1.1.0");
        try {
            phone.tap("check_app_version");
            phone.until("update dialog", () -> phone.shows("发现新版本：1.1.0"));
            phone.tap("cancel");
        } finally {
            Phone.server().setAppVersion("1", "1.0.0");
        }

        phone.tap("about_us").top(AboutUsActivity.class);
        phone.back().tap("clause");
        assertEquals(string(phone, R.string.clause), text(phone, "name"));
        PDFView pdf = (PDFView) phone.find("pdfView");
        // The clause is shown once the PDFView's first child holds exactly one child.
        phone.until("clause rendered", () -> ((ViewGroup) pdf.getChildAt(0)).getChildCount() == 1);
        phone.back().tap("privacy");
        assertEquals(string(phone, R.string.privacy), text(phone, "name"));
        PDFView privacy = (PDFView) phone.find("pdfView");
        phone.until("privacy rendered", () -> ((ViewGroup) privacy.getChildAt(0)).getChildCount() == 1);
        phone.back().top(UserCenterActivity.class);

        phone.tap("out_login").tap("ok").top(AgreeClauseActivity.class);
        assertFalse(UserManger.isLogin());

        phone.tap("login_parent");
        login(phone, "13900000701", "pw701");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        // Deleting the account signs out and returns home.
        phone.tap("login_parent").tap("user_delete").tap("ok");
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertFalse(UserManger.isLogin());
        // A direct login with the deleted account's credentials must now return code "100".
        assertEquals("100", ApiManager.getApiService().login(AccountWorld.sign("name", "13900000701", "password", "pw701"))
                .toBlocking().single().code);
    }

    /**
     * Opens the knowledge page from the pop-ups after login, checks its URL and HTML, then invokes
     * the page's JavaScript bridge method. The questionnaire must open and the web page must be
     * gone from the stack.
     */
    @Test
    public void knowledgePageLoadsAndItsQuestionnaireButtonOpensTheQuestionnaire() throws Exception {
        AccountWorld.signUp("13900000801", "pw801", true);
        Phone phone = home();
        phone.tap("login_parent");
        login(phone, "13900000801", "pw801");
        // The pop-ups loaded after login offer the knowledge page.
        phone.until("pop-ups", () -> phone.shows("img_main"));
        phone.tap("img_main");
        WebPageActivity page = phone.top(WebPageActivity.class);
        WebView web = findWebView(page.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(IConstants.BASE_URL + "hxj2/Html/Repository/index"));
        // Fetches the loaded page with OkHttp, since the shadow WebView does not run the page, to
        // check that it contains the bridge call.
        String html = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(html.contains("window.android.to_questionnaire()"));

        // The page's button calls window.android.to_questionnaire(), as the WebView would on its JS thread.
        Object android = shadowOf(web).getJavascriptInterface("android");
        Method method = android.getClass().getMethod("to_questionnaire");
        // Android exposes a bridge method to page JavaScript only when it carries
        // @JavascriptInterface, so the annotation is checked before the call.
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        method.invoke(android);
        phone.settle(0);
        phone.top(ProblemSurveyActivity.class);
        // The web page activity must have finished itself when the questionnaire opened.
        assertFalse(phone.stack.stream().anyMatch(c -> c.get() instanceof WebPageActivity));
    }

    /**
     * Depth-first over the view tree; returns the first WebView found, or null when there is none.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
