/*
 * Drives the account screens through their refusals and failure paths under Robolectric, from
 * home() and the login/register screens down to a restart with a stored token. Each test first
 * creates its account through AccountWorld.signUp, then taps and types through Phone. It judges
 * the result by the latest toast, the top activity and UserManger.isLogin. Server-side facts such
 * as issued SMS codes and captcha answers are read back through Phone.server().
 * IConstants.BASE_URL is a shared static, so the one test that points it elsewhere puts it back in
 * a finally block.
 */
package com.nortania.nobali;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.BindWeChatActivity;
import com.nortania.nobali.activity.LoginActivity;
import com.nortania.nobali.activity.RegisterActivity;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.utils.client.IConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nortania.nobali.AccountJobsTest.home;
import static com.nortania.nobali.AccountJobsTest.login;
import static com.nortania.nobali.AccountJobsTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the account jobs rest on: input checks, code faults, the declaration gate, token loss, location permissions. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void loginChecksItsInputAndShowsTheServersRefusals() {
        // Passing true records the declaration for this account, so a correct login would not stop
        // at the declaration dialog.
        AccountWorld.signUp("13900000901", "pw901", true);
        Phone phone = home();
        phone.tap("login_parent").top(LoginActivity.class);
        // The toast count is taken before the unticked attempt, so the equality below proves that
        // no request and no error toast followed it.
        int shown = phone.toasts.size();
        // Without the clause ticked nothing is sent; the hint shows instead.
        phone.type("login_phone_edit", "13900000901").type("login_password_edit", "pw901").tap("login_next");
        assertTrue(phone.find("agree_hint").isShown());
        assertEquals(shown, phone.toasts.size());

        phone.tap("sure_clause");
        // Each row holds the phone, the password and the expected toast. The rows cover an empty
        // phone, a number starting with 2, a ten-digit number, an empty password, an unregistered
        // number and a wrong password.
        String[][] cases = {
                {"", "pw901", string(phone, R.string.phone_cannot_null)},
                {"23900000901", "pw901", string(phone, R.string.phone_not_correct)},
                {"1390000090", "pw901", string(phone, R.string.phone_not_correct)},
                {"13900000901", "", string(phone, R.string.password_cannot_null)},
                {"13900000999", "pw901", string(phone, R.string.not_register)},
                {"13900000901", "wrong", string(phone, R.string.login_error)},
        };
        for (String[] c : cases) {
            phone.type("login_phone_edit", c[0]).type("login_password_edit", c[1]).tap("login_next");
            // The message names the failing row by its phone and password, for example "/pw901"
            // for the empty-phone row.
            assertEquals(c[0] + "/" + c[1], c[2], phone.lastToast());
            // Every refusal must leave the user on LoginActivity and signed out.
            phone.top(LoginActivity.class);
            assertFalse(UserManger.isLogin());
        }
    }

    @Test
    public void registerAndResetChecksAndCodeFaults() {
        AccountWorld.signUp("13900000911", "pw911", true);
        Phone phone = home();
        phone.tap("login_parent").tap("sure_clause").tap("register").top(RegisterActivity.class);
        // With the phone box still empty, the request is refused before any picture is fetched.
        phone.tap("get_auth_code");
        assertEquals(string(phone, R.string.please_input_phonenumber), phone.lastToast());
        phone.type("register_phone_edit", "23900000912").tap("get_auth_code");
        assertEquals(string(phone, R.string.phone_not_correct), phone.lastToast());

        // The picture can't be had (the server is out of reach): the user is told so.
        String server = IConstants.BASE_URL;
        // Nothing is expected to listen on port 1 of the loopback address, so the picture request
        // fails.
        IConstants.BASE_URL = "http://127.0.0.1:1/";
        // The finally block restores the address even when until times out; otherwise later
        // requests in this test and the later tests would all go to the dead address.
        try {
            phone.type("register_phone_edit", "13900000912").tap("get_auth_code");
            phone.until("picture failed", () -> string(phone, R.string.get_auth_code_error).equals(phone.lastToast()));
        } finally {
            IConstants.BASE_URL = server;
        }
        phone.tap("cancel");

        // A wrong picture answer sends no SMS and shows a new picture.
        phone.type("register_phone_edit", "13900000912").tap("get_auth_code");
        // The test waits for both the input box and a recorded answer, so latestCaptchaAnswer is
        // never read before the server has issued the picture.
        phone.until("captcha", () -> phone.shows("app_code_input") && Phone.server().latestCaptchaAnswer() != null);
        String answer = Phone.server().latestCaptchaAnswer();
        // The typed answer is chosen to differ from the real one: "0000" unless the answer is
        // "0000", in which case "1111".
        phone.type("app_code_input", answer.equals("0000") ? "1111" : "0000").tap("ok");
        phone.until("new picture", () -> Phone.server().latestCaptchaAnswer() != null && phone.shows("app_code_input"));
        assertEquals("图片验证码错误", phone.lastToast());
        // The refused picture answer leaves no SMS code recorded for the number.
        assertNull(Phone.server().smsCode("13900000912"));
        phone.tap("cancel");

        phone.tap("sure_clause").tap("register_next");
        assertEquals(string(phone, R.string.authcode_cannot_null), phone.lastToast());
        phone.type("register_auth_code_edit", "123456").tap("register_next");
        assertEquals(string(phone, R.string.password_cannot_null), phone.lastToast());
        // 111: no code was ever sent to this number.
        phone.type("register_password_edit", "pw912").tap("register_next");
        phone.until("111", () -> string(phone, R.string.auth_code_111).equals(phone.lastToast()));
        // After the refusal the submit button is enabled again, so the user can retry.
        assertTrue(phone.find("register_next").isEnabled());

        // requestSms goes through the picture check so that the server really issues a code for
        // this number.
        AccountJobsTest.requestSms(phone, "13900000912");
        phone.until("SMS sent", () -> Phone.server().smsCode("13900000912") != null);
        String code = Phone.server().smsCode("13900000912");
        String wrong = code.equals("000000") ? "111111" : "000000";
        // 109 for a wrong code, 114 once five wrong tries are used up, even for the right code after that.
        String[] expected = {"109", "109", "109", "109", "114", "114"};
        for (int i = 0; i < expected.length; i++) {
            // Clearing the toasts makes lastToast show only this round; otherwise the previous
            // round's 109 would satisfy the wait at once.
            phone.toasts.clear();
            // Rounds 0 to 4 send the wrong code and round 5 sends the right one. For example, i=4
            // is the fifth wrong try and already expects 114, and i=5 expects 114 despite the
            // correct code.
            phone.type("register_auth_code_edit", i < 5 ? wrong : code).tap("register_next");
            // The id is kept in a local per round because the lambda below needs an effectively
            // final value.
            int id = expected[i].equals("109") ? R.string.auth_code_109 : R.string.auth_code_114;
            phone.until(expected[i], () -> string(phone, id).equals(phone.lastToast()));
        }
        // A new number registers, but the declaration is declined: the button works again, and the
        // number is now registered: 105.
        AccountJobsTest.requestSms(phone, "13900000914");
        phone.until("SMS sent", () -> Phone.server().smsCode("13900000914") != null);
        phone.type("register_auth_code_edit", Phone.server().smsCode("13900000914")).tap("register_next");
        // until returns the phone, so the cancel tap goes to the declaration dialog it waited for.
        phone.until("declaration", () -> phone.shows("hint_title")).tap("cancel");
        assertTrue(phone.find("register_next").isEnabled());
        // The same number and code are sent again, and this time the server answers 105.
        phone.tap("register_next");
        phone.until("105", () -> string(phone, R.string.auth_code_105).equals(phone.lastToast()));
        assertFalse(UserManger.isLogin());

        // Reset for a number nobody registered: 100.
        phone.tap("back").tap("forget_password").top(RegisterActivity.class);
        phone.type("register_phone_edit", "13900000913").type("register_auth_code_edit", "123456")
                .type("register_password_edit", "pw913").tap("sure_clause").tap("register_next");
        phone.until("100", () -> string(phone, R.string.not_register).equals(phone.lastToast()));
        assertFalse(UserManger.isLogin());
    }

    @Test
    public void locationIsFollowedWhenOnlyFineLocationIsAskedFor() {
        Phone phone = home();
        // The shadow of this LocationManager shows which location listeners are registered.
        LocationManager manager = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // Coarse location, storage and phone state were allowed earlier; the screen asks for fine location alone.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        phone.tap("login_parent").tap("sure_clause").tap("register").top(RegisterActivity.class);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        phone.back().top(LoginActivity.class);
        // Leaving the register screen removes its listener, so the bind-screen check below starts
        // from an empty list.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // The same on the bind screen of a WeChat login.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.tap("login_by_wechat");
        // The reply answers the app's last authorisation request; the test then waits for
        // BindWeChatActivity to come to the top.
        AccountWorld.wechatReply(phone, "wx941");
        phone.until("bind screen", () -> phone.top() instanceof BindWeChatActivity);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void declarationGateKeepsTheUserOutUntilAgreementIsRecorded() {
        // Passing false creates the account without a recorded declaration, so its login stops at
        // the declaration dialog.
        AccountWorld.signUp("13900000921", "pw921", false);
        Phone phone = home();
        phone.tap("login_parent");
        login(phone, "13900000921", "pw921");
        phone.until("declaration", () -> phone.shows("hint_title"));
        phone.tap("cancel");
        assertFalse(phone.shows("hint_title"));
        phone.top(LoginActivity.class);
        assertFalse(UserManger.isLogin());

        // Still not agreed, so the next login asks again; meanwhile the account signs in elsewhere, so
        // agreeing with this login's token fails and the user stays out.
        phone.tap("login_next");
        phone.until("declaration", () -> phone.shows("hint_title"));
        // toBlocking().single() waits for the second login to finish before ok is tapped, so the
        // agreement is sent with the now stale token.
        api().login(AccountWorld.sign("name", "13900000921", "password", "pw921")).toBlocking().single();
        phone.tap("ok");
        phone.until("refused", () -> string(phone, R.string.net_dialog_net_info).equals(phone.lastToast()));
        // After the refusal the dialog stays open and nothing is recorded on the phone.
        assertTrue(phone.shows("hint_title"));
        assertFalse(UserManger.isLogin());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsIsClearedAtStart() {
        AccountWorld.signUp("13900000931", "pw931", true);
        Phone phone = home();
        phone.tap("login_parent");
        login(phone, "13900000931", "pw931");
        // After a successful login the test waits until AgreeClauseActivity is on top.
        phone.until("home", () -> phone.top() instanceof AgreeClauseActivity);
        assertTrue(UserManger.isLogin());
        // The account signs in on another phone: this phone's token stops working.
        api().login(AccountWorld.sign("name", "13900000931", "password", "pw931")).toBlocking().single();

        // The restart keeps the stored token, so the new start presents the token the server no
        // longer accepts.
        Phone again = AccountWorld.restart(phone);
        // The two seconds let the start-up check reach the server and return before the toast is
        // awaited.
        again.settle(2000);
        again.until("token error", () -> string(again, R.string.token_error).equals(again.lastToast()));
        again.top(AgreeClauseActivity.class);
        assertFalse(UserManger.isLogin());
        // The stored name is emptied along with the sign-in, not only the token.
        assertEquals("", UserManger.getValue("name"));
        assertTrue(again.find("login_text").isShown());
    }

    /**
     * Calls made here go through the app's own client, so they are signed exactly as the app's
     * requests.
     */
    private static com.nortania.nobali.utils.client.ApiService api() {
        return com.nortania.nobali.utils.client.ApiManager.getApiService();
    }
}
