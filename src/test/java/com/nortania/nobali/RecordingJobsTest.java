/*
 * Exercises the recording flow end to end under Robolectric. It covers the record screen's notices
 * and permission guide, and the microphone fed by a generated NightSource through BaliService into
 * the analysis engine. It also covers the finish page that cuts three minutes of audio and uploads
 * them with the report, its network, server and token failures, and the nightly reminder alarm.
 * Helpers open the record screen with ample free space, end a night by broadcasting
 * RECORDING_FINISH through WatchedImp and waiting for the engine's answer, and register a
 * signed-in user. Private fields of RecordSleepFinishActivity are reached by reflection to check
 * the weighted score directly.
 */
package com.nortania.nobali;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.nortania.bali.analysis.NightSource;
import com.nortania.bali.analysis.PathConfig;
import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.LoginActivity;
import com.nortania.nobali.activity.RecordSleepActivity;
import com.nortania.nobali.activity.RecordSleepFinishActivity;
import com.nortania.nobali.activity.RecordTipsActivity;
import com.nortania.nobali.activity.SleepQResultActivity;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.control.Watcher;
import com.nortania.nobali.manage.AudioDataManager;
import com.nortania.nobali.manage.SharedPreferencesManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.utils.PcmCutUtil;
import com.nortania.nobali.utils.client.IConstants;
import com.nortania.nobali.view.MemoryNotEnoughDialog;
import com.nortania.nobali.view.NeedNetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a night: the record screen, BaliService and the engine fed by a generated night, the finish
 * page's upload to the server stand-in, its failure paths, and the daily reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /** The record screen, opened as the app opens it from the questionnaire or the reminder. */
    private static Phone recordScreen(boolean guideSeen) {
        Phone phone = new Phone();
        // Free space starts at 16, so the low-space dialog stays away unless a test lowers it
        // before tapping record.
        Bedside.freeSpace(16);
        // A show_hide of "true" records the permission guide as already seen, so the screen opens
        // without it.
        if (guideSeen) SharedPreferencesManager.setValue("show_hide", "true");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        phone.app.startActivity(new Intent(phone.app, RecordSleepActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle(0);
        // Fails at once if settling left some other screen on top.
        phone.top(RecordSleepActivity.class);
        return phone;
    }

    /** Ends the session as the finish page does for a signed-in user and waits for the engine's report. */
    private static void endNight() throws InterruptedException {
        // The watcher is registered before RECORDING_FINISH goes out, so an answer that arrives at
        // any moment after the broadcast is caught. ANALYSIS_COMPLETE and ANALYSIS_ERROR both
        // release the latch.
        CountDownLatch done = new CountDownLatch(1);
        Watcher w = (key, value) -> {
            if (key == IssueKey.ANALYSIS_COMPLETE || key == IssueKey.ANALYSIS_ERROR) done.countDown();
        };
        WatchedImp.getInstance().addWatcher(w);
        WatchedImp.getInstance().notifyWatchers(IssueKey.RECORDING_FINISH, "");
        // Fails the test if the engine has not answered within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        WatchedImp.getInstance().removeWatcher(w);
    }

    /**
     * Registers the number with a fixed password and stores the result as the signed-in user.
     * Elsewhere user[0] is passed to the server as the token.
     */
    private static String[] signUp(String phone) {
        String[] user = seed().register(phone, "abc12345");
        ServerSeed.signedIn(user, phone);
        return user;
    }

    private static ServerSeed seed() {
        return new ServerSeed(Phone.server(), IConstants.BASE_URL);
    }

    /**
     * True only when every recording sign agrees: the record button is selected, and the wave
     * image is visible with its frame animation running. The back button must also be gone and the
     * recording hint on screen.
     */
    private static boolean recording(Phone phone) {
        RecordSleepActivity a = phone.top(RecordSleepActivity.class);
        ImageView wave = a.findViewById(R.id.wave_img);
        return a.findViewById(R.id.btn_record).isSelected() && wave.getVisibility() == View.VISIBLE
                && ((AnimationDrawable) wave.getDrawable()).isRunning() && a.findViewById(R.id.back).getVisibility() == View.GONE
                && phone.shows(a.getString(R.string.record_hint_text));
    }

    @Test
    public void recordScreenShowsHeadsetAndBatteryNoticesThenTheBrandsPermissionGuideAndTips() {
        // The brand is set before the phone is built, so every check the app makes reads this
        // brand.
        ShadowBuild.setBrand("Xiaomi");
        Phone phone = new Phone();
        // A plugged-in headset and a 15% battery that is not charging bring up both notices on the
        // same opening.
        Bedside.headset(true);
        Bedside.battery(15, false);
        phone.app.startActivity(new Intent(phone.app, RecordSleepActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle(0);
        RecordSleepActivity a = phone.top(RecordSleepActivity.class);
        assertTrue(phone.shows(a.getString(R.string.headset_on)));
        assertTrue(phone.shows(a.getString(R.string.battery_low)));
        // The permission guide is held back until the battery notice is dismissed.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("permissionDialog"));
        // The battery notice is on top; its OK opens the guide, whose OK opens MIUI's permission editor.
        phone.tap("ok");
        assertFalse(phone.shows(a.getString(R.string.battery_low)));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("permissionDialog"));
        phone.tap("ok");
        // For this brand the guide's OK sends the vendor's permission-editor action, and show_hide
        // becomes "true" so the guide is not offered again.
        assertEquals("miui.intent.action.APP_PERM_EDITOR", phone.systemIntents.get(phone.systemIntents.size() - 1).getAction());
        assertEquals("true", SharedPreferencesManager.getValue("show_hide"));
        // This OK dismisses the headset notice, the last one left.
        phone.tap("ok");
        assertFalse(phone.shows(a.getString(R.string.headset_on)));
        phone.tap("question");
        phone.top(RecordTipsActivity.class);
        phone.back();
        phone.top(RecordSleepActivity.class);

        // Once opened, the guide is not shown again; Huawei phones never see it; other brands go to the app's details.
        // A charging battery, or one charged enough for the night, goes straight to the guide.
        phone.back();
        // Each pass reopens the record screen with no headset. The first brand has the guide
        // marked seen and a 15% battery that is charging; the other two have an 80% battery. Only
        // the third brand is expected to show the guide, and its OK opens the app's details
        // settings.
        for (String brand : new String[]{"Xiaomi", "HUAWEI", "vivo"}) {
            ShadowBuild.setBrand(brand);
            SharedPreferencesManager.setValue("show_hide", brand.equals("Xiaomi") ? "true" : "");
            Bedside.headset(false);
            Bedside.battery(brand.equals("Xiaomi") ? 15 : 80, brand.equals("Xiaomi"));
            phone.app.startActivity(new Intent(phone.app, RecordSleepActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            phone.settle(0);
            assertFalse(phone.shows(phone.top().getString(R.string.headset_on)));
            assertFalse(phone.shows(phone.top().getString(R.string.battery_low)));
            boolean guide = phone.top(RecordSleepActivity.class).getSupportFragmentManager().findFragmentByTag("permissionDialog") != null;
            // The brand is the assertion message, so a failure names the pass that broke.
            assertEquals(brand, brand.equals("vivo"), guide);
            if (guide) {
                phone.tap("ok");
                assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        phone.systemIntents.get(phone.systemIntents.size() - 1).getAction());
            }
            // Back closes the record screen before the next brand is tried.
            phone.back();
        }
    }

    @Test
    public void startingAsksForTheMicrophoneChecksFreeSpaceThenRecordsThroughBaliService() throws Exception {
        // Bedside.mic installs the generated night as the microphone's source and returns it. From
        // then on, night.position shows how far recording has read.
        NightSource night = Bedside.mic(new NightSource(200, 0));
        Phone phone = recordScreen(true);
        // Free space drops to 1.5 only after the screen has opened, so the check made on tapping
        // record sees it.
        Bedside.freeSpace(1.5);
        phone.tap("ok");
        RecordSleepActivity a = phone.top(RecordSleepActivity.class);
        phone.tap("btn_record");
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        MemoryNotEnoughDialog dialog = (MemoryNotEnoughDialog) a.getSupportFragmentManager().findFragmentByTag("memoryInfo");
        // The dialog receives the free space formatted to two decimals, and the microphone has not
        // been read at all.
        assertEquals("1.50", dialog.getArguments().getString("current_memory"));
        assertTrue(phone.shows(a.getString(R.string.memory_not_enough_tips, "1.50")));
        assertEquals(0, night.position);
        assertFalse(a.findViewById(R.id.btn_record).isSelected());
        phone.tap("知道了");

        // At 2.5 the same tap passes the space check and recording starts.
        Bedside.freeSpace(2.5);
        phone.tap("btn_record");
        assertTrue(recording(phone));
        File file = new File(PathConfig.currentPath);
        // The recording goes to PathConfig.currentPath, inside a com.nortania.bali folder under
        // the app's external files directory.
        assertEquals(new File(a.getExternalFilesDir(null), "com.nortania.bali"), file.getParentFile());
        // Waits until recording has both consumed samples and written bytes.
        phone.until("samples in the file", () -> file.length() > 0 && night.position > 0);
        endNight();
        // Once the engine has answered, the record button is no longer selected.
        assertFalse(a.findViewById(R.id.btn_record).isSelected());
    }

    @Test
    public void pauseOpensTheFinishPageAndContinueRecordsOnIntoTheSameFile() throws Exception {
        NightSource night = Bedside.mic(new NightSource(200, 0));
        Phone phone = recordScreen(true);
        phone.tap("ok");
        phone.tap("btn_record");
        // The path is kept so the file after continuing can be compared with the first one.
        String path = PathConfig.currentPath;
        // A second tap on record pauses and opens the finish page.
        phone.tap("btn_record");
        RecordSleepFinishActivity finish = phone.top(RecordSleepFinishActivity.class);
        // An unchanged read position after 500 ms of looper time shows the microphone is not read
        // while paused.
        int paused = night.position;
        phone.settle(500);
        assertEquals(paused, night.position);
        // A guest's "finish" does nothing: the recording is neither stopped nor submitted.
        phone.tap("record_finish_yes");
        // For a guest the finish button stays enabled, because nothing was submitted.
        assertTrue(finish.findViewById(R.id.record_finish_yes).isEnabled());
        phone.top(RecordSleepFinishActivity.class);

        phone.tap("continue_record");
        assertTrue(recording(phone));
        // Waits for the engine and then requires that the whole generated night has been read.
        Bedside.awaitEngine();
        assertTrue(night.drained);
        phone.tap("btn_record");
        phone.top(RecordSleepFinishActivity.class);
        endNight();
        assertEquals(path, AudioDataManager.sOriginPath);
        File file = new File(path);
        // A single file in the folder shows that continuing appended to the first file rather than
        // starting another. Two bytes per 16-bit sample set the minimum length.
        assertEquals(1, file.getParentFile().list().length);
        assertTrue(file.length() >= night.totalSamples * 2L);
        // The engine heard the whole night, both parts of it.
        assertEquals(night.totalSamples / NightSource.RATE, AudioDataManager.sReportData[0]);
    }

    @Test
    public void finishingUploadsTheLoudestThreeMinutesAndTheReportTheResultScreenShowsAndPlays() throws Exception {
        // Registers a user first; after the phone exists the sign-in is written again before
        // recording.
        String[] user = signUp("13800006101");
        NightSource night = Bedside.mic(new NightSource(6));
        Phone phone = recordScreen(false);
        ServerSeed.signedIn(user, "13800006101");
        // What the questionnaire left (ProblemCompleteActivity): its score and all_score.
        UserManger.setValue("score", "2");
        UserManger.setValue("all_score", "82");
        // recordScreen(false) leaves the guide unseen. The OK and cancel taps clear the dialogs
        // the screen opens with, before record is tapped.
        phone.tap("ok").tap("cancel").tap("btn_record");
        assertTrue(recording(phone));
        Bedside.awaitEngine();
        String recording = PathConfig.currentPath;
        phone.tap("btn_record").tap("record_finish_yes");
        phone.until("the result screen", () -> phone.top() instanceof SleepQResultActivity);

        // Slots used here: [0] is recorded seconds, [2] breathing pauses and [4] the voice score.
        // The generated night yields 4 pauses and a score of 75.
        int[] report = AudioDataManager.sReportData;
        assertEquals(night.totalSamples / NightSource.RATE, report[0]);
        assertEquals(4, report[2]);
        assertEquals(75, report[4]);
        // Reads back, with the user's token, the report the finish page uploaded, and compares
        // each stored field with the engine's numbers and the questionnaire score.
        Map<?, ?> stored = (Map<?, ?>) seed().call("GET", "api/report/breath", user[0], ServerSeed.map("id", "")).get("data");
        assertEquals(String.valueOf(report[0]), stored.get("time"));
        assertEquals(String.valueOf(report[2]), stored.get("pause"));
        assertEquals(String.valueOf(report[4]), stored.get("voice_score"));
        assertEquals("82", stored.get("question_score"));
        // 82 * 10% + 75 * 90%
        assertEquals("75.70", stored.get("total_points"));
        assertEquals("1", stored.get("desc"));
        assertEquals("0", stored.get("quality"));
        // A report_type of "1" marks that a recorded report now exists. The reminder test relies
        // on that mark to suppress the alarm.
        assertEquals("1", UserManger.getValue("report_type"));
        // The raw recording is deleted once the upload has succeeded.
        assertFalse(new File(recording).exists());

        // The voice is the loudest three minutes of the night, cut at the engine's offset.
        byte[] voice = download((String) stored.get("voice"));
        // A fresh NightSource(6) produces the same bytes the microphone delivered, so the expected
        // slice can be cut from it. The array holds two bytes per sample.
        byte[] whole = new byte[night.totalSamples * 2];
        new NightSource(6).readInByteArray(whole, 0, whole.length, true);
        // Slot [3] of the sound format is the byte offset where the engine placed the loudest
        // stretch.
        int offset = AudioDataManager.sSoundDataFormat[3];
        // 180 seconds at RATE samples per second and two bytes each.
        assertEquals(NightSource.RATE * 2 * 180, voice.length);
        assertArrayEquals(Arrays.copyOfRange(whole, offset, offset + voice.length), voice);

        // Pauses per hour is pauses × 3600 ÷ seconds, to one decimal. Locale.ROOT keeps the
        // decimal point a dot, and on failure the message lists every text on screen.
        String ahi = String.format(java.util.Locale.ROOT, "%.1f", report[2] * 3600.0 / report[0]);
        assertTrue(phone.texts(), phone.texts().contains(ahi));
        android.support.v4.view.ViewPager pages = phone.top().findViewById(R.id.breath_view_pager);
        // The second page of the result pager shows the raw pause count.
        pages.setCurrentItem(1, false);
        assertTrue(phone.settle(0).texts(), phone.texts().contains("[total_pause_count] " + report[2]));
        pages.setCurrentItem(2, false);
        phone.settle(0);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener copies every AudioTrack write into played. Playback is compared on its
        // first 64 KiB once that much has been written, and the second tap stops it.
        ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, bytes, format) -> played.write(bytes, 0, bytes.length);
        ShadowAudioTrack.addAudioDataListener(ear);
        phone.tap("play");
        phone.until("the voice playing", () -> played.size() >= 65536);
        phone.tap("play");
        ShadowAudioTrack.removeAudioDataListener(ear);
        assertArrayEquals(Arrays.copyOf(voice, 65536), Arrays.copyOf(played.toByteArray(), 65536));
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new java.net.URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            // Copies 64 KiB at a time until read returns -1, or 0.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void failingSubmissionsShowNoNetworkTheServersRefusalOrLeadToLogin() throws Exception {
        String[] user = signUp("13800006102");
        // A microphone that gives nothing (another app holds it): the cut is empty and the server refuses it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return 0;
            }
        });
        Phone phone = recordScreen(true);
        ServerSeed.signedIn(user, "13800006102");
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept for restoring later; setting it to null makes the app see no
        // connection.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        phone.tap("ok").tap("btn_record").tap("btn_record").tap("record_finish_yes");
        RecordSleepFinishActivity finish = phone.top(RecordSleepFinishActivity.class);
        // Offline, the submission stops at NeedNetDialog under the tag net_dialog, and the finish
        // button is enabled again for a retry.
        phone.until("the cut", () -> finish.getSupportFragmentManager().findFragmentByTag("net_dialog") instanceof NeedNetDialog);
        assertTrue(finish.findViewById(R.id.record_finish_yes).isEnabled());
        phone.tap("cancel");

        shadowOf(cm).setActiveNetworkInfo(network);
        phone.tap("record_finish_yes");
        // With the network back, the server rejects the empty upload. Its message is shown as a
        // toast, and the finish button stays usable.
        phone.until("the refusal", () -> "上传的文件是空的".equals(phone.lastToast()));
        assertTrue(phone.top(RecordSleepFinishActivity.class).findViewById(R.id.record_finish_yes).isEnabled());

        // Signing in on another phone ends this token: the next try leads to the login screen.
        seed().call("POST", "api/user/login", null, ServerSeed.map("name", "13800006102", "password", "abc12345"));
        phone.tap("record_finish_yes");
        phone.until("the login screen", () -> phone.top() instanceof LoginActivity);
        // A refused token sends the user to LoginActivity with the token_error toast.
        assertEquals(phone.app.getString(R.string.token_error), phone.toasts.get(phone.toasts.size() - 1));
    }

    @Test
    public void aFailedAnalysisOrCutGivesTheFinishPageItsButtonsBack() throws Exception {
        String[] user = signUp("13800006104");
        Phone phone = new Phone();
        ServerSeed.signedIn(user, "13800006104");
        // Opens the finish page directly, so no recording or engine run exists before the taps.
        phone.app.startActivity(new Intent(phone.app, RecordSleepFinishActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        RecordSleepFinishActivity finish = phone.settle(0).top(RecordSleepFinishActivity.class);
        View yes = finish.findViewById(R.id.record_finish_yes), go = finish.findViewById(R.id.continue_record);
        // The engine fails after the first tap; after the second its report names a recording that is gone, so the cut fails.
        AudioDataManager.setReportData(new int[]{7200, 30, 12, 10, 75, 90, 0, 0, 60});
        // Format 11025 Hz with byte offset 0, the same four-value layout PcmCutUtil takes.
        AudioDataManager.setSoundDataFormat(new int[]{11025, 2, 2, 0});
        // The path sits in the cache directory and is never created, so the cut after
        // ANALYSIS_COMPLETE fails.
        AudioDataManager.setOriginPath(new File(finish.getCacheDir(), "gone.pcm").getPath());
        for (IssueKey engine : new IssueKey[]{IssueKey.ANALYSIS_ERROR, IssueKey.ANALYSIS_COMPLETE}) {
            phone.tap("record_finish_yes");
            // Each tap disables both buttons while the page waits for the engine.
            assertFalse(yes.isEnabled() || go.isEnabled());
            // The event comes from another thread, as the analysis thread sends it, and is joined
            // so it has been delivered. Only then does until drive the looper to hand the buttons
            // back.
            Thread analyzer = new Thread(() -> WatchedImp.getInstance().notifyWatchers(engine, ""));
            analyzer.start();
            analyzer.join();
            phone.until(engine + " giving the buttons back", () -> yes.isEnabled() && go.isEnabled());
        }
    }

    @Test
    public void leavingWithOnlyAQuestionnaireSetsTheNightlyReminderWhichReopensTheRecordScreen() {
        String[] user = signUp("13800006103");
        Phone phone = new Phone();
        ServerSeed.signedIn(user, "13800006103");
        // A report_type of "2" leaves the user with a questionnaire but no recorded night, which
        // is the case that sets the reminder.
        UserManger.setValue("report_type", "2");
        SharedPreferencesManager.setValue("show_hide", "true");
        phone.launch().settle(2000);
        // Back is delivered as key events, and the following OK confirms leaving; that is the
        // point at which the alarm is set.
        pressBack(phone.top(AgreeClauseActivity.class));
        phone.settle(0).tap("ok");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // 21 × 60 + 30 = 1290 minutes after midnight, that is 21:30 local time.
        assertEquals(21 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // The first trigger must lie in the future, and the alarm repeats once a day.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The shown-reminder flag stays false until the alarm has fired.
        assertFalse(BaseApplication.getBaseApplication().isLocalNotificationIsShown());

        // 21:30: the broadcast reaches AlarmReceiver, which shows the reminder.
        try {
            // Fires the alarm's PendingIntent as the system would at 21:30. The checked exception
            // becomes an AssertionError because the test declares none.
            alarm.operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        phone.settle(0);
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(phone.app.getString(R.string.recording_sleep),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        assertTrue(BaseApplication.getBaseApplication().isLocalNotificationIsShown());

        // Back in the app, the home screen opens the record screen, which clears the mark.
        phone.stack.get(phone.stack.size() - 1).pause().stop().restart().resume();
        phone.settle(0);
        phone.top(RecordSleepActivity.class);
        assertFalse(BaseApplication.getBaseApplication().isLocalNotificationIsShown());

        // A user with a recorded report gets no reminder.
        ShadowAlarmManager.reset();
        UserManger.setValue("report_type", "1");
        phone.tap("ok").back();
        pressBack(phone.top(AgreeClauseActivity.class));
        phone.settle(0).tap("ok");
        // With a recorded report, leaving the same way schedules nothing.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** The back key as the system delivers it, through the activity's onKeyDown. */
    private static void pressBack(android.app.Activity a) {
        // A key-down followed by a key-up, so the activity's key handling sees a complete press.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void weightedScoreAndTheThreeMinuteCut() throws Exception {
        // countWeight: the questionnaire's all_score weighs 100 - breathRatio percent, the voice score the rest.
        Phone phone = new Phone();
        // Only created, not started, so countWeight runs on field values set here without the
        // page's own startup work.
        RecordSleepFinishActivity f = org.robolectric.Robolectric.buildActivity(RecordSleepFinishActivity.class).create().get();
        // Row one: 60 × 10% + 75 × 90% = 6 + 67.5 = 73.50, 12 pauses × 3600 ÷ 7200 s = 6.0 and 30
        // snores give 15.0. An empty all_score counts as 0, so row two is 100 × 90% = 90.00, with
        // 30 × 3600 ÷ 5400 = 20.0 snores per hour. Row three: 100 × 40% + 10 × 60% = 46.00, and 1
        // × 3600 ÷ 170 ≈ 21.2 pauses per hour.
        Object[][] cases = {
                // all_score, seconds, pauses, snores, voice score, breathRatio -> weighted, pauses/h, snores/h
                {"60", "7200", "12", 30, 75.0, 90.0, "73.50", 6.0, 15.0},
                {"", "5400", "0", 30, 100.0, 90.0, "90.00", 0.0, 20.0},
                {"100", "170", "1", 9, 10.0, 60.0, "46.00", 21.2, 0.0},
        };
        for (Object[] c : cases) {
            UserManger.setValue("all_score", (String) c[0]);
            set(f, "mPcmTime", c[1]);
            set(f, "mPcmPause", c[2]);
            set(f, "mPcmSnore", c[3]);
            set(f, "snoreScore", c[4]);
            set(f, "breathRatio", c[5]);
            f.countWeight();
            assertEquals(c[6], get(f, "weightResult"));
            assertEquals(c[7], get(f, "pausePerHour"));
            assertEquals(c[8], get(f, "snorePerHour"));
        }

        // PcmCutUtil: 180 s of 11025 Hz 16-bit mono from the byte offset, or to the file's end.
        File dir = Files.createTempDirectory("cut").toFile();
        // 200 seconds of 16-bit audio at 11025 Hz (22050 bytes a second), plus 777 extra bytes.
        byte[] pcm = new byte[11025 * 2 * 200 + 777];
        // A fixed seed makes the random bytes the same on every run.
        new java.util.Random(3).nextBytes(pcm);
        File source = new File(dir, "night.pcm");
        Files.write(source.toPath(), pcm);
        // From byte 1000 a full 180 s fits, which is 3,969,000 bytes. From 100 s (2,205,000) only
        // 2,205,777 bytes remain, so the cut stops at the file's end.
        int[][] offsets = {{1000, 11025 * 2 * 180}, {11025 * 2 * 100, pcm.length - 11025 * 2 * 100}};
        for (int[] o : offsets) {
            File target = new File(dir, "cut" + o[0] + ".pcm");
            CountDownLatch done = new CountDownLatch(1);
            int[] what = new int[1];
            // The handler runs on the main looper and records the message's what. The cut reports
            // completion with 101.
            Handler h = new Handler(Looper.getMainLooper(), m -> { what[0] = m.what; done.countDown(); return true; });
            new PcmCutUtil(source.getPath(), target.getPath(), new int[]{11025, 2, 2, o[0]}).cutPcm(h);
            // until drives the main looper until the handler has received the cut's message.
            phone.until("the cut", () -> done.getCount() == 0);
            assertEquals(101, what[0]);
            assertArrayEquals(Arrays.copyOfRange(pcm, o[0], o[0] + o[1]), Files.readAllBytes(target.toPath()));
        }
    }

    /**
     * The value's boxed type must fit the declared field, or Field.set throws; Integer and Double
     * unbox into int and double fields.
     */
    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
