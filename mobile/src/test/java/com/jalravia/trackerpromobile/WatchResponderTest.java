/*
 * Plays watch requests into the phone's DataLayerListenerService and reads back the data items it
 * puts, checking answers built from the cached dashboard lists. Each test gets a fresh service and
 * a peer list holding only watch1. ask delivers one data map and reads the first item put, so the
 * put list must be empty before each ask. The tests cover a real login against the API server, a
 * cached long job list, a dashboard broadcast request and a phone that never logged in.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.textfield.TextInputLayout;
import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.LoginActivity;
import com.jalravia.trackerpromobile.Wear.DataLayerListenerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The phone answers the watch (played through the data-layer stand-in) from its cached dashboard. */
@RunWith(RobolectricTestRunner.class)
public class WatchResponderTest extends ApiTest {
    private DataLayerListenerService service;

    @Before
    public void setUp() {
        // Clears items put in earlier tests, which ask depends on because it reads index 0.
        Wearable.reset();
        Wearable.addPeer("watch1", "Watch");
        service = Robolectric.buildService(DataLayerListenerService.class).create().get();
    }

    /** The watch puts a request at path; returns the phone's answer (path and payload) under key. */
    private String[] ask(String path, String key, String value, String answerKey) {
        DataMap map = new DataMap();
        map.putString(key, value);
        Wearable.deliverData(service, "watch1", path, map);
        // The wait's result is not asserted; if no item was put, the get(0) below fails instead.
        Host.idleUntil(() -> !Wearable.putItems().isEmpty(), 10);
        DataItem item = Wearable.putItems().get(0);
        // Returns the answer's URI path and the JSON text stored under answerKey.
        return new String[] {item.getUri().getPath(), DataMapItem.fromDataItem(item).getDataMap().getString(answerKey)};
    }

    @Test
    public void loggedInPhoneAnswersModuleAndDetailsFromTheDashboardCache() throws Exception {
        Host.wifi();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.companyNameEditText, "acme");
        type(login, R.id.usernameEditText, "jsmith");
        type(login, R.id.pwdEditText, "Password1");
        login.findViewById(R.id.loginBtn).performClick();
        // Launches the activity that login started, then waits until the Other list is cached in
        // prefs trackerpro, so the dashboard has stored its lists before the watch asks.
        Host.launch(Host.nextActivity(10));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Host.idleUntil(() -> !app.getSharedPreferences("trackerpro", 0).getString("otherListResponseData", "").isEmpty(), 15));

        // The quote answer wraps the module's data under data, with the full OpenCount; its first
        // row carries exactly 15 keys.
        String[] answer = ask("/QUOTE_MODULE_DATA_REQUEST", "MODULE_DATA_REQUEST_KEY", "QUOTE/1", "MODULE_DATA_RESPONSE_KEY");
        assertEquals("/QUOTE_MODULE_RESPONSE", answer[0]);
        JSONObject data = new JSONObject(answer[1]).getJSONObject("data");
        assertEquals("Quote", data.getString("Module"));
        assertEquals(2, data.getInt("OpenCount"));
        JSONObject row = data.getJSONArray("Open").getJSONObject(0);
        assertEquals(15, row.length());
        assertEquals(5011, row.getInt("Id"));
        assertEquals("Quote", row.getString("Module"));

        // Resets again, so the details answer is the only item put and ask's get(0) reads it.
        Wearable.reset();
        Wearable.addPeer("watch1", "Watch");
        // /5002/Job names appointment 5002 in the Job module; the answer carries that job's Id
        // 1002, not the appointment id.
        answer = ask("/DETAILS_REQUEST", "DETAILS_REQUEST_KEY", "/5002/Job", "DETAILS_RESPONSE_KEY");
        assertEquals("/DETAILS_RESPONSE", answer[0]);
        row = new JSONObject(answer[1]);
        assertEquals("Leaking radiator valve", row.getString("Subject"));
        assertEquals(1002, row.getInt("Id"));
    }

    @Test
    public void longListSharingStartTimesIsSortedByStartAndCutToTenWithFullCounts() throws Exception {
        JSONArray open = new JSONArray();
        // 40 rows over five days, eight at the same time each day, the days in turn 1, 3, 5, 2, 4.
        for (int i = 1; i <= 40; i++) {
            // The day of month is 1 + ((i - 1) * 2) % 5: i = 1 gives day 01, i = 4 gives (3 * 2) %
            // 5 = 1 and so day 02, and i = 6 wraps back to day 01.
            JSONObject row = new JSONObject().put("AppointmentId", i).put("Subject", "S" + i)
                    .put("StartDate", String.format("%02d/03/2026 09:00 AM", 1 + (i - 1) * 2 % 5)).put("EndDate", "28/03/2026 10:00 AM");
            // Ten filler fields, each holding its own key as its value.
            for (String key : new String[] {"PropertyName", "Address5", "CustomerName", "Contact1", "Contact2", "Contact3",
                    "Address", "Description", "Latitude", "Longitude"}) {
                row.put(key, key);
            }
            open.put(row);
        }
        // The cache has the shape of the dashboard answer: Module, Open, Closed and both counts
        // under data.
        JSONObject cached = new JSONObject().put("data", new JSONObject().put("Module", "Job").put("Open", open)
                .put("Closed", new JSONArray()).put("OpenCount", 40).put("ClosedCount", 0));
        // Only companyName and the job list cache are set, and no login runs, so the service
        // answers from this stored text.
        RuntimeEnvironment.getApplication().getSharedPreferences("trackerpro", 0).edit()
                .putString("companyName", "acme").putString("jobListResponseData", cached.toString()).commit();

        JSONObject data = new JSONObject(ask("/JOB_MODULE_DATA_REQUEST", "MODULE_DATA_REQUEST_KEY", "JOB/1",
                "MODULE_DATA_RESPONSE_KEY")[1]).getJSONObject("data");
        JSONArray sent = data.getJSONArray("Open");
        // OpenCount stays 40 even though only ten rows are sent.
        assertEquals(40, data.getInt("OpenCount"));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            // The rows were built with AppointmentId i and no Id, so the Id read here carries that
            // number.
            ids.add(sent.getJSONObject(i).getInt("Id"));
        }
        // Day 1's eight rows, then the first two of day 2, each day's rows in the order they came.
        assertEquals(List.of(1, 6, 11, 16, 21, 26, 31, 36, 4, 9), ids);
    }

    @Test
    public void dashboardShownAgainAnswersAJobListRequestOnce() {
        AppointmentHost.loggedIn();
        LiveLocationTest.freshLocalBroadcasts();
        // Stopping and starting the dashboard shows it a second time; one JOB_LIST_REQUEST
        // broadcast must then produce exactly one item put.
        Robolectric.buildActivity(DashboardActivity.class).setup().stop().start();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(Intent.ACTION_SEND).putExtra("JOB_LIST_REQUEST_KEY", "JOB_LIST_REQUEST"));
        assertTrue(Host.idleUntil(() -> !Wearable.putItems().isEmpty(), 10));
        // Runs the looper for the whole span, so a second answer, if one were sent, would be
        // counted.
        Host.idleUntil(() -> false, 1);
        assertEquals(1, Wearable.putItems().size());
    }

    @Test
    public void loggedOutPhoneAsksToLogin() throws Exception {
        // No login runs and nothing is cached, so the phone answers with errorMessage in place of
        // data.
        String[] answer = ask("/OTHER_MODULE_DATA_REQUEST", "MODULE_DATA_REQUEST_KEY", "OTHER/1", "MODULE_DATA_RESPONSE_KEY");
        assertEquals("/OTHER_MODULE_RESPONSE", answer[0]);
        assertEquals("Please login your mobile app to fetch details...", new JSONObject(answer[1]).getString("errorMessage"));
    }

    private static void type(LoginActivity login, int id, String text) {
        // These ids name TextInputLayout wrappers, so the text goes into each one's inner
        // EditText.
        EditText field = ((TextInputLayout) login.findViewById(id)).getEditText();
        field.setText(text);
    }
}
