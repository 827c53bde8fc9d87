package com.nortania.nobali;

import android.view.View;
import android.widget.TextView;

import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.NeckCountActivity;
import com.nortania.nobali.activity.ProblemCompleteActivity;
import com.nortania.nobali.activity.ProblemSurveyActivity;
import com.nortania.nobali.activity.RecordGuideActivity;
import com.nortania.nobali.activity.RecordSleepActivity;
import com.nortania.nobali.activity.RecordTipsActivity;
import com.nortania.nobali.activity.RegisterActivity;
import com.nortania.nobali.activity.SleepQResultActivity;
import com.nortania.nobali.manage.ProblemAnsweredManager;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.utils.client.HttpParamsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home screen to questionnaire, the questionnaire and its complete page, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyJobsTest {

    private static Phone home() {
        // Phone.server() is touched while only building the phone, before start launches the app.
        Phone p = new Phone();
        Phone.server();
        return p;
    }

    /** Starts the app; a first start asks for consent, which the user gives. */
    private static Phone start(Phone p) {
        p.launch();
        // The consent dialog appears only on a first start, so the tap is skipped when consent is
        // already stored.
        if (p.shows("hint_content_s")) p.tap("ok");
        return p.settle(2000);
    }

    static void toQuestionnaire(Phone p) {
        start(p).top(AgreeClauseActivity.class);
        // sure_clause accepts the clause, check_sleep then opens the guide, and skip_button jumps
        // past its pages.
        p.tap("sure_clause").tap("check_sleep").tap("skip_button");
        p.top(ProblemSurveyActivity.class);
    }

    /** Answers with the button and waits for the next page to slide in. */
    private static Phone answer(Phone p, String button) {
        // frames(1000) lets the page slide animation run so the next question's views are in place
        // before they are read.
        return p.tap(button).frames(1000);
    }

    private static String counter(Phone p) {
        // The counter has the form "(answered/12)" and sits in R.id.content of whichever activity
        // is on top.
        return ((TextView) p.top().findViewById(R.id.content)).getText().toString();
    }

    private static String question(Phone p) {
        return ((TextView) p.find("problem_name")).getText().toString();
    }

    @Test
    public void homeAsksForTheClauseThenGuidesToTheQuestionnaire() {
        Phone p = start(home());
        p.tap("check_sleep");
        p.top(AgreeClauseActivity.class);
        assertTrue(p.shows("agree_hint"));
        p.tap("sure_clause");
        assertFalse(p.shows("agree_hint"));
        p.tap("check_sleep");
        RecordGuideActivity g = p.top(RecordGuideActivity.class);
        android.view.ViewGroup dots = (android.view.ViewGroup) g.findViewById(R.id.guide_ll_point);
        assertEquals(3, dots.getChildCount());
        assertEquals("跳过", ((TextView) p.find("skip_button")).getText().toString());
        p.swipe("guide_vp", "left", 0);
        assertTrue(dots.getChildAt(1).findViewById(R.id.problem_point).isSelected());
        p.swipe("guide_vp", "left", 0);
        assertTrue(dots.getChildAt(2).findViewById(R.id.problem_point).isSelected());
        assertFalse(dots.getChildAt(0).findViewById(R.id.problem_point).isSelected());
        assertEquals("完成", ((TextView) p.find("skip_button")).getText().toString());
        p.tap("skip_button");
        p.top(ProblemSurveyActivity.class);
        assertTrue(g.isFinishing() || g.isDestroyed());
    }

    @Test
    public void guestAnswersEveryPageRegistersAndTheAnswersGoUp() {
        Phone p = home();
        toQuestionnaire(p);
        // The counter counts pages answered, not taps: after "back" and a changed answer it stays
        // at "(2/12)".
        assertEquals("(0/12)", counter(p));
        answer(p, "yes");                       // snore
        answer(p, "no");                        // tired
        assertEquals("(2/12)", counter(p));
        answer(p, "back");
        assertEquals("您白天是否经常感到疲倦、乏力或嗜睡？", question(p));
        // the answer given is still marked
        assertEquals(p.app.getResources().getColor(R.color.white), ((TextView) p.find("no")).getCurrentTextColor());
        answer(p, "yes");                       // tired, changed: not counted again
        assertEquals("(2/12)", counter(p));
        answer(p, "yes");                       // breath
        answer(p, "no");                        // blood
        answer(p, "yes");                       // neck
        // Swiping the wheel up moves it to a later year; the upload check below needs the birth
        // year to be above 1980.
        p.swipe("options1", "up", 200);        // birth year on the wheel
        answer(p, "sure");
        answer(p, "no");                        // female
        p.type("values", "168");
        answer(p, "yes");
        // An empty weight with "yes" shows the prompt and keeps the page, so the counter stays at
        // "(8/12)".
        p.type("values", "");
        p.tap("yes");
        assertTrue(p.shows("prompt"));
        assertEquals("(8/12)", counter(p));
        p.type("values", "72");
        answer(p, "yes");
        answer(p, "no");                        // sas
        // With no option picked, "next" only shows the toast and the counter stays at "(10/12)".
        p.tap("next");
        assertEquals("请至少选择一项后，继续下一题", p.lastToast());
        assertEquals("(10/12)", counter(p));
        // Options are sent as zero-based indexes joined by commas: answer_1 and answer_3 go up as
        // expect "0,2", answer_2 on the next page as help "1".
        p.tap("answer_1").tap("answer_3");
        answer(p, "next");
        p.tap("answer_2");
        answer(p, "next");

        // a guest is asked to register first; the answers go up once that succeeds
        p.top(RegisterActivity.class);
        String phone = "13900004001";
        p.type("register_phone_edit", phone).tap("get_auth_code");
        p.type("app_code_input", Phone.server().latestCaptchaAnswer()).tap("ok");
        p.type("register_auth_code_edit", Phone.server().smsCode(phone)).type("register_password_edit", "abc12345");
        p.tap("sure_clause").tap("register_next").settle(1000).tap("ok").settle(1000);
        p.top(ProblemCompleteActivity.class);
        Map<String, String> up = Phone.server().answers(phone);
        String birth = up.get("birth");
        assertTrue(birth, Integer.parseInt(birth) > 1980);
        // Answers as uploaded: "no" on the sex page is sent as user_sex 1, and "no" on sas as 0.
        assertEquals("1 1 1 0 1 1 168 72 0 0,2 1", up.get("snore") + " " + up.get("tired") + " " + up.get("breath") + " "
                + up.get("blood") + " " + up.get("neck") + " " + up.get("user_sex") + " " + up.get("height") + " "
                + up.get("weight") + " " + up.get("sas") + " " + up.get("expect") + " " + up.get("help"));
        // four yes and a BMI of 25.51: five risk points, at risk; blood, sas-free weights: 18
        assertEquals("5 0 18", up.get("score") + " " + up.get("desc") + " " + up.get("question_score"));
        assertTrue(p.shows("you_answer_result"));
    }

    @Test
    public void notKnowingTheNeckSizeShowsHowAndComesBack() {
        Phone p = home();
        toQuestionnaire(p);
        // Four "no" answers bring the questionnaire to the neck page, the fifth, with "(4/12)"
        // shown.
        for (int i = 0; i < 4; i++) answer(p, "no");
        p.tap("do_not_known_neck");
        p.top(NeckCountActivity.class);
        p.back();
        // Coming back from NeckCountActivity leaves the same page and count in place.
        p.top(ProblemSurveyActivity.class);
        assertEquals("您的颈围是否大于40厘米？", question(p));
        assertEquals("(4/12)", counter(p));
    }

    @Test
    public void skippingSubmitsDefaultsAndTheCompletePageLeadsOn() {
        Phone p = home();
        // A signed-in user is not sent to register, so skip leads straight to the complete page.
        ServerAccounts.signedIn("13900004002");
        toQuestionnaire(p);
        answer(p, "yes");
        answer(p, "yes");
        answer(p, "yes");
        p.tap("skip").settle(500);
        ProblemCompleteActivity c = p.top(ProblemCompleteActivity.class);
        Map<String, String> up = Phone.server().answers("13900004002");
        // Skipped pages go up as defaults: birth -1, height and weight 0, everything else 0.
        assertEquals("1 1 1 0 0 0 -1 0 0 0", up.get("snore") + " " + up.get("tired") + " " + up.get("breath") + " "
                + up.get("blood") + " " + up.get("neck") + " " + up.get("birth") + " " + up.get("user_sex") + " "
                + up.get("height") + " " + up.get("weight") + " " + up.get("sas"));
        // Three risks make desc "0"; the weights left are blood 18, neck 18 and BMI 18, since a
        // height of 0 gives BMI 0, no risk: 54.
        assertEquals("3 0 54", up.get("score") + " " + up.get("desc") + " " + up.get("question_score"));
        assertTrue(p.shows("you_answer_result"));
        assertEquals("3", UserManger.getValue("score"));
        assertEquals("54", UserManger.getValue("all_score"));

        p.tap("record_sleep").settle(500);
        p.top(RecordSleepActivity.class);
        p.tap("ok").tap("cancel").tap("back");     // its battery and microphone notes, then back
        p.top(ProblemCompleteActivity.class);
        p.tap("question").top(RecordTipsActivity.class);
        p.back().top(ProblemCompleteActivity.class);

        // answers sent from another phone meanwhile; see results sends this phone's again
        Map<String, String> other = ProblemAnsweredManager.initAnsweredData();
        // An upload of plain defaults overwrites the stored answers, so snore reads "0" until this
        // phone sends its own again.
        ServerAccounts.api().uploadReport("Bearer " + UserManger.getValue("token"), HttpParamsUtil.getSignParams(other)).toBlocking().first();
        assertEquals("0", Phone.server().answers("13900004002").get("snore"));
        p.tap("see_results");
        p.until("the result screen", () -> p.top() instanceof SleepQResultActivity);
        // see_results uploads this phone's answers again before the result screen opens, bringing
        // snore back to "1".
        assertEquals("1", Phone.server().answers("13900004002").get("snore"));
        assertEquals("2", UserManger.getValue("report_type"));
        assertTrue(c.isDestroyed());
        // a questionnaire-only report loads nothing on the result screen
        assertEquals(View.INVISIBLE, p.top().findViewById(R.id.result_main_layout).getVisibility());
    }

    @Test
    public void scoringCountsRisksAndWeighsTheRest() {
        String[] keys = {"snore", "tired", "breath", "blood", "neck", "birth", "user_sex", "height", "weight", "sas", "expect", "help"};
        // nothing at risk: every weight, 5 + 18 + 23 + 18 + 18 + BMI 18 = 100
        assertEquals("0 1 100", score(keys, "height", "170", "weight", "60"));
        // Two risks stay under three, so desc is "1"; 100 - 5 (snore) - 18 (tired) = 77.
        assertEquals("2 1 77", score(keys, "snore", "1", "tired", "1", "height", "170", "weight", "60"));
        // BMI 24.0 is a risk (96 kg, 200 cm), 23.99 is not
        assertEquals("3 0 59", score(keys, "snore", "1", "tired", "1", "height", "200", "weight", "96"));
        assertEquals("2 1 77", score(keys, "snore", "1", "tired", "1", "height", "200", "weight", "95.96"));
        // a breath pause weighs 23; sas counts as a risk but has no weight
        assertEquals("2 1 77", score(keys, "breath", "1", "sas", "1", "height", "170", "weight", "60"));
        // a height that is no number gives BMI 0
        assertEquals("0 1 100", score(keys, "height", "abc", "weight", "60"));
        // the multi-choice pages are no risks, whichever option is picked
        assertEquals("0 1 100", score(keys, "expect", "1", "help", "1", "height", "170", "weight", "60"));
        // five answers and the BMI make six risks
        assertEquals("6 0 0", score(keys, "snore", "1", "tired", "1", "breath", "1", "blood", "1", "neck", "1", "height", "160", "weight", "90"));
        // a phone in Arabic writes numbers with its own digits; the BMI of 24.0 still counts
        java.util.Locale phoneLocale = java.util.Locale.getDefault();
        // The default locale is changed for this call only and put back in finally, so later tests
        // keep the phone's own locale.
        java.util.Locale.setDefault(new java.util.Locale("ar"));
        try {
            assertEquals("3 0 59", score(keys, "snore", "1", "tired", "1", "height", "200", "weight", "96"));
        } finally {
            java.util.Locale.setDefault(phoneLocale);
        }
    }

    private static String score(String[] keys, String... answers) {
        // Starts from the defaults that initAnsweredData gives and overwrites only the keys
        // passed, as key, value pairs.
        Map<String, String> m = ProblemAnsweredManager.initAnsweredData();
        for (int i = 0; i < answers.length; i += 2) m.put(answers[i], answers[i + 1]);
        // resetScore runs first so each call starts from a fresh score; setResultMap then writes
        // score, desc and question_score into the same map.
        ProblemAnsweredManager.resetScore();
        ProblemAnsweredManager.setResultMap(m, keys);
        return m.get("score") + " " + m.get("desc") + " " + m.get("question_score");
    }
}
