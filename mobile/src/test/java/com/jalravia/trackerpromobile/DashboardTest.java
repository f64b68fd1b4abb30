/*
 * Exercises the dashboard screen end to end under Robolectric. Most tests start from loaded, which
 * logs John Smith in through LoginTest, launches the activity that login starts, and waits until
 * the API reports a device for engineer 101. The counts helper joins the ten count views in a
 * fixed order, so one comparison with SEED_COUNTS checks every module at once. The other tests
 * change the host around that flow: network removed, background steps run one by one, a refused
 * database, a boot broadcast, a renamed engineer and a permission grant. State carries between
 * steps in the "trackerpro" preferences and in the static fields of Helpers, which the assertions
 * read once the screen has run.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.LoginActivity;
import com.jalravia.trackerpromobile.Mobile.MainActivity;
import com.jalravia.trackerpromobile.Mobile.OnBootBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import apistub.ApiStubServer;

/** The dashboard and the device token it registers, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends ApiTest {
    /** Open/closed for Job, Quote, Call Log, Other, then the All totals, as the seed gives John Smith. */
    static final String SEED_COUNTS = "3 2 2 1 2 1 2 1 9 5";

    /** Logs John Smith in from the launcher and waits on the dashboard until its last step, the device token. */
    static DashboardActivity loaded(ApiStubServer api) {
        // Must come before the login. grantingLocationPermissionGetsAFix shows that a dashboard
        // started without the grant records a permission request.
        allowLocation();
        LoginTest.logIn("acme", "jsmith", "Password1");
        // Robolectric records startActivity calls instead of starting activities, so the intent
        // the login started is taken here and the dashboard is built from it.
        DashboardActivity dashboard = Host.launch(Host.nextActivity(30));
        // Registering the device token is the dashboard's last step, so an empty device set for
        // "101" means loading has not finished. The assertion fails the test if the token never
        // arrives within the wait.
        assertTrue(Host.idleUntil(() -> !api.devices("101").isEmpty(), 30));
        return dashboard;
    }

    /** The host's part: location permission granted, so the dashboard does not ask. */
    static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Each count is appended with a space before it, except the first, so the result has no
     * leading or trailing space. With the seed this reads "3 2 2 1 2 1 2 1 9 5", and the All pair
     * adds up the four modules: 3+2+2+2 = 9 open, 2+1+1+1 = 5 closed.
     */
    static String counts(Activity dashboard) {
        int[] ids = {R.id.openJobCountTextView, R.id.closedJobCountTextView, R.id.openQuoteCountTextView,
                R.id.closedQuoteCountTextView, R.id.openCallLogCountTextView, R.id.closedCallLogCountTextView,
                R.id.openOthersCountTextView, R.id.closedOthersCountTextView, R.id.openAllCountTextView,
                R.id.closedAllCountTextView};
        StringBuilder all = new StringBuilder();
        for (int id : ids) {
            all.append(all.length() > 0 ? " " : "").append(((TextView) dashboard.findViewById(id)).getText());
        }
        return all.toString();
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a missing text into "null" instead of throwing, so an unset view
        // fails the comparison rather than the test run.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void loadsEveryModuleCachesItAndRegistersTheDeviceToken() {
        DashboardActivity dashboard = loaded(api);
        assertEquals(SEED_COUNTS, counts(dashboard));
        assertEquals(Helpers.getGreetings(), text(dashboard, R.id.greetingsTextView));
        assertEquals("John Smith", text(dashboard, R.id.nameTextView));
        // Only the prefix is compared, because the sync time that follows changes from run to run.
        assertTrue(text(dashboard, R.id.lastSyncedTextView).startsWith("Data Synced on "));
        SharedPreferences prefs = dashboard.getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        // Each pair is a preference key and the module name its cached JSON must contain, showing
        // that every module's list was stored for offline use.
        String[][] cached = {{"jobListResponseData", "Job"}, {"quoteListResponseData", "Quote"},
                {"callLogListResponseData", "Call Log"}, {"otherListResponseData", "Other"}};
        for (String[] module : cached) {
            assertTrue(prefs.getString(module[0], "").contains("\"Module\":\"" + module[1] + "\""));
        }
        assertTrue(Helpers.getTrackingEnabled(dashboard));
        assertEquals(5, (int) Helpers.getTrackingInterval(dashboard));
        // Set.of with one token makes the check exact: the current Firebase token is the only
        // device registered for engineer 101, with no duplicates and no stale entries.
        assertEquals(Set.of(FirebaseMessaging.getInstance().getToken().getResult()), api.devices("101"));
    }

    @Test
    public void pullToRefreshReloadsWithoutAddingOntoTotals() throws Exception {
        DashboardActivity dashboard = loaded(api);
        SwipeRefreshLayout swipe = dashboard.findViewById(R.id.swipeRefreshDB);
        // What the pull gesture does: show the indicator and call the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The indicator is turned on first, as the gesture would do. Waiting for isRefreshing to
        // go false then proves the screen turned it off itself.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(Host.idleUntil(() -> !swipe.isRefreshing(), 30));
        // Unchanged counts show that the reload replaced the totals. If it had added to them, 3
        // open jobs would have become 6.
        assertEquals(SEED_COUNTS, counts(dashboard));
    }

    @Test
    public void offlineShowsCachedCounts() {
        loaded(api);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection. The earlier loaded call has
        // already filled the caches this test reads from.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Starting from the launcher with the login stored, the next started activity is taken as
        // the dashboard.
        Robolectric.buildActivity(MainActivity.class).setup();
        DashboardActivity dashboard = Host.launch(Host.nextActivity(3));
        assertTrue(Host.idleUntil(() -> counts(dashboard).equals(SEED_COUNTS), 30));
        Host.idleUntil(() -> false, 1); // lets the offline load run to its end
        // The counts come from the cache, and no "Something went wrong" toast means the offline
        // path did not also report a failure.
        assertFalse(LoginTest.toast().startsWith("Something went wrong"));
    }

    @Test
    public void networkErrorMidwayShowsTheCachedCountsOnce() {
        loaded(api);
        // The host's part: each dashboard step runs when the test lets it, and the network goes at the Quote step.
        List<Runnable> steps = new ArrayList<>();
        // From here each AsyncTask job is added to steps instead of running, so the test decides
        // when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(steps::add);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        for (int step = 0; step < 4; step++) { // account check, Job, Quote, cache
            // Each round waits until a step is queued, then runs the oldest one, keeping the order
            // in which the screen submitted them.
            assertTrue(Host.idleUntil(() -> !steps.isEmpty(), 30));
            // Before the third step, the Quote request, the base URL property is pointed away from
            // api, so the Quote step and the cache step run without the API.
            if (step == 2) System.setProperty("api.baseUrl", "http://127.0.0.1:1/%s/");
            steps.remove(0).run();
        }
        // The Job step's live counts and the cache fill must together still read exactly the seed,
        // shown once, not added on top of each other.
        assertEquals(SEED_COUNTS, counts(dashboard));
    }

    /** A login whose database the web API no longer knows: the account check and live status are refused. */
    @Test
    public void refusedAccountCheckLeavesTheDashboardUsable() {
        // loggedIn clears the live state in Helpers and stores jsmith's login. The next statement
        // swaps in a database name the API refuses.
        AppointmentHost.loggedIn();
        RuntimeEnvironment.getApplication().getSharedPreferences("trackerpro", Context.MODE_PRIVATE).edit()
                .putString("dbName", "Closed").commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View spinner = dashboard.findViewById(R.id.dashboardProgressBar);
        // Waits until the spinner is gone, so the check below runs after the refusal has been
        // handled.
        assertTrue(Host.idleUntil(() -> spinner.getVisibility() != View.VISIBLE, 10));
        // A zero FLAG_NOT_TOUCHABLE bit means the screen stopped blocking touches once the refused
        // calls ended.
        assertEquals(0, dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void bootOpensTheAppAtItsLauncher() {
        // The receiver is called directly with a boot intent, with no system broadcast involved.
        new OnBootBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), Host.nextActivity(1).getComponent().getClassName());
    }

    @Test
    public void inactiveAccountOrOtherEngineerNameSignsOut() {
        allowLocation();
        // This login is expected to lead, through the dashboard, back to the login screen with the
        // stored database name cleared.
        LoginTest.logIn("acme", "rjones", "Password3");
        Host.launch(Host.nextActivity(30));
        assertEquals(LoginActivity.class.getName(), Host.nextActivity(30).getComponent().getClassName());
        assertEquals("", Helpers.getDBName(RuntimeEnvironment.getApplication()));

        LoginActivity login = LoginTest.logIn("acme", "jsmith", "Password1");
        // The started intent is taken before the dashboard is launched, so the stored engineer
        // name can be changed between the login and the dashboard's check.
        Intent next = Host.nextActivity(30);
        // As if the office had renamed the engineer since this login.
        login.getSharedPreferences("trackerpro", Context.MODE_PRIVATE).edit().putString("engName", "J Smith").commit();
        Host.launch(next);
        assertEquals(LoginActivity.class.getName(), Host.nextActivity(30).getComponent().getClassName());
        assertEquals("", Helpers.getDBName(login));
    }

    @Test
    public void grantingLocationPermissionGetsAFix() {
        LoginTest.logIn("acme", "jsmith", "Password1");
        DashboardActivity dashboard = Host.launch(Host.nextActivity(30));
        // Without allowLocation the dashboard asked for permission, and the test reads that
        // request back to answer it.
        ShadowActivity.PermissionsRequest ask = shadowOf(dashboard).getLastRequestedPermission();
        // The host's part: the engineer allows location, and the device gets a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        dashboard.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.81234);
        fix.setLongitude(-1.55);
        shadowOf((LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // An exact double comparison works because the fix's latitude reaches Helpers.location
        // without arithmetic. The wait fails if no fix is stored.
        assertTrue(Host.idleUntil(() -> Helpers.location != null && Helpers.location.getLatitude() == 53.81234, 5));
    }
}
