package com.jalravia.trackerpromobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.TrackAppointmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiStubServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;

/**
 * The host's part for the appointment tests: a fresh app process with the stored login of a returning engineer
 * (jsmith of acme), location permission, the GPS provider, its fix, and the geocoder's answer.
 */
final class AppointmentHost {
    static final double LAT = 53.7961, LNG = -1.5472;

    private AppointmentHost() {
    }

    /** A new process (no live state held) with the preferences login and the dashboard stored before. */
    static void loggedIn() {
        Helpers.isAppointmentLive = false;
        Helpers.liveAppointmentId = 0;
        Helpers.liveAppointmentTitle = "";
        Helpers.liveJobId = "";
        Helpers.location = null;
        Helpers.lastTrackedTime = "";
        Helpers.isTrackingEnabled = false;
        Helpers.trackingInterval = 0;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("trackerpro", Context.MODE_PRIVATE).edit().putString("companyName", "acme")
                .putString("userName", "jsmith").putString("engId", "101").putString("engName", "John Smith")
                .putString("dbName", "AcmeServices").putBoolean("isTrackingEnabled", true).putInt("intervalTime", 5)
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps(true);
    }

    static void gps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The GPS sends a fix to whoever asked for one. */
    static void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The appointment is started from elsewhere (another device or the office), straight at the web API. */
    static void startedElsewhere(ApiStubServer api, int appointmentId) throws Exception {
        String body = "{\"AppointmentId\":" + appointmentId + ",\"Start\":true,\"Stop\":false,\"DatabaseName\":\"AcmeServices\","
                + "\"EngineerName\":\"John Smith\",\"EngineerId\":101}";
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(String.format(api.baseUrl(), "acme")
                + "api/v1/map/updateappstatus")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** From a fresh dashboard, once it knows of the live appointment, through its live bar to the tracking screen. */
    static TrackAppointmentActivity trackingFromDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View bar = dashboard.findViewById(R.id.ongoingJobDetailBar);
        Host.idleUntil(() -> bar.getVisibility() == View.VISIBLE, 10);
        bar.performClick();
        return Host.launch(Host.nextActivity(5));
    }

    /** The visible view under root that shows exactly this text. */
    static View withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The message of the dialog on top, or "" when none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** The geocoder answers every Geocoder the app makes with the fix's street address and postcode. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "4 Station Road, Leeds LS1 4DY, UK");
            address.setPostalCode("LS1 4DY");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return List.of(address);
        }
    }

    /** The geocoder finds no address for the fix, or, while down, fails with an I/O error. */
    @Implements(Geocoder.class)
    public static class GeocoderWithout {
        static boolean down;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (down) throw new IOException("Service not Available");
            return List.of();
        }
    }
}
