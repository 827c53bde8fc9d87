/*
 * Launches the app through LaunchActivity with a Phone helper and follows the first-start consent
 * dialog. Agreeing, declining, and a second start with consent already stored each take a
 * different route. The shared state is the agree_to_use preference read through
 * SharedPreferencesManager.
 */
package com.nortania.nobali;

import com.nortania.nobali.activity.AgreeClauseActivity;
import com.nortania.nobali.activity.LaunchActivity;
import com.nortania.nobali.manage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start path, through LaunchActivity as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Test
    public void firstStartAsksConsentAndAgreeingOpensTheHomeScreen() {
        Phone phone = new Phone().launch();
        phone.top(LaunchActivity.class);
        assertTrue(phone.shows("用户协议与隐私声明"));
        // Before consent the application leaves locationService unset; the check after tapping ok
        // shows it is created only once consent is given.
        assertNull(BaseApplication.getBaseApplication().locationService);

        phone.tap("ok");
        assertEquals("yes", SharedPreferencesManager.getValue("agree_to_use"));
        // BaseApplication.onCreate ran again and set up what waits for consent.
        assertNotNull(BaseApplication.getBaseApplication().locationService);
        phone.top(LaunchActivity.class);

        // The launch screen stays on top until the wait has passed, then hands over to
        // AgreeClauseActivity.
        phone.settle(2000);
        phone.top(AgreeClauseActivity.class);
    }

    @Test
    public void decliningClosesTheApp() {
        Phone phone = new Phone().launch();
        phone.tap("cancel");
        // A null top activity means declining finished every activity, not only the dialog.
        assertNull(phone.top());
        assertFalse("yes".equals(SharedPreferencesManager.getValue("agree_to_use")));
    }

    @Test
    public void returningGuestGoesStraightToTheHomeScreen() {
        Phone phone = new Phone();
        // The preference is set between building the phone and launch, so LaunchActivity already
        // finds consent and shows no dialog.
        SharedPreferencesManager.setValue("agree_to_use", "yes");
        phone.launch();
        assertFalse(phone.shows("用户协议与隐私声明"));
        phone.settle(2000);
        phone.top(AgreeClauseActivity.class);
    }
}
