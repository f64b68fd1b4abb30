/*
 * Checks the job lists opened from the dashboard's cards. dashboard writes a login into the
 * "trackerpro" preferences and waits for the module counts, and list opens a card of John Smith's
 * dashboard. shown waits for an exact row count with the progress bar gone. rows forces a 1080 by
 * 20000 pixel layout so that every row is bound as a child, and subjects reads each row's subject
 * from that layout. headers captures the section titles by passing the list's item decorations a
 * Canvas that records drawText calls. The tests cover grouping, search, the filter sheet,
 * segments, ordering of a busy day, the web button, lists over 150 rows, pull to refresh, a
 * Spanish locale and a failed request.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.JobListActivity;
import com.jalravia.trackerpromobile.Mobile.WebViewActivity;
import com.jalravia.trackerpromobile.Model.JobDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The job lists the dashboard's cards open, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobListTest extends ApiTest {
    /**
     * Open rows of the All list in the order shown, grouped as Today, Tomorrow, Future, Yesterday,
     * Past in openAllCardGroupsRowsUnderSectionHeaders.
     */
    static final String ALL = "[Leaking radiator valve, Quote for new boiler, No hot water, Fit new thermostat, "
            + "Van service, Quote for bathroom refit, Safety training, Boiler service, Noisy pump]";

    /** The dashboard with a stored login (as LoginActivity stores it), once its module counts are in. */
    static DashboardActivity dashboard(String userName, String engId, String engName) {
        // webURL is stored as well, because the web buttons build appointment links from it.
        RuntimeEnvironment.getApplication().getSharedPreferences("trackerpro", Context.MODE_PRIVATE).edit()
                .putString("companyName", "acme").putString("userName", userName).putString("engId", engId)
                .putString("engName", engName).putString("dbName", "AcmeServices")
                .putString("webURL", "https://acme.portal.example/login?inp1=" + userName).commit();
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // == binds tighter than &&, so after a sync time appears this waits until the All and Job
        // open counts are equal for engineer 102, and until they differ for anyone else. For John
        // Smith that means 9 against 3. The result is not checked.
        Host.idleUntil(() -> !Host.text(d.findViewById(R.id.lastSyncedTextView)).isEmpty()
                && Host.text(d.findViewById(R.id.openAllCountTextView)).equals(Host.text(d.findViewById(R.id.openJobCountTextView)))
                == engId.equals("102"), 10);
        return d;
    }

    /** John Smith's dashboard; a click on the card, the list screen it opens, once it shows the rows. */
    static JobListActivity list(int card, int rows) {
        DashboardActivity d = dashboard("jsmith", "101", "John Smith");
        // dashboard's own wait can end as soon as All and Job differ. Waiting for the Other closed
        // count to reach the seed's 1 means that module has loaded as well before the card is
        // clicked.
        Host.idleUntil(() -> Host.text(d.findViewById(R.id.closedOthersCountTextView)).equals("1"), 10);
        d.findViewById(card).performClick();
        return shown(Host.launch(Host.nextActivity(3)), rows);
    }

    static JobListActivity shown(JobListActivity list, int rows) {
        // Both conditions must hold: the exact row count, and the progress bar no longer visible.
        Host.idleUntil(() -> subjects(list).size() == rows && list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 10);
        // A condition that is never true makes this always run the full wait, letting work queued
        // after the rows appeared finish first.
        Host.idleUntil(() -> false, 1);
        return list;
    }

    static RecyclerView rows(JobListActivity list) {
        RecyclerView rv = list.findViewById(R.id.openJobRecyclerView);
        // The 20000 pixel height leaves room for every row, for example all 40 of the busy day, so
        // getChildCount covers the whole list rather than one screenful.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    static List<String> subjects(JobListActivity list) {
        RecyclerView rv = rows(list);
        List<String> subjects = new ArrayList<>();
        // Only rows that are laid out are read, so after a search or filter the result is exactly
        // what the list shows.
        for (int i = 0; i < rv.getChildCount(); i++) {
            subjects.add(Host.text(rv.getChildAt(i).findViewById(R.id.subjectOpenJobTextView)));
        }
        return subjects;
    }

    /** The section headers the list draws, top to bottom. */
    static String headers(JobListActivity list) {
        RecyclerView rv = rows(list);
        List<String> drawn = new ArrayList<>();
        // A Canvas subclass stands in for the screen. Each call to this drawText overload is
        // recorded in order, and nothing is painted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.add(text.subSequence(start, end).toString());
            }
        };
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            // Header decorations draw in onDrawOver. A new State is enough here, because only the
            // drawn text is kept.
            rv.getItemDecorationAt(i).onDrawOver(canvas, rv, new RecyclerView.State());
        }
        return drawn.toString();
    }

    @Test
    public void openAllCardGroupsRowsUnderSectionHeaders() {
        JobListActivity list = list(R.id.openAllCardView, 9);
        assertEquals("All", Host.text(list.findViewById(R.id.actionBarTitle)));
        assertEquals(ALL, subjects(list).toString());
        // Headers follow the ALL order. With the segment control off, Future comes before
        // Yesterday and Past.
        assertEquals("[Today, Tomorrow, Future, Yesterday, Past]", headers(list));
    }

    @Test
    public void searchMatchesSubjectPropertyAddress5AndDatesOnce() {
        JobListActivity list = list(R.id.openAllCardView, 9);
        EditText search = list.findViewById(R.id.search);
        // Matching ignores case: "BOILER" finds "Quote for new boiler" and "Boiler service".
        search.setText("BOILER");
        assertEquals("[Quote for new boiler, Boiler service]", subjects(list).toString());
        // "depot" is in no subject, so this match comes from a property or address field.
        search.setText("depot");
        assertEquals("[Van service]", subjects(list).toString());
        search.setText("LS1 ");
        assertEquals("[Leaking radiator valve, Safety training]", subjects(list).toString());
        // The date three days back, written as dd/MM/yyyy, matches only Noisy pump's start date.
        search.setText(LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        assertEquals("[Noisy pump]", subjects(list).toString());
        search.setText("");
        assertEquals(ALL, subjects(list).toString());
    }

    @Test
    public void filterSheetShowsGroupsWithRowsAndFiltersByOne() {
        JobListActivity list = list(R.id.openJobCardView, 3);
        assertEquals("[Leaking radiator valve, Fit new thermostat, Boiler service]", subjects(list).toString());
        // showDialog is called directly; it takes a View, and null is passed.
        list.showDialog(null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet lists only groups that have rows. With rows for today, tomorrow and yesterday,
        // Future and Past are absent.
        assertEquals("Today | Tomorrow | Yesterday | Remove Filter | Cancel", Host.text(sheet.getWindow().getDecorView()));
        sheet.findViewById(R.id.tomorrow).performClick();
        // Filtering to Tomorrow leaves one row and one header.
        assertEquals("[Fit new thermostat]", subjects(list).toString());
        assertEquals("[Tomorrow]", headers(list));
    }

    @Test
    public void segmentControlSwitchesTodayFuturePast() {
        JobListActivity list = list(R.id.openAllCardView, 9);
        // Switching to segments shows Today first, three of the nine rows.
        list.showSegment(null);
        assertEquals("[Leaking radiator valve, Quote for new boiler, No hot water]", subjects(list).toString());
        list.findViewById(R.id.segment_future).performClick();
        // Future holds the four rows after tomorrow's group in ALL order, and Past the remaining
        // two.
        assertEquals("[Fit new thermostat, Van service, Quote for bathroom refit, Safety training]", subjects(list).toString());
        list.findViewById(R.id.segment_past).performClick();
        assertEquals("[Boiler service, Noisy pump]", subjects(list).toString());
    }

    @Test
    public void clearingTheSearchShowsTheChosenSegmentAgain() {
        JobListActivity list = list(R.id.openAllCardView, 9);
        list.showSegment(null);
        list.findViewById(R.id.segment_past).performClick();
        EditText search = list.findViewById(R.id.search);
        search.setText("pump");
        assertEquals("[Noisy pump]", subjects(list).toString());
        // Choosing a segment while searching drops the search results and shows that segment's
        // rows.
        list.findViewById(R.id.segment_today).performClick();
        assertEquals("[Leaking radiator valve, Quote for new boiler, No hot water]", subjects(list).toString());
        search.setText("valve");
        // Cancelling the search restores the chosen segment, Today, not the full list of nine.
        list.findViewById(R.id.searchCancelBtn).performClick();
        assertEquals("[Leaking radiator valve, Quote for new boiler, No hot water]", subjects(list).toString());
    }

    @Test
    public void busyDayWithSharedStartTimesListsEveryJobInDateOrder() {
        // Mark Brown's busy day of 40 open jobs, many sharing a start time.
        dashboard("mbrown", "104", "Mark Brown").findViewById(R.id.openJobCardView).performClick();
        RecyclerView rv = rows(shown(Host.launch(Host.nextActivity(3)), 40));
        List<String> starts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            starts.add(Host.text(rv.getChildAt(i).findViewById(R.id.startDtOpenJobTextView)));
        }
        List<String> expected = new ArrayList<>();
        // Each entry is a day offset, a time and a count: 15 today at 08:00 AM, 8 at 10:00 AM, 9
        // at 01:00 PM and 8 tomorrow at 08:00 AM, 15+8+9+8 = 40 rows in date order.
        String[][] times = {{"0", "08:00 AM", "15"}, {"0", "10:00 AM", "8"}, {"0", "01:00 PM", "9"}, {"1", "08:00 AM", "8"}};
        for (String[] t : times) {
            String day = LocalDate.now().plusDays(Integer.parseInt(t[0])).format(DateTimeFormatter.ofPattern("dd/MM/yy"));
            expected.addAll(Collections.nCopies(Integer.parseInt(t[2]), "Start Time: " + day + " " + t[1]));
        }
        assertEquals(expected, starts);
    }

    @Test
    public void webButtonOpensTheAppointmentPage() {
        JobListActivity list = list(R.id.closedJobCardView, 2);
        // The first closed row is appointment 5005, whose id ends the returnUrl.
        rows(list).getChildAt(0).findViewById(R.id.webBtn).performClick();
        WebViewActivity web = Host.launch(Host.nextActivity(3));
        assertEquals("https://acme.portal.example/login?inp1=jsmith&returnUrl=/Engineer/Appointment/ViewAppointment?appid=5005",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void listOver150RowsIsFetchedByTheListScreen() {
        DashboardActivity d = dashboard("jsmith", "101", "John Smith");
        // What the dashboard's card sends for a list of more than 150 rows.
        Helpers.navigateTo(JobListActivity.class, d, null, "Job", "closed", "", "", true);
        JobListActivity list = shown(Host.launch(Host.nextActivity(3)), 2);
        assertEquals("[Replace extractor fan, Gas safety check]", subjects(list).toString());
    }

    @Test
    public void pullRefreshesRowsAndStartButtonFollowsTheRow() throws Exception {
        JobListActivity list = list(R.id.openJobCardView, 3);
        View start = rows(list).getChildAt(0).findViewById(R.id.startBtn);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(R.drawable.img_play_button, shadowOf(start.getBackground()).getCreatedFromResId());
        // Elsewhere (the web portal) the first row's appointment is started.
        HttpURLConnection c = (HttpURLConnection) new URL(String.format(api.baseUrl(), "acme") + "api/v1/map/updateappstatus").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("{\"AppointmentId\":5002,\"Start\":true,\"EngineerId\":101}".getBytes());
        // HttpURLConnection sends the request when the input stream is opened. Closing it
        // completes the call.
        c.getInputStream().close();
        // A pull: the layout hands it to the listener the screen registered.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh is finished once the first row's start button shows the started drawable
        // instead of the play button.
        Host.idleUntil(() -> shadowOf(rows(list).getChildAt(0).findViewById(R.id.startBtn).getBackground())
                .getCreatedFromResId() == R.drawable.started, 5);
        assertEquals(R.drawable.started, shadowOf(rows(list).getChildAt(0).findViewById(R.id.startBtn).getBackground()).getCreatedFromResId());
        // The refresh updates the row in place and keeps the three rows in the same order.
        assertEquals("[Leaking radiator valve, Fit new thermostat, Boiler service]", subjects(list).toString());
    }

    @Test
    @Config(qualifiers = "es")
    @SuppressWarnings("unchecked")
    public void spanishPhoneAndAStartDateInAnotherLayoutKeepTheDateOrder() {
        DashboardActivity d = dashboard("jsmith", "101", "John Smith");
        Host.idleUntil(() -> Host.text(d.findViewById(R.id.closedOthersCountTextView)).equals("1"), 10);
        d.findViewById(R.id.openAllCardView).performClick();
        Intent intent = Host.nextActivity(3);
        // The rows travel in the intent as a serialized list, so changing them before launch
        // changes what the list screen binds. Noisy pump gets a start date in ISO form.
        for (JobDataModel.ModuleDataModel row : (ArrayList<JobDataModel.ModuleDataModel>) intent.getSerializableExtra("jobList")) {
            if (row.subject.equals("Noisy pump")) row.startDate = "2026-12-14T10:45:00";
        }
        // Out of signal: the list keeps the rows the dashboard handed over.
        api.stop();
        JobListActivity list = shown(Host.launch(intent), 9);
        assertEquals(ALL, subjects(list).toString());
        RecyclerView rv = rows(list);
        // Even under the Spanish qualifier, the first row's time shows as dd/MM/yy followed by
        // 09:30 AM.
        assertEquals("Start Time: " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yy")) + " 09:30 AM",
                Host.text(rv.getChildAt(0).findViewById(R.id.startDtOpenJobTextView)));
        // The ISO-form date is shown as given, and Noisy pump stays last at index 8, so ordering
        // kept the other layout.
        assertEquals("Start Time: 2026-12-14T10:45:00", Host.text(rv.getChildAt(8).findViewById(R.id.startDtOpenJobTextView)));
    }

    @Test
    public void failedListRequestFreesTheScreen() throws Exception {
        DashboardActivity d = dashboard("jsmith", "101", "John Smith");
        // A hotspot's sign-in page answers in place of the server.
        answering(200, "<html><body>Sign in to continue</body></html>");
        for (int card : new int[]{R.id.openJobCardView, R.id.openOtherCardView}) {
            d.findViewById(card).performClick();
            JobListActivity list = Host.launch(Host.nextActivity(3));
            Host.idleUntil(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 5);
            // Both list screens must clear FLAG_NOT_TOUCHABLE once the failed request ends.
            assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
