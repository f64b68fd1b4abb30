/*
 * Logs in, opens the dashboard against the API server and runs it through a full stop-and-restart
 * cycle, then checks that no dialog was shown and that the activity is not finishing.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalravia.trackerpromobile.Mobile.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends ApiTest {
    /** Play Core finds no store here: the dashboard's check ends quietly, with no update prompt, through stop and restart. */
    @Test
    public void updateCheckWithoutStoreEndsQuietly() {
        AppointmentHost.loggedIn();
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // A filled open-job count means the dashboard's first load has answered, so the lifecycle
        // steps run on a settled screen.
        assertTrue(Host.idleUntil(() -> !Host.text(dashboard.get().findViewById(R.id.openJobCountTextView)).isEmpty(), 10));
        dashboard.pause().stop().restart().start().resume();
        // Runs the looper for the whole span, so a late update callback would still have its
        // chance to show a dialog before the checks.
        Host.idleUntil(() -> false, 2);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(dashboard.get().isFinishing());
    }
}
