/*
 * Drives the appointment tracking screen under Robolectric against the API server in the inherited
 * api field, and checks both what the screen shows and what the server stored. Before each test
 * the user is logged in and appointment 5002 is put in the started state, so the server's event
 * list already holds that start at index 0 and later saves and stops follow it. Toasts are read
 * through ShadowToast and questions through ShadowDialog. Host.idleUntil runs the main looper
 * until a condition holds or its span runs out.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.TrackAppointmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppointmentHost.GeocoderAnswer.class)
public class TrackingTest extends ApiTest {
    /**
     * Toast text for a Save with no event chosen, or with Others chosen and no description.
     */
    private static final String REFUSED = "Please select the event/add description.";
    /**
     * Generic failure toast, expected both when the API refuses a request and when the address
     * lookup fails.
     */
    private static final String AGAIN = "Something went wrong! Please try again";

    @Before
    public void setUp() throws Exception {
        AppointmentHost.loggedIn();
        AppointmentHost.startedElsewhere(api, 5002);
    }

    @Test
    public void eventsAddAndStop() {
        TrackAppointmentActivity tracking = AppointmentHost.trackingFromDashboard();
        AppointmentHost.fix();
        View root = tracking.getWindow().getDecorView();
        View list = tracking.findViewById(R.id.trackAppointment_list_view);
        AutoCompleteTextView event = (AutoCompleteTextView) ((TextInputLayout) tracking.findViewById(R.id.eventsDropdown)).getEditText();
        // The seven names come from the server's event-name list; waiting for both the names and
        // the started entry lets both loading calls answer before anything is clicked.
        assertTrue(Host.idleUntil(() -> event.getAdapter().getCount() == 7 && Host.text(list).contains("Appointment started"), 10));
        ListAdapter names = event.getAdapter();
        assertEquals("Arrived on site", names.getItem(0));
        assertEquals("Others", names.getItem(6));
        // The server's Title is the module with spaces removed, the job id and the subject, so
        // appointment 5002 shows its job 1002 here.
        assertEquals("Job 1002 Leaking radiator valve", Host.text(tracking.findViewById(R.id.subjectTextView)));

        AppointmentHost.withText(root, "Add Event").performClick();
        AppointmentHost.withText(root, "Save").performClick();
        // Save with nothing chosen is refused on the phone; the toast is matched by its text
        // inside the custom layout's R.id.text view.
        assertTrue(ShadowToast.showedCustomToast(REFUSED, R.id.text));
        // Clearing the recorded toasts makes the next assertion prove a second refusal instead of
        // matching the first one again.
        ShadowToast.reset();
        // The false argument sets the text without filtering; choosing Others still needs a
        // description before Save is accepted.
        event.setText("Others", false);
        AppointmentHost.withText(root, "Save").performClick();
        assertTrue(ShadowToast.showedCustomToast(REFUSED, R.id.text));
        ((TextInputLayout) tracking.findViewById(R.id.eventDescription)).getEditText().setText("Meter read");
        AppointmentHost.withText(root, "Save").performClick();
        assertTrue(Host.idleUntil(() -> Host.text(list).contains("Meter read"), 10));
        // Index 0 is the start stored during setUp, so index 1 is this save: its EventName is the
        // typed description, not Others, and Latitude holds the fix's value as text.
        JsonObject saved = api.events().get(1);
        assertEquals("Meter read", saved.get("EventName").getAsString());
        assertEquals(String.valueOf(AppointmentHost.LAT), saved.get("Latitude").getAsString());
        assertTrue(saved.get("IsEvent").getAsBoolean());

        // Job 101 is expected while the appointment is live, and it must be gone once the
        // appointment stops.
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(101));
        AppointmentHost.withText(root, "Stop").performClick();
        assertEquals("Do you want to stop the appointment?", AppointmentHost.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> Host.text(list).contains("Appointment stopped"), 10));
        assertFalse(Helpers.isAppointmentLive);
        // After the stop, Helpers.isAppointmentLive is cleared and both the button bar and the
        // live bar are hidden.
        assertEquals(View.GONE, tracking.findViewById(R.id.bottomBtnContainer).getVisibility());
        assertEquals(View.GONE, tracking.findViewById(R.id.liveEventBar).getVisibility());
        assertNull(jobs.getPendingJob(101));
        List<JsonObject> events = api.events();
        // The server appends the stop event in updateStatus, so it is the newest one stored.
        assertEquals("Appointment stopped", events.get(events.size() - 1).get("EventName").getAsString());
    }

    @Test
    public void serverErrorsLeaveTheScreenOpen() {
        Context app = RuntimeEnvironment.getApplication();
        // The server's route matches no company for this name and answers HTTP 400 before any path
        // is looked at, so the screen's first request fails.
        app.getSharedPreferences("trackerpro", Context.MODE_PRIVATE).edit().putString("companyName", "gone").commit();
        TrackAppointmentActivity tracking = Host.launch(new Intent(app, TrackAppointmentActivity.class).putExtra("Id", 5002));
        assertTrue(Host.idleUntil(() -> ShadowToast.showedCustomToast(AGAIN, R.id.text), 5));
        // A condition that never holds keeps the looper running for the whole span, so any late
        // callback runs before the progress bar is checked.
        Host.idleUntil(() -> false, 1);
        assertEquals(View.INVISIBLE, tracking.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    @Config(shadows = AppointmentHost.GeocoderWithout.class)
    public void firstLaunchAsksForLocationAndEventsNeedAFixButNoAddress() {
        // The GeocoderWithout shadow replaces the geocoder for this test; its static down flag
        // decides whether lookups fail.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With both location permissions denied, no fix reaches Helpers.location, so save and stop
        // each end at the location-service dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        TrackAppointmentActivity tracking = AppointmentHost.trackingFromDashboard();
        AppointmentHost.fix();
        assertNull(Helpers.location);
        View root = tracking.getWindow().getDecorView();
        String noFix = "Please turn on your location service to start/stop your appointment.";
        save(tracking, "Arrived on site");
        assertEquals(noFix, AppointmentHost.dialogMessage());
        AppointmentHost.withText(root, "Cancel").performClick();
        stop(root);
        assertEquals(noFix, AppointmentHost.dialogMessage());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Robolectric does not answer a permission request by itself, so the test calls the
        // callback with the request code the activity last used.
        tracking.onRequestPermissionsResult(shadowOf(tracking).getLastRequestedPermission().requestCode, location,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppointmentHost.fix();
        // The fix is now present but the address lookup is down, so both save and stop end in the
        // generic toast and leave the progress bar hidden.
        AppointmentHost.GeocoderWithout.down = true;
        save(tracking, "Arrived on site");
        assertTrue(ShadowToast.showedCustomToast(AGAIN, R.id.text));
        AppointmentHost.withText(root, "Cancel").performClick();
        ShadowToast.reset();
        stop(root);
        assertTrue(ShadowToast.showedCustomToast(AGAIN, R.id.text));
        assertEquals(View.INVISIBLE, tracking.findViewById(R.id.progressBar).getVisibility());

        AppointmentHost.GeocoderWithout.down = false;
        View list = tracking.findViewById(R.id.trackAppointment_list_view);
        save(tracking, "Arrived on site");
        assertTrue(Host.idleUntil(() -> Host.text(list).contains("Arrived on site"), 10));
        stop(root);
        assertTrue(Host.idleUntil(() -> Host.text(list).contains("Appointment stopped"), 10));
        // subList(1, 3) takes the arrival and the stop that follow setUp's start. Joining Latitude
        // and Address with a space checks both fields at once, and the expected trailing space
        // means the address went out empty.
        for (JsonObject event : api.events().subList(1, 3)) {
            assertEquals(AppointmentHost.LAT + " ", event.get("Latitude").getAsString() + " " + event.get("Address").getAsString());
        }
    }

    /** Add Event, the event chosen, and Save. */
    private static void save(TrackAppointmentActivity tracking, String event) {
        AppointmentHost.withText(tracking.getWindow().getDecorView(), "Add Event").performClick();
        ((AutoCompleteTextView) ((TextInputLayout) tracking.findViewById(R.id.eventsDropdown)).getEditText()).setText(event, false);
        AppointmentHost.withText(tracking.getWindow().getDecorView(), "Save").performClick();
    }

    /** Stop, and OK to its question. */
    private static void stop(View root) {
        AppointmentHost.withText(root, "Stop").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posted before the caller checks its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
