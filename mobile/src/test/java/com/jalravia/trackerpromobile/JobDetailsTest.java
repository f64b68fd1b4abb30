/*
 * Opens job details the way an engineer does, by clicking a row of a list built with
 * JobListTest.list. shown joins subject, customer, property and address with " | ", then adds the
 * start and route button visibilities as raw View constants, so "start 0 route 8" means start
 * visible and route gone. Tests cover details bound from the API, from the row while offline, and
 * from the cached list once the API stops, along with the phone, map and web buttons. They also
 * cover starting an appointment using AppointmentHost's permission, fix and geocoder setup. start
 * chains the button, the fix and a yes answer, failedStart reads the resulting dialog, and
 * touchable tells whether touches get through afterward.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.trackerpromobile.Mobile.JobDetailsActivity;
import com.jalravia.trackerpromobile.Mobile.JobListActivity;
import com.jalravia.trackerpromobile.Mobile.TrackAppointmentActivity;
import com.jalravia.trackerpromobile.Mobile.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Job details, opened from a row of a list the dashboard's card opens. */
@RunWith(RobolectricTestRunner.class)
public class JobDetailsTest extends ApiTest {
    /**
     * The subject, customer and property fields of the thermostat job. Tests add its address and
     * button states to match shown.
     */
    static final String THERMOSTAT = "Fit new thermostat | Northgate School | Main Block | ";

    /** A click on the row with the subject, and the details screen it opens, once it shows a subject. */
    static JobDetailsActivity details(JobListActivity list, String subject) {
        // rows measures and lays out the list first, so every row is a child that can be clicked.
        RecyclerView rows = JobListTest.rows(list);
        // indexOf gives -1 for a subject that is not listed, and the click on the next line then
        // fails on a missing child.
        int i = JobListTest.subjects(list).indexOf(subject);
        rows.getChildAt(i).findViewById(R.id.openJobView).performClick();
        JobDetailsActivity details = Host.launch(Host.nextActivity(3));
        // The wait's result is not checked, so a screen that never binds is caught by the caller's
        // assertion instead of here.
        Host.idleUntil(() -> !Host.text(details.findViewById(R.id.subjectTextView)).isEmpty(), 5);
        return details;
    }

    static String shown(JobDetailsActivity details) {
        return Host.text(details.findViewById(R.id.subjectTextView)) + " | " + Host.text(details.findViewById(R.id.customerNameTextView))
                + " | " + Host.text(details.findViewById(R.id.propertyNameTextView)) + " | " + Host.text(details.findViewById(R.id.addressTextView))
                + " | start " + details.findViewById(R.id.startBtn).getVisibility() + " route " + details.findViewById(R.id.routeBtn).getVisibility();
    }

    @Test
    public void rowOpensDetailsFromTheApiAndContactsDial() {
        JobDetailsActivity details = details(JobListTest.list(R.id.openJobCardView, 3), "Fit new thermostat");
        // For an open job the start button is visible (0) and the route button gone (8).
        assertEquals(THERMOSTAT + "1 School Walk, Chapel Allerton, Leeds, West Yorkshire, LS7 3QP | start 0 route 8", shown(details));
        details.findViewById(R.id.phoneBtn).performClick();
        // Only contact 1 has a number; the other two show "--".
        assertEquals("Contact 1:  | 01130000003 | Contact 2:  | -- | Contact 3:  | -- | Cancel",
                Host.text(details.findViewById(R.id.contactSelectionView)));
        details.findViewById(R.id.contact1btn).performClick();
        Intent dial = Host.nextActivity(1);
        // The dial intent carries the number as a tel: URI, and the screen is not left.
        assertEquals(Intent.ACTION_DIAL + " tel:01130000003", dial.getAction() + " " + dial.getData());
        details.findViewById(R.id.contact3btn).performClick();
        // Contact 3 has no number, so a toast appears instead of a dial intent.
        assertEquals("Sorry, There is no Contact.", Host.text(ShadowToast.getLatestToast().getView()));
    }

    @Test
    public void mapGivesDirectionsFromTheFixAndWebOpensTheAppointmentPage() {
        // Location is granted before the list loads, so the map button can ask for a fix without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        JobDetailsActivity details = details(JobListTest.list(R.id.openJobCardView, 3), "Fit new thermostat");
        details.findViewById(R.id.mapBtn).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.8);
        fix.setLongitude(-1.55);
        LocationManager lm = (LocationManager) details.getSystemService(Context.LOCATION_SERVICE);
        // The fix arrives after the map tap, so the directions intent is started from this
        // location.
        shadowOf(lm).simulateLocation(fix);
        // saddr is the simulated fix, 53.8,-1.55, and daddr is the job's own position as the app
        // formats it.
        assertEquals("http://maps.google.com/maps?saddr=53.8,-1.55&daddr=53.8290,-1.5370",
                String.valueOf(Host.nextActivity(2).getData()));
        details.findViewById(R.id.webIconBtn).performClick();
        WebViewActivity web = Host.launch(Host.nextActivity(3));
        assertEquals("https://acme.portal.example/login?inp1=jsmith&returnUrl=/Engineer/Appointment/ViewAppointment?appid=5003",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void stoppedAppointmentShowsRouteToItsTracking() {
        JobDetailsActivity details = details(JobListTest.list(R.id.closedJobCardView, 2), "Replace extractor fan");
        // For a closed job the start button is gone (8) and the route button shown (0).
        assertEquals("Replace extractor fan | Peter Hall | -- | 4 Station Road, Leeds, LS1 4DY | start 8 route 0", shown(details));
        details.findViewById(R.id.routeBtn).performClick();
        Intent track = Host.nextActivity(1);
        // The route button opens tracking for appointment 5005, with isStopped set to true.
        assertEquals(TrackAppointmentActivity.class.getName() + " 5005 true", track.getComponent().getClassName()
                + " " + track.getIntExtra("Id", 0) + " " + track.getBooleanExtra("isStopped", false));
    }

    @Test
    public void withTrackingOffNoStartButton() {
        // A second engineer, 102, whose open jobs list has one row.
        JobListTest.dashboard("asharma", "102", "Anita Sharma").findViewById(R.id.openJobCardView).performClick();
        JobListActivity list = JobListTest.shown(Host.launch(Host.nextActivity(3)), 1);
        // The list row hides the start button, and the details below show it as gone (8) as well.
        assertEquals(View.GONE, JobListTest.rows(list).getChildAt(0).findViewById(R.id.startBtn).getVisibility());
        assertEquals("Unblock drain | Green Cafe | -- | 40 High Street, Bradford, BD1 1AA | start 8 route 8",
                shown(details(list, "Unblock drain")));
    }

    @Test
    public void offlineDetailsAreBoundFromTheRow() {
        // The list was loaded online, so the details can be bound from the row it passes, without
        // the API.
        JobListActivity list = offlineJobList();
        assertEquals(THERMOSTAT + "1 School Walk, Chapel Allerton, Leeds, West Yorkshire, LS7 3QP | start 0 route 8",
                shown(details(list, "Fit new thermostat")));
    }

    @Test
    public void offlineNotificationBindsDetailsFromTheCachedList() {
        JobListActivity list = offlineJobList();
        // The Id is given as the string "5003" with no row attached, so the details must be found
        // in the list cached while online.
        JobDetailsActivity details = Host.launch(new Intent(list, JobDetailsActivity.class).putExtra("Id", "5003").putExtra("module", "Job"));
        assertTrue(Host.idleUntil(() -> shown(details).startsWith(THERMOSTAT), 5));
    }

    @Test
    public void unreachableApiBindsDetailsFromTheCachedList() {
        JobListActivity list = JobListTest.list(R.id.openJobCardView, 3);
        JobListActivity closed = JobListTest.list(R.id.closedJobCardView, 2);
        // The API stops only after both lists have loaded and been cached.
        api.stop();
        assertEquals(THERMOSTAT + "1 School Walk, Chapel Allerton, Leeds, West Yorkshire, LS7 3QP | start 0 route 8",
                shown(details(list, "Fit new thermostat")));
        assertEquals("Replace extractor fan | Peter Hall | -- | 4 Station Road, Leeds, LS1 4DY | start 8 route 0",
                shown(details(closed, "Replace extractor fan")));
    }

    @Test
    public void startWithoutLocationPermissionAsksAndTheNextTapConfirms() {
        AppointmentHost.loggedIn();
        JobDetailsActivity details = details(JobListTest.list(R.id.openJobCardView, 3), "Fit new thermostat");
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // loggedIn granted location, so it is denied again here to force the request on the first
        // tap.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        details.findViewById(R.id.startBtn).performClick();
        // The first tap only starts the system permission request, and the screen stays touchable
        // while it waits.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Host.nextActivity(1).getAction());
        assertTrue(touchable(details));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // The result is fed back by hand with the screen's own request code, as the system would
        // deliver it.
        details.onRequestPermissionsResult(JobDetailsActivity.MY_PERMISSIONS_REQUEST_LOCATION, location, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        details.findViewById(R.id.startBtn).performClick();
        AppointmentHost.fix();
        // The second tap gets the fix and the confirmation dialog. Answering no must start no
        // activity.
        StartAppointmentTest.answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(Host.nextActivity(1));
    }

    @Test
    @Config(shadows = AppointmentHost.GeocoderWithout.class)
    public void startGoesOnWithoutAnAddressAndShowsFailures() {
        AppointmentHost.loggedIn();
        JobDetailsActivity details = details(JobListTest.list(R.id.openJobCardView, 3), "Fit new thermostat");
        // While down, the geocoder throws an IOException, and the start must end in the retry
        // message with touches allowed.
        AppointmentHost.GeocoderWithout.down = true;
        assertEquals("Please try again, after sometime. true", failedStart(details));
        AppointmentHost.GeocoderWithout.down = false;
        Context app = RuntimeEnvironment.getApplication();
        // A company name the API does not know makes the start request itself fail, with the same
        // message.
        app.getSharedPreferences("trackerpro", Context.MODE_PRIVATE).edit().putString("companyName", "gone").commit();
        assertEquals("Please try again, after sometime. true", failedStart(details));
        app.getSharedPreferences("trackerpro", Context.MODE_PRIVATE).edit().putString("companyName", "acme").commit();
        // The geocoder now returns an empty list, and the start must still go through to tracking.
        start(details);
        assertEquals(TrackAppointmentActivity.class.getName(), Host.nextActivity(5).getComponent().getClassName());
        // The double space in "Appointment started  " is the empty address followed by the empty
        // postcode, both sent as blank strings.
        assertEquals("Appointment started  ", api.events().get(0).get("EventName").getAsString() + " "
                + api.events().get(0).get("Address").getAsString() + " " + api.events().get(0).get("Postcode").getAsString());
    }

    @Test
    public void unreachableApiWithNoCachedListTellsAndHasNoContacts() {
        // Only the login is stored, so no cached job list exists to fall back on once the API
        // stops.
        AppointmentHost.loggedIn();
        api.stop();
        JobDetailsActivity details = Host.launch(new Intent(RuntimeEnvironment.getApplication(), JobDetailsActivity.class)
                .putExtra("Id", 5003).putExtra("module", "Job"));
        assertTrue(Host.idleUntil(() -> ShadowToast.showedCustomToast("Something went wrong! Please contact your admin", R.id.text), 5));
        details.findViewById(R.id.contact1btn).performClick();
        // Without details there are no contacts, so contact 1 also gets the no-contact toast.
        assertTrue(ShadowToast.showedCustomToast("Sorry, There is no Contact.", R.id.text));
    }

    /** Start pressed, the fix, and yes to the confirmation. */
    private static void start(JobDetailsActivity details) {
        details.findViewById(R.id.startBtn).performClick();
        AppointmentHost.fix();
        StartAppointmentTest.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The message a start ends with, and whether touches then get through. */
    private static String failedStart(JobDetailsActivity details) {
        start(details);
        // The wait's result is not checked. Whatever the top dialog shows is returned and compared
        // by the caller.
        Host.idleUntil(() -> AppointmentHost.dialogMessage().startsWith("Please"), 5);
        String shown = AppointmentHost.dialogMessage() + " " + touchable(details);
        // Dismissing the dialog means the next failedStart waits on a new dialog rather than
        // reading this one, since dialogMessage ignores dialogs that are no longer showing.
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    /** The open jobs list, loaded online; then the network goes. */
    private static JobListActivity offlineJobList() {
        JobListActivity list = JobListTest.list(R.id.openJobCardView, 3);
        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An empty NetworkCapabilities replaces the active network's own, so the network no longer
        // reports any capability.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        return list;
    }

    private static boolean touchable(JobDetailsActivity details) {
        // The flag bit is zero while the window lets touches through.
        return (details.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }
}
