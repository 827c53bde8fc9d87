package com.nortania.nobali;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app in its host: Robolectric creates BaseApplication and the launcher activity from the
 * manifest, and Phone plays the phone's part. Each screen that opens is saved to target/screens/ and its
 * visible texts are printed. What a user does comes from -Dsteps="tap 同意; wait 3; ..." (or a file
 * named by -Dsteps.file), one step at a time:
 * tap ID|TEXT, long ID|TEXT, type ID TEXT, swipe ID left|right|up|down [PIXELS], back, wait SECONDS,
 * wechat CODE (the WeChat app answers the app's login request with CODE), restart (the app's process ends
 * and the user starts it again), network off|on, notifications off|on (the phone's settings), alarm (the next
 * alarm the app set goes off), notification (the user taps the latest notification). In a step, {captcha} stands for the digits
 * of the picture captcha on screen and {sms:PHONE} for the code the SMS to PHONE carried (both read from
 * the server stand-in, whose console prints the SMS).
 * The server stand-in (stubs/server) is started here unless one already answers at IConstants' address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps", "");
        String file = System.getProperty("steps.file");
        if (file != null) {
            steps = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        }
        stubserver.StubServer server = Phone.server();
        Phone phone = new Phone();
        Bedside.fromProperties();
        phone.verbose = true;
        phone.screens = new File(System.getProperty("screens", "target/screens"));
        phone.launch();
        show(phone, "start");
        for (String step : steps.split("[;\n]")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (server != null) {
                step = step.replace("{captcha}", String.valueOf(server.latestCaptchaAnswer()));
                java.util.regex.Matcher sms = java.util.regex.Pattern.compile("\\{sms:(\\d+)}").matcher(step);
                while (sms.find()) {
                    step = step.replace(sms.group(), String.valueOf(server.smsCode(sms.group(1))));
                }
            }
            System.out.println("> " + step);
            String[] words = step.split("\\s+", 3);
            String rest = step.substring(words[0].length()).trim();
            switch (words[0]) {
                case "tap": phone.tap(rest); break;
                case "long": phone.longPress(rest); break;
                case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                case "back": phone.back(); break;
                case "swipe": phone.swipe(words[1], words[2].split("\\s+")[0], words[2].contains(" ") ? Integer.parseInt(words[2].split("\\s+")[1]) : 0); break;
                case "wait": phone.settle((long) (Double.parseDouble(rest) * 1000)); Bedside.awaitEngine(); break;
                case "wechat": AccountWorld.wechatReply(phone, rest); break;
                case "restart": phone = AccountWorld.restart(phone); break;
                case "network":
                    org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) phone.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                            .setActiveNetworkInfo("off".equals(rest) ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
                    break;
                case "notifications":
                    org.robolectric.Shadows.shadowOf((android.app.NotificationManager) phone.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                            .setNotificationsEnabled(!"off".equals(rest));
                    break;
                case "alarm":
                    org.robolectric.Shadows.shadowOf((android.app.AlarmManager) phone.app.getSystemService(android.content.Context.ALARM_SERVICE))
                            .getNextScheduledAlarm().operation.send();
                    break;
                case "notification":
                    java.util.List<android.app.Notification> shown = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                            phone.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
                    shown.get(shown.size() - 1).contentIntent.send();
                    break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            show(phone, words[0]);
        }
    }

    private static void show(Phone phone, String step) {
        phone.settle(0);
        String name = phone.top() == null ? "closed" : phone.top().getClass().getSimpleName();
        File shot = phone.screenshot(name);
        System.out.print(phone.texts());
        if (shot != null) System.out.println("(screen: " + shot + ")");
    }
}
