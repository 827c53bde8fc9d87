package com.nortania.nobali;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.nortania.nobali.response.UserInfoResponse;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The world around the account jobs that is neither the app nor its server: the WeChat app answering
 * an authorisation request, the phone's location fix and geocoder, the app's process ending and
 * starting again, and a user who already signed up (made through the app's own client).
 */
public class AccountWorld {
    static final String WECHAT = "com.tencent.mm";

    /** The last request the app sent to the WeChat app (through the SDK), or null. */
    static Intent wechatRequest(Phone phone) {
        for (int i = phone.systemIntents.size() - 1; i >= 0; i--) {
            Intent intent = phone.systemIntents.get(i);
            if (intent.getComponent() != null && WECHAT.equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The WeChat app answers the app's last SendAuth request: the user allowed it and WeChat hands back
     * the given code, started at the app's wxapi.WXEntryActivity the way the SDK's handleIntent reads it.
     */
    static Phone wechatReply(Phone phone, String code) {
        Intent request = wechatRequest(phone);
        if (request == null) throw new AssertionError("the app sent WeChat no request");
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = req.state;
        resp.transaction = req.transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + request.getStringExtra("_mmessage_appPackage");
        int sdkVersion = 0x26000000;
        Intent reply = new Intent()
                .setClassName(phone.app.getPackageName(), phone.app.getPackageName() + ".wxapi.WXEntryActivity")
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, WECHAT))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        phone.app.startActivity(reply);
        return phone.settle(0);
    }

    /** The phone gets a network location fix, and its geocoder knows this address for it. */
    static void locationFix(Phone phone, double latitude, double longitude, String province, String city, String area) {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, province + city + area);
        address.setCountryName("中国");
        address.setAdminArea(province);
        address.setLocality(city);
        address.setSubLocality(area);
        Object service = BaseApplication.getBaseApplication().locationService;
        try {
            java.lang.reflect.Field f = service.getClass().getDeclaredField("mGeocoder");
            f.setAccessible(true);
            shadowOf((android.location.Geocoder) f.get(service)).setFromLocation(Collections.singletonList(address));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        LocationManager manager = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.getBestProvider(BaseApplication.getBaseApplication().locationService.getDefaultLocationClientOption(), true);
        if (provider == null) throw new AssertionError("no location provider on");
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * The app's process ends and the user starts it again from the launcher: its screens are gone, what
     * it stored on the phone stays.
     */
    static Phone restart(Phone old) {
        for (int i = old.stack.size() - 1; i >= 0; i--) {
            ActivityController<?> c = old.stack.get(i);
            if (c.get().isDestroyed()) continue;
            if (i == old.stack.size() - 1) c.pause().stop();
            c.destroy();
        }
        old.stack.clear();
        while (shadowOf(old.app).getNextStartedActivity() != null) {
            // started by the old process, never shown
        }
        Phone phone = new Phone();
        phone.screens = old.screens;
        phone.launch(); // quiet: it reads the toasts the old process showed
        phone.verbose = old.verbose;
        return phone;
    }

    /** A user who signed up earlier (captcha, SMS code, register, and the declaration if agreed). */
    static UserInfoResponse signUp(String phone, String password, boolean declarationAgreed) {
        stubserver.StubServer server = Phone.server();
        String uuid = UUID.randomUUID().toString();
        ApiManager.getApiService().getGraphicCode(sign("uuid", uuid)).toBlocking().single();
        ApiManager.getApiService().codeUuidVerify(sign("uuid", uuid, "code", server.captchaAnswer(uuid), "mobile", phone))
                .toBlocking().single();
        UserInfoResponse user = ApiManager.getApiService()
                .register(sign("name", phone, "password", password, "code", server.smsCode(phone))).toBlocking().single();
        if (!"200".equals(user.code)) throw new AssertionError("sign-up of " + phone + ": " + user.code);
        if (declarationAgreed) {
            ApiManager.getApiService().updatePatientDeclarationInfo("Bearer " + user.data.token,
                    sign("declarationOne", "1", "declarationTwo", "1")).toBlocking().single();
        }
        return user;
    }

    static Map<String, String> sign(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return HttpParamsUtil.getSignParams(m);
    }
}
