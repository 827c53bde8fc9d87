package com.nortania.nobali;

import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.response.UploadFileResponse;
import com.nortania.nobali.response.UserInfoResponse;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.ApiService;
import com.nortania.nobali.utils.client.HttpParamsUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Accounts and night reports put on the server stand-in the way the app sends them, through its own
 * ApiService: registration (captcha, SMS code), and a recording's upload and report as
 * RecordSleepFinishActivity posts them. Create the Phone first (it resets the app's ApiManager).
 */
class ServerAccounts {

    static ApiService api() {
        Phone.server();
        return ApiManager.getApiService();
    }

    /** Registers the phone number with password abc12345 and returns the server's answer. */
    static UserInfoResponse register(String phone) {
        Map<String, String> m = new HashMap<>();
        m.put("uuid", "u" + phone);
        api().getGraphicCode(HttpParamsUtil.getSignParams(m)).toBlocking().first();
        m.put("code", Phone.server().captchaAnswer("u" + phone));
        m.put("mobile", phone);
        api().codeUuidVerify(HttpParamsUtil.getSignParams(m)).toBlocking().first();
        Map<String, String> r = new HashMap<>();
        r.put("name", phone);
        r.put("password", "abc12345");
        r.put("code", Phone.server().smsCode(phone));
        return api().register(HttpParamsUtil.getSignParams(r)).toBlocking().first();
    }

    /** The user signed in on this phone earlier and agreed to the terms. */
    static UserInfoResponse signedIn(String phone) {
        UserInfoResponse user = register(phone);
        SharedPreferencesManager.setValue("agree_to_use", "yes");
        UserManger.setUserInfo(user);
        return user;
    }

    /** Signing in elsewhere: the server hands out a new token and forgets the phone's one. */
    static void signInElsewhere(String phone) {
        Map<String, String> m = new HashMap<>();
        m.put("name", phone);
        m.put("password", "abc12345");
        api().login(HttpParamsUtil.getSignParams(m)).toBlocking().first();
    }

    /** A night of 11025 Hz mono 16-bit PCM: a tone of the given length. */
    static byte[] pcm(int millis) {
        int samples = 11025 * millis / 1000;
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 11025.0));
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        return data;
    }

    /**
     * Uploads the voice (if any) and posts a report as the recording's end does; desc "0" is at
     * risk. Returns the voice file's address ("" without one).
     */
    static String postReport(String token, byte[] voice, String desc, String totalPoints, String pause, String time) {
        String auth = "Bearer " + token;
        String voiceUrl = "";
        if (voice != null) {
            Map<String, RequestBody> parts = new HashMap<>();
            parts.put("file\"; filename=\"night.pcm", RequestBody.create(MediaType.parse("multipart/form-data"), voice));
            UploadFileResponse up = api().upload(auth, parts, HttpParamsUtil.getSignParams(new HashMap<>())).toBlocking().first();
            voiceUrl = up.data.fileurl;
        }
        Map<String, String> m = new HashMap<>();
        m.put("quality", "0".equals(desc) ? "1" : "0");
        m.put("desc", desc);
        m.put("score", "2");
        m.put("voice", voiceUrl);
        m.put("pause", pause);
        m.put("time", time);
        m.put("three_minutes_data", "12");
        m.put("snore_per_hour", "48.5");
        m.put("total_points", totalPoints);
        m.put("question_score", "64");
        m.put("voice_score", "55");
        BaseResponse r = api().postBreathReport(auth, HttpParamsUtil.getSignParams(m)).toBlocking().first();
        if (!"200".equals(r.code)) throw new AssertionError(r.message);
        return voiceUrl;
    }
}
