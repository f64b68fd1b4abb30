/*
 * Covers starting an appointment from the open jobs list and from job details. The start checks
 * location permission and GPS, takes a fix and asks for confirmation. It then checks with the
 * server that no other appointment is live, posts an "Appointment started" event with the geocoded
 * address, schedules the location job and opens tracking. openJobs goes from the dashboard to the
 * list once the open count reads 3, row finds a list row by subject, and answer presses a button
 * on the confirmation dialog. Refusals, missing addresses and server or geocoder failures are each
 * checked for the dialog shown, the spinner hidden and the events recorded.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.JobDetailsActivity;
import com.jalravia.trackerpromobile.Mobile.JobListActivity;
import com.jalravia.trackerpromobile.Mobile.TrackAppointmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppointmentHost.GeocoderAnswer.class)
public class StartAppointmentTest extends ApiTest {
    @Before
    public void setUp() {
        AppointmentHost.loggedIn();
    }

    @Test
    public void startFromListRowOpensTrackingAndTheLiveBar() {
        JobListActivity list = openJobs();
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // No location job exists before the start, so the pending one found later was scheduled by
        // it.
        assertNull(jobs.getPendingJob(101));
        row(list, "Leaking radiator valve").findViewById(R.id.startBtn).performClick();
        // The fix must come before the confirmation dialog appears, since answer waits for that
        // dialog.
        AppointmentHost.fix();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent tracking = Host.nextActivity(5);
        assertEquals(TrackAppointmentActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(5002, tracking.getIntExtra("Id", 0));
        // The start event is the first entry the server records in this test.
        JsonObject started = api.events().get(0);
        assertEquals("Appointment started", started.get("EventName").getAsString());
        assertEquals(String.valueOf(AppointmentHost.LAT), started.get("Latitude").getAsString());
        // The street line opens the address, which holds more than that line.
        assertTrue(started.get("Address").getAsString().startsWith("4 Station Road"));
        assertEquals("LS1 4DY", started.get("Postcode").getAsString());
        assertNotNull(jobs.getPendingJob(101));
        // Launching the tracking intent checks that the screen builds for appointment 5002.
        Host.launch(tracking);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View dashboardBar = dashboard.findViewById(R.id.ongoingJobDetailBar);
        // The dashboard's live bar appears once the dashboard learns 5002 is live, and clicking it
        // must open that appointment.
        assertTrue(Host.idleUntil(() -> dashboardBar.getVisibility() == View.VISIBLE, 10));
        assertEquals(5002, opens(dashboardBar).getIntExtra("Id", 0));
        // A copy of the list's own intent relaunches it, so its bar reflects the state after the
        // start.
        JobListActivity again = Host.launch(new Intent(list.getIntent()));
        // The bar text joins job number and subject: job 1002 owns appointment 5002.
        assertEquals("Job 1002 Leaking radiator valve", Host.text(again.findViewById(R.id.liveEventBar)));
        assertEquals(5002, opens(again.findViewById(R.id.liveEventBar)).getIntExtra("Id", 0));
    }

    @Test
    public void startFromDetailsAsksForLocationFirst() {
        JobListActivity list = openJobs();
        row(list, "Leaking radiator valve").performClick();
        JobDetailsActivity details = Host.launch(Host.nextActivity(5));
        // With GPS off, the start stops at a dialog asking for location instead of reaching
        // confirmation.
        AppointmentHost.gps(false);
        details.findViewById(R.id.startBtn).performClick();
        assertEquals("Please turn on your location service to start your appointment.", AppointmentHost.dialogMessage());

        // A second click with GPS on takes the normal path.
        AppointmentHost.gps(true);
        details.findViewById(R.id.startBtn).performClick();
        AppointmentHost.fix();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent tracking = Host.nextActivity(5);
        assertEquals(5002, tracking.getIntExtra("Id", 0));
        JobDetailsActivity again = Host.launch(new Intent(details.getIntent()));
        // The reopened details screen now shows the live bar, which leads to tracking.
        assertEquals(View.VISIBLE, again.findViewById(R.id.liveEventBar).getVisibility());
        assertEquals(TrackAppointmentActivity.class.getName(),
                opens(again.findViewById(R.id.liveEventBar)).getComponent().getClassName());
    }

    @Test
    public void anotherLiveAppointmentRefusesTheStart() throws Exception {
        JobListActivity list = openJobs();
        // Appointment 5001 becomes live on the server only after the list has loaded.
        AppointmentHost.startedElsewhere(api, 5001);
        row(list, "Leaking radiator valve").findViewById(R.id.startBtn).performClick();
        AppointmentHost.fix();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits for the refusal to replace the confirmation as the latest dialog.
        assertTrue(Host.idleUntil(() -> AppointmentHost.dialogMessage().startsWith("Tracking"), 5));
        assertEquals("Tracking on appointment 5001 must be stopped before you can proceed.", AppointmentHost.dialogMessage());
        assertNull(Host.nextActivity(1));
        // The only event is the one recorded when 5001 was made live; the refused start adds none.
        assertEquals(1, api.events().size());
    }

    @Test
    public void startFromDetailsRefusedNamesTheAppointmentLiveNow() throws Exception {
        row(openJobs(), "Leaking radiator valve").performClick();
        JobDetailsActivity details = Host.launch(Host.nextActivity(5));
        AppointmentHost.startedElsewhere(api, 5001);
        details.findViewById(R.id.startBtn).performClick();
        AppointmentHost.fix();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.idleUntil(() -> AppointmentHost.dialogMessage().startsWith("Job No"), 5));
        // From details, the refusal names both job number and appointment id, unlike the list's
        // message.
        assertEquals("Job No 1001 (App ID 5001 ) must be stopped before you can proceed.", AppointmentHost.dialogMessage());
    }

    @Test
    public void startWithoutLocationPermissionAsksForItAndFreesTheScreen() {
        JobListActivity list = openJobs();
        // With fine location denied, the start click requests the permission instead of taking a
        // fix.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        row(list, "Leaking radiator valve").findViewById(R.id.startBtn).performClick();
        // The request comes from the list activity, with fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // The spinner shown for the start is hidden again, so the screen stays usable.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    @Config(shadows = AppointmentHost.GeocoderWithout.class)
    public void startGoesOnWithoutAddressWhenTheGeocoderFindsNone() {
        row(openJobs(), "Leaking radiator valve").findViewById(R.id.startBtn).performClick();
        AppointmentHost.fix();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5002, Host.nextActivity(5).getIntExtra("Id", 0));
        // The start still goes through, with empty address and postcode strings.
        assertEquals("", api.events().get(0).get("Address").getAsString());
        assertEquals("", api.events().get(0).get("Postcode").getAsString());
    }

    @Test
    @Config(shadows = AppointmentHost.GeocoderWithout.class)
    public void serverErrorOrGeocoderFailureAsksToTryAgainAndFreesTheScreen() throws Exception {
        JobListActivity list = openJobs();
        // The live check meets a 503 on the first attempt.
        answering(503, "Service Unavailable");
        // The flag makes the geocoder shadow fail outright rather than find no address.
        AppointmentHost.GeocoderWithout.down = true;
        // First the live check meets a server error; then, the server back, the geocoder fails.
        for (int attempt = 0; attempt < 2; attempt++) {
            row(list, "Leaking radiator valve").findViewById(R.id.startBtn).performClick();
            AppointmentHost.fix();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(Host.idleUntil(() -> AppointmentHost.dialogMessage().equals("Please try again, after sometime."), 5));
            assertEquals(View.INVISIBLE, list.findViewById(R.id.progressBar).getVisibility());
            // Pointing api.baseUrl back at the test API undoes the 503, so the second attempt gets
            // past the live check and reaches the geocoder.
            System.setProperty("api.baseUrl", api.baseUrl());
        }
        // The flag is static, so it is reset here or it would outlive this test.
        AppointmentHost.GeocoderWithout.down = false;
        // Neither failing attempt posted a start event.
        assertTrue(api.events().isEmpty());
    }

    /** From the dashboard, once its counts are in, to the open jobs list. */
    private static JobListActivity openJobs() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView open = dashboard.findViewById(R.id.openJobCountTextView);
        // Waits for a count of 3, so the list that opens has its jobs loaded.
        assertTrue(Host.idleUntil(() -> "3".equals(String.valueOf(open.getText())), 10));
        dashboard.findViewById(R.id.openJobCardView).performClick();
        return Host.launch(Host.nextActivity(5));
    }

    /**
     * Polls the list's visible children until one's text holds the subject; returns null if none
     * shows in time, and the last match if several do.
     */
    private static View row(JobListActivity list, String subject) {
        RecyclerView rows = list.findViewById(R.id.openJobRecyclerView);
        // A one-element array lets the lambda hand back the match.
        View[] found = new View[1];
        Host.idleUntil(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (Host.text(rows.getChildAt(i)).contains(subject)) found[0] = rows.getChildAt(i);
            }
            return found[0] != null;
        }, 10);
        return found[0];
    }

    /** Waits for the confirmation dialog and presses one of its buttons. */
    static void answer(int button) {
        // Waiting for this exact message keeps the click from landing on an earlier dialog.
        assertTrue(Host.idleUntil(() -> AppointmentHost.dialogMessage().equals("Do you want to start this appointment?"), 5));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Clicks a view and returns the activity it asks for. */
    static Intent opens(View view) {
        // The view's click handler must start an activity, which nextActivity then returns.
        view.performClick();
        return Host.nextActivity(5);
    }
}
