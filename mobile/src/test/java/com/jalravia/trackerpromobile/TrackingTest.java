package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.DialogInterface;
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
    private static final String REFUSED = "Please select the event/add description.";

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
        assertTrue(Host.idleUntil(() -> event.getAdapter().getCount() == 7 && Host.text(list).contains("Appointment started"), 10));
        ListAdapter names = event.getAdapter();
        assertEquals("Arrived on site", names.getItem(0));
        assertEquals("Others", names.getItem(6));
        assertEquals("Job 1002 Leaking radiator valve", Host.text(tracking.findViewById(R.id.subjectTextView)));

        AppointmentHost.withText(root, "Add Event").performClick();
        AppointmentHost.withText(root, "Save").performClick();
        assertTrue(ShadowToast.showedCustomToast(REFUSED, R.id.text));
        ShadowToast.reset();
        event.setText("Others", false);
        AppointmentHost.withText(root, "Save").performClick();
        assertTrue(ShadowToast.showedCustomToast(REFUSED, R.id.text));
        ((TextInputLayout) tracking.findViewById(R.id.eventDescription)).getEditText().setText("Meter read");
        AppointmentHost.withText(root, "Save").performClick();
        assertTrue(Host.idleUntil(() -> Host.text(list).contains("Meter read"), 10));
        JsonObject saved = api.events().get(1);
        assertEquals("Meter read", saved.get("EventName").getAsString());
        assertEquals(String.valueOf(AppointmentHost.LAT), saved.get("Latitude").getAsString());
        assertTrue(saved.get("IsEvent").getAsBoolean());

        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(101));
        AppointmentHost.withText(root, "Stop").performClick();
        assertEquals("Do you want to stop the appointment?", AppointmentHost.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> Host.text(list).contains("Appointment stopped"), 10));
        assertFalse(Helpers.isAppointmentLive);
        assertEquals(View.GONE, tracking.findViewById(R.id.bottomBtnContainer).getVisibility());
        assertEquals(View.GONE, tracking.findViewById(R.id.liveEventBar).getVisibility());
        assertNull(jobs.getPendingJob(101));
        List<JsonObject> events = api.events();
        assertEquals("Appointment stopped", events.get(events.size() - 1).get("EventName").getAsString());
    }
}
