/*
 * Checks the background location job end to end under Robolectric: with an appointment live on the
 * server, a scheduled GPS fix is sent as a non-event ping and the tracking list reloads. With no
 * live appointment, or with a stray broadcast, nothing is sent. Each test drives the job through
 * runScheduledJob and reads what reached the server from api.events(). Setup logs in and drops the
 * shared LocalBroadcastManager, so receivers registered by earlier tests' screens cannot react to
 * this test's broadcasts.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.LocationServices.LocationJobService;
import com.jalravia.trackerpromobile.Mobile.TrackAppointmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppointmentHost.GeocoderAnswer.class)
public class LiveLocationTest extends ApiTest {
    /**
     * The tests look for the location job in this scheduler under id 101.
     */
    private final JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);

    @Before
    public void setUp() {
        // Every test here starts with a logged-in engineer, set before any screen is built.
        AppointmentHost.loggedIn();
        freshLocalBroadcasts();
    }

    /** The host's part: a new process starts with no receivers left by the screens of earlier tests. */
    static void freshLocalBroadcasts() {
        // Clearing the singleton makes the next getInstance build a new manager with no registered
        // receivers; without this, a screen left from an earlier test could still receive
        // location_update broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void scheduledFixGoesLiveAndReloadsTracking() throws Exception {
        AppointmentHost.startedElsewhere(api, 5002);
        TrackAppointmentActivity tracking = AppointmentHost.trackingFromDashboard();
        View list = tracking.findViewById(R.id.trackAppointment_list_view);
        // The job is already pending before any fix, so opening tracking for a live appointment is
        // what scheduled it.
        assertNotNull(jobs.getPendingJob(101));
        runScheduledJob();
        // The geocoded street appearing in the list shows the tracking screen reloaded after the
        // ping was sent.
        assertTrue(Host.idleUntil(() -> Host.text(list).contains("4 Station Road"), 10));
        // The entry at index 0 was recorded before this fix, so the fix's ping sits at index 1.
        JsonObject ping = api.events().get(1);
        assertEquals(5002, ping.get("AppointmentId").getAsInt());
        assertEquals(String.valueOf(AppointmentHost.LNG), ping.get("Longitude").getAsString());
        assertEquals("LS1 4DY", ping.get("Postcode").getAsString());
        // IsEvent false marks a plain location ping, unlike the named events such as an
        // appointment start.
        assertFalse(ping.get("IsEvent").getAsBoolean());

        // Within the tracking interval (5 minutes) the next fix is kept back and the job scheduled again.
        jobs.cancelAll();
        // Cancelling first proves that the pending job seen afterwards was scheduled again by this
        // run, not left over from the first.
        runScheduledJob();
        // No third entry within the short wait shows the second fix was held back.
        assertFalse(Host.idleUntil(() -> api.events().size() > 2, 2));
        assertNotNull(jobs.getPendingJob(101));
    }

    @Test
    public void noFixIsSentWithoutALiveAppointment() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The open count filling in marks the dashboard's load as done before the job runs.
        Host.idleUntil(() -> !Host.text(dashboard.findViewById(R.id.openJobCountTextView)).isEmpty(), 10);
        runScheduledJob();
        assertFalse(Host.idleUntil(() -> !api.events().isEmpty(), 2));
    }

    @Test
    @Config(shadows = AppointmentHost.GeocoderWithout.class)
    public void fixWithNoAddressGoesLiveWithAnEmptyAddress() throws Exception {
        AppointmentHost.startedElsewhere(api, 5002);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Running the job only after the static reads 5002 keeps the test from racing the
        // dashboard's load.
        assertTrue(Host.idleUntil(() -> Helpers.liveAppointmentId == 5002, 10));
        runScheduledJob();
        assertTrue(Host.idleUntil(() -> api.events().size() > 1, 10));
        // Without a geocoded address the ping still goes out, with the postcode as an empty string
        // rather than missing or null.
        assertEquals("", api.events().get(1).get("Postcode").getAsString());
    }

    @Test
    public void locationUpdateSentOutsideTheAppIsIgnored() {
        // Sent through the ordinary Context channel rather than LocalBroadcastManager, this
        // broadcast must not lead to any request to the server.
        Robolectric.buildActivity(DashboardActivity.class).setup().get().sendBroadcast(new Intent("location_update"));
        assertFalse(Host.idleUntil(() -> !api.events().isEmpty(), 2));
    }

    /** What the job scheduler does when the job's time comes: the service runs and the GPS answers. */
    private static void runScheduledJob() {
        LocationJobService service = Robolectric.buildService(LocationJobService.class).create().get();
        service.onStartJob(null);
        // The fix is delivered only after onStartJob has run.
        AppointmentHost.fix();
        // The job must report itself finished once the fix is handled, or the scheduler would
        // treat it as still running.
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
