package com.nortania.nobali;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * What earlier use of the app left on the server stand-in, made over its HTTP API as the app does
 * (signed parameters): accounts registered with the captcha and SMS code, nights uploaded as breath
 * reports, friends invited through a shared report's page. Run alone (test class path) it starts the
 * stand-in on a port, seeds it and keeps serving, so the start class can run against it:
 * ServerSeed PORT.
 */
public class ServerSeed {
    private final stubserver.StubServer server;
    private final String base;

    public ServerSeed(stubserver.StubServer server, String base) {
        this.server = server;
        this.base = base;
    }

    /** Registers the phone; returns {token, uid}. */
    public String[] register(String phone, String password) {
        String uuid = "seed-" + phone + "-" + System.nanoTime();
        call("GET", "api/captcha/image", null, map("uuid", uuid));
        check(call("POST", "api/captcha/verify", null, map("uuid", uuid, "code", server.captchaAnswer(uuid), "mobile", phone)), "0");
        Map<String, Object> r = call("POST", "api/user/register", null, map("name", phone, "code", server.smsCode(phone),
                "password", password, "channelShort", "", "channel", ""));
        check(r, "200");
        Map<?, ?> data = (Map<?, ?>) r.get("data");
        return new String[]{(String) data.get("token"), (String) data.get("uid")};
    }

    /** A night's upload: desc "0" is an at-risk report. */
    public void report(String token, String desc, String totalPoints, String pause, String seconds) {
        check(call("POST", "api/report/breath", token, map("quality", desc.equals("0") ? "1" : "0", "desc", desc,
                "score", "3", "voice", "", "pause", pause, "time", seconds, "three_minutes_data", "12",
                "snore_per_hour", "40", "total_points", totalPoints, "question_score", "3", "voice_score", "60",
                "version", "1.0.0", "phoneBrand", "seed", "phoneModel", "seed")), "200");
    }

    /** A friend opens the inviter's shared report page and leaves the phone, then registers with it. */
    public void referral(String inviterUid, String phone) {
        String parm = Base64.getEncoder().encodeToString(("{\"medicalNo\":\"" + inviterUid + "\"}").getBytes(StandardCharsets.UTF_8));
        try {
            request("GET", "hxj2/Html/Share/invite?medicalParm=" + URLEncoder.encode(parm, "UTF-8") + "&phone=" + phone, null, null);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        register(phone, "abc12345");
    }

    /** What the phone keeps after signing in (LoginActivity's UserManger.setUserInfo), past the first-start consent. */
    public static void signedIn(String[] user, String phone) {
        SharedPreferencesManager.setValue("agree_to_use", "yes");
        SharedPreferencesManager.setValue("token", user[0]);
        SharedPreferencesManager.setValue("uid", user[1]);
        SharedPreferencesManager.setValue("name", phone);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, String path, String token, Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : HttpParamsUtil.getSignParams(params).entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        String body = method.equals("GET") ? request("GET", path + "?" + form, token, null) : request("POST", path, token, form.toString());
        return path.equals("api/captcha/image") ? null : (Map<String, Object>) new Gson().fromJson(body, new TypeToken<Map<String, Object>>() { }.getType());
    }

    private String request(String method, String path, String token, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void check(Map<String, Object> r, String code) {
        if (!code.equals(r.get("code"))) throw new AssertionError("server said " + r);
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * ServerSeed PORT: 13911110001 (password abc12345) with twelve nights (the newest at risk) and three
     * friends registered through its shared report; 13911110002 with none.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        stubserver.StubServer server = stubserver.StubServer.start(port);
        ServerSeed seed = new ServerSeed(server, "http://127.0.0.1:" + port + "/");
        String[] a = seed.register("13911110001", "abc12345");
        // agreed to the current declarations on an earlier sign-in
        seed.call("POST", "api/user/declaration", a[0], map("declarationOne", "1", "declarationTwo", "1"));
        for (int i = 0; i < 12; i++) {
            seed.report(a[0], i == 11 ? "0" : "1", String.valueOf(60 + i), String.valueOf(10 + i), "25200");
        }
        for (int i = 0; i < 3; i++) {
            seed.referral(a[1], "1391111010" + i);
        }
        seed.register("13911110002", "abc12345");
        System.out.println("seeded; serving on " + port);
        Thread.sleep(Long.MAX_VALUE);
    }
}
