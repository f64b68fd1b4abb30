/*
 * Drives the watch's home, dashboard, job list and job details screens under Robolectric, with the
 * test answering for the phone. For each module request the watch puts as a data item, answer
 * waits for it and then hands a JSON response to the listener service. loadDashboard answers the
 * job, quote, call log and other modules in that order, and openList and the details test build on
 * it. phoneAnswers takes the remote intent the watch broadcast and sends a result code back to the
 * watch, and overlay reads which confirmation picture then shows, so tests can check the success
 * picture after result 0 and the failure picture after result 1.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.jalravia.trackerpromobile.activity.HomeActivity;
import com.jalravia.trackerpromobile.activity.JobDetailsActivity;
import com.jalravia.trackerpromobile.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Locale;

/** The watch's screens, with the test playing the phone through the data-layer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DataLayerListenerService listener;
    /**
     * The number of module requests answered so far; answer uses it as the index of the next
     * request it expects in Wearable.putItems().
     */
    private int answered;
    /**
     * Resource ids of the confirmation overlay's success and failure pictures, compared with what
     * overlay returns.
     */
    private static final int SUCCESS = androidx.wear.R.drawable.generic_confirmation_animation;
    private static final int FAILURE = androidx.wear.R.drawable.ws_full_sad;

    @Before
    public void setUp() {
        Wearable.reset();
        // LocalBroadcastManager is a process-wide singleton: drop the one earlier tests' screens registered with.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
    }

    @Test
    public void homeOpensTheDashboardWhenThePhoneHasTheApp() {
        // Unlike the install-prompt case, a peer with check_handheld_app is present, so Home must
        // move straight on to MainActivity.
        Wearable.addPeer("phone1", "Phone", "check_handheld_app");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(MainActivity.class.getName(), Host.nextActivity(3).getComponent().getClassName());
    }

    @Test
    public void installHandsTheStorePageToThePhoneAndShowsTheOutcome() {
        // Marks the device as a watch paired with a phone of OS type 1 before the screen is built;
        // the install click depends on this setup to broadcast a remote intent.
        Settings.Global.putInt(app.getContentResolver(), "paired_device_os_type", 1);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.installBtn).performClick();
        // Result 0 must lead to the success picture, and the forwarded intent must point at the
        // store page for the app's package.
        Intent remote = phoneAnswers(0);
        assertEquals("market://details?id=com.jalravia.trackerpromobile", remote.getDataString());
        assertTrue(Host.idleUntil(() -> overlay(home) == SUCCESS, 3));

        // A second click answered with result 1 must switch to the failure picture, because
        // overlay reads only the newest overlay child.
        home.findViewById(R.id.installBtn).performClick();
        phoneAnswers(1);
        assertTrue(Host.idleUntil(() -> overlay(home) == FAILURE, 3));
    }

    @Test
    public void dashboardChainsModuleRequestsAndShowsFivePages() {
        MainActivity main = loadDashboard();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboardView).getVisibility());
        // The counts come from loadDashboard: Job has 2 open and 1 closed, and Other's labels read
        // Incomplete and Completed; the ALL page sums open as 2+1+1+1=5 and closed as 1+1+1+0=3.
        assertEquals("JOB | 2 | Open | 1 | Closed", page(main, 0));
        assertEquals("OTHER | 1 | Incomplete | 0 | Completed", page(main, 3));
        assertEquals("ALL | 5 | Open | 3 | Closed", page(main, 4));

        // After preview() the pager must end with dot4 selected and dot5 unselected.
        main.preview();
        Host.idleUntil(() -> dot(main, R.id.dot4) == R.drawable.selected_dot, 3);
        assertEquals(R.drawable.selected_dot, dot(main, R.id.dot4));
        assertEquals(R.drawable.unselected_dot, dot(main, R.id.dot5));
    }

    @Test
    public void phoneErrorMessageIsToastedAndStopsTheChain() throws Exception {
        Wearable.addPeer("phone1", "Phone", "check_handheld_app");
        Robolectric.buildActivity(MainActivity.class).setup();
        answer("/JOB_MODULE_DATA_REQUEST", "/JOB_MODULE_RESPONSE",
                new JSONObject().put("errorMessage", "Please login your mobile app to fetch details...").toString());
        assertEquals("Please login your mobile app to fetch details...", ShadowToast.getTextOfLatestToast());
        // Idles for a while with a condition that never holds, giving a chained request time to
        // appear; only the job request may have been put.
        Host.idleUntil(() -> false, 1);
        assertEquals(1, Wearable.putItems().size());
    }

    @Test
    public void allListMergesModulesNewestFirstAndRowOpensDetails() throws Exception {
        // The ALL open list merges every module's open rows, 2+1+1+1=5.
        JobListActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.jobListRecyclerView);
        assertEquals(5, rows.getAdapter().getItemCount());
        // Rows sort newest first: Other's single row starts on day 6, ahead of Job's latest row on
        // day 5 (Job's rows are days 4 and 5).
        assertEquals("Other 6", Host.text(rows.findViewHolderForAdapterPosition(0).itemView).split(" \\| ")[0]);
        assertEquals("Job 5", Host.text(rows.findViewHolderForAdapterPosition(1).itemView).split(" \\| ")[0]);

        // Row 1 is Job 5, so the details extra must carry that row's description and its
        // coordinates, 53.5 and -1.5, which module built from day 5.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = Host.nextActivity(1);
        JSONObject job = new JSONObject(details.getStringExtra("jobDetails"));
        assertEquals("Notes 5", job.getString("Description"));
        assertEquals("53.5", job.getString("Latitude"));
        assertEquals("-1.5", job.getString("Longitude"));
    }

    @Test
    public void listReadsEnglishTimesUnderAnotherLanguageAndShowsAnUnreadableDateAsSent() throws Exception {
        // Job rows for days 4, 5 and 6; the row at index 1 (day 5) has its StartDate set to JSON
        // null.
        JSONObject answer = new JSONObject(module("Job", 4, 3, 0));
        answer.getJSONObject("data").getJSONArray("Open").getJSONObject(1).put("StartDate", JSONObject.NULL);
        Locale language = Locale.getDefault();
        // A Korean default locale checks that English AM/PM times still parse, and the finally
        // block puts the old locale back so later tests are not affected.
        Locale.setDefault(Locale.KOREA);
        try {
            JobListActivity list = Robolectric.buildActivity(JobListActivity.class, new Intent(app, JobListActivity.class)
                    .putExtra("Type", "open").putExtra("Data", answer.toString())).setup().get();
            RecyclerView rows = list.findViewById(R.id.jobListRecyclerView);
            assertEquals(3, rows.getAdapter().getItemCount());
            // Days 6 and 4 sort newest first and show as dd/MM/yy HH:mm; the day-5 row with no
            // StartDate comes last and shows the text null.
            String[] shown = {"Job 6 | Start Time: 06/03/26 09:00", "Job 4 | Start Time: 04/03/26 09:00", "Job 5 | Start Time: null"};
            for (int i = 0; i < shown.length; i++) {
                assertTrue(Host.text(rows.findViewHolderForAdapterPosition(i).itemView).startsWith(shown[i]));
            }
        } finally {
            Locale.setDefault(language);
        }
    }

    @Test
    public void detailsShowRowsCallContactsMapAndStart() {
        // Opens Job 5's details, the same row as in the list test.
        openList().<RecyclerView>findViewById(R.id.jobListRecyclerView).findViewHolderForAdapterPosition(1)
                .itemView.performClick();
        JobDetailsActivity details = Host.launch(Host.nextActivity(1));
        RecyclerView rows = details.findViewById(R.id.jobDetailsRecyclerView);
        // The ten rows end with the description at position 9, so the test scrolls there before
        // reading that holder.
        assertEquals(10, rows.getAdapter().getItemCount());
        rows.scrollToPosition(9);
        Host.idleUntil(() -> rows.findViewHolderForAdapterPosition(9) != null, 1);
        assertEquals("Description | Notes 5", Host.text(rows.findViewHolderForAdapterPosition(9).itemView));

        // The first click only requests CALL_PHONE; after the grant, a second click starts
        // ACTION_CALL to Contact1, 0111.
        details.findViewById(R.id.contact1btn).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        details.findViewById(R.id.contact1btn).performClick();
        Intent call = Host.nextActivity(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0111", call.getDataString());

        // With activity checks on, starting an activity that nothing resolves fails, so the third
        // click sends the call to the phone as a remote intent, and result 1 must then show the
        // failure picture.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        details.findViewById(R.id.contact1btn).performClick();
        assertEquals("tel:0111", phoneAnswers(1).getDataString());
        assertTrue(Host.idleUntil(() -> overlay(details) == FAILURE, 3));
        // The map button sends directions to the row's coordinates, 53.5,-1.5, through the phone,
        // and the answer is result 0.
        details.findViewById(R.id.mapBtn).performClick();
        assertEquals("http://maps.google.com/maps?daddr=53.5,-1.5", phoneAnswers(0).getDataString());

        // Start shows the success picture at once, and then the screen must finish.
        details.findViewById(R.id.startBtn).performClick();
        assertEquals(SUCCESS, overlay(details));
        assertTrue(Host.idleUntil(details::isFinishing, 3));
    }

    private JobListActivity openList() {
        MainActivity main = loadDashboard();
        // Scrolls to the ALL page at position 4 so that its holder is bound before the open card
        // is clicked.
        page(main, 4);
        ((RecyclerView) main.findViewById(R.id.view_pager)).findViewHolderForAdapterPosition(4)
                .itemView.findViewById(R.id.openCard).performClick();
        return Host.launch(Host.nextActivity(1));
    }

    /** The phone's part: answers the four module requests, each once the watch has asked for it. */
    private MainActivity loadDashboard() {
        // Order matters: answer expects the request at index answered in putItems, and the watch
        // asks for the next module only after the previous answer, so answering out of order fails
        // the path check.
        Wearable.addPeer("phone1", "Phone", "check_handheld_app");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            answer("/JOB_MODULE_DATA_REQUEST", "/JOB_MODULE_RESPONSE", module("Job", 4, 2, 1));
            answer("/QUOTE_MODULE_DATA_REQUEST", "/QUOTE_MODULE_RESPONSE", module("Quote", 1, 1, 1));
            answer("/CALL_LOG_MODULE_DATA_REQUEST", "/CALL_LOG_MODULE_RESPONSE", module("Call Log", 2, 1, 1));
            answer("/OTHER_MODULE_DATA_REQUEST", "/OTHER_MODULE_RESPONSE", module("Other", 6, 1, 0));
        } catch (Exception e) {
            // module declares Exception, so it is rethrown as an assertion failure to keep
            // loadDashboard free of a throws clause.
            throw new AssertionError(e);
        }
        return main;
    }

    private void answer(String requestPath, String responsePath, String response) {
        // Claims the next request index, then waits until the watch has put at least that many
        // items.
        int asked = answered++;
        assertTrue(Host.idleUntil(() -> Wearable.putItems().size() > asked, 3));
        DataItem request = Wearable.putItems().get(asked);
        assertEquals(requestPath, request.getUri().getPath());
        DataMap map = new DataMap();
        map.putString(AppConstants.MODULE_DATA_RESPONSE_KEY, response);
        // Delivers the response from phone1 under MODULE_DATA_RESPONSE_KEY, then idles the main
        // looper so the local broadcast reaches the screen before the next request is awaited.
        Wearable.deliverData(listener, "phone1", responsePath, map);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone answer with open rows starting on consecutive days of a month from firstDay; a row's Id is its day. */
    private static String module(String module, int firstDay, int open, int closed) throws Exception {
        JSONArray rows = new JSONArray();
        // For example, module("Job", 4, 2, 1) makes rows for days 4 and 5: Id 4, StartDate
        // 04/03/2026 09:00 AM and Latitude 53.4 for the first.
        for (int day = firstDay; day < firstDay + open; day++) {
            rows.put(new JSONObject().put("Id", day).put("Subject", module + " " + day).put("Module", module)
                    .put("StartDate", String.format("%02d/03/2026 09:00 AM", day)).put("EndDate", "28/03/2026 10:00 AM")
                    .put("CustomerName", "C").put("Contact1", "0111").put("Contact2", "null").put("Contact3", "null")
                    .put("Address", "A").put("Description", "Notes " + day).put("Latitude", "53." + day)
                    .put("Longitude", "-1." + day));
        }
        // Closed is always an empty array, while ClosedCount is reported on its own, so the counts
        // shown need not match the rows given.
        return new JSONObject().put("data", new JSONObject().put("Module", module).put("Open", rows)
                .put("Closed", new JSONArray()).put("OpenCount", open).put("ClosedCount", closed)).toString();
    }

    private static String page(MainActivity main, int position) {
        RecyclerView pager = main.findViewById(R.id.view_pager);
        // RecyclerView binds only positions it has laid out, so the page is scrolled into view and
        // waited for before its text is read.
        pager.scrollToPosition(position);
        Host.idleUntil(() -> pager.findViewHolderForAdapterPosition(position) != null, 1);
        return Host.text(pager.findViewHolderForAdapterPosition(position).itemView);
    }

    private static int dot(MainActivity main, int id) {
        // Returns the resource id the dot's background was created from, for comparison with
        // selected_dot and unselected_dot.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The phone's system part: takes the remote intent the watch broadcast and reports the outcome. */
    private Intent phoneAnswers(int resultCode) {
        // Waits for the watch's broadcast, then removes it so the next call takes the next one.
        Host.idleUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), 3);
        Intent broadcast = shadowOf(app).getBroadcastIntents().remove(0);
        assertEquals("com.google.android.wearable.intent.action.REMOTE_INTENT", broadcast.getAction());
        ResultReceiver receiver = broadcast.getParcelableExtra("com.google.android.wearable.intent.extra.RESULT_RECEIVER");
        // Robolectric's ResultReceiver.send skips the binder, so the answer goes to the watch's receiver binder itself.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(receiver, "mReceiver"), "send",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, null));
        // The intent the watch asked the phone to run, returned for the caller to check.
        return broadcast.getParcelableExtra("com.google.android.wearable.intent.extra.INTENT");
    }

    /** The picture of the confirmation overlay shown last over the screen, if one is. */
    private static int overlay(Activity activity) {
        View shown = activity.findViewById(androidx.wear.R.id.wearable_support_overlay_confirmation);
        ViewGroup parent = shown == null ? null : (ViewGroup) shown.getParent();
        // The last child of the overlay's parent is the overlay added most recently; with no
        // overlay or image, 0 is returned.
        ImageView image = shown == null ? null : parent.getChildAt(parent.getChildCount() - 1)
                .findViewById(androidx.wear.R.id.wearable_support_confirmation_overlay_image);
        return image == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
