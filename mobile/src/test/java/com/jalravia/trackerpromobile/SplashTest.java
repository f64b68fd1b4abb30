/*
 * Checks where the launcher activity sends the engineer: to login on a fresh install, and to the
 * dashboard once a login has synced within the day, including on a phone set to Korean.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.LoginActivity;
import com.jalravia.trackerpromobile.Mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends ApiTest {
    @Test
    public void freshInstallStartsOnLogin() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = Host.nextActivity(3);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Launching the login screen also checks that it builds without error.
        Host.launch(next);
    }

    @Test
    public void loggedInAndSyncedWithinADayStartsOnDashboard() {
        // Borrows the logged-in, recently synced state prepared by DashboardTest.
        DashboardTest.loaded(api);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(DashboardActivity.class.getName(), Host.nextActivity(3).getComponent().getClassName());
    }

    /** The last sync time is stored with English AM/PM markers, whatever the phone's language. */
    @Test
    @Config(qualifiers = "ko")
    public void syncedLoginOnAPhoneInKoreanStartsOnDashboardToo() {
        // The same steps run under the ko qualifier, so the stored sync time is read back with a
        // non-English locale.
        loggedInAndSyncedWithinADayStartsOnDashboard();
    }
}
