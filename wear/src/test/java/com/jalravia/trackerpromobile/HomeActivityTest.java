/*
 * Checks under Robolectric that HomeActivity, when this test adds no phone peer, shows the
 * no-app-installed view and starts no other activity.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.jalravia.trackerpromobile.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void noPhoneShowsTheInstallPrompt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The prompt may appear only after setup returns, so the test waits for it with a limit of
        // 3 before the assert.
        Host.idleUntil(() -> home.findViewById(R.id.noAppInstalledView).getVisibility() == View.VISIBLE, 3);
        assertEquals(View.VISIBLE, home.findViewById(R.id.noAppInstalledView).getVisibility());
        assertNull(Host.nextActivity(0));
    }
}
