/*
 * Drives the dashboard's drawer by visible text. tap finds, under the window's decor view, the
 * visible TextView whose text matches exactly, and clicks it. page opens the drawer, taps an item,
 * launches the WebViewActivity that starts and returns the URL its WebView last loaded. Logout is
 * followed through its confirmation dialog to the login screen. The test then checks that engineer
 * 101 has no devices and that the stored database name is empty.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.jalravia.trackerpromobile.Mobile.AppConstants;
import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.LoginActivity;
import com.jalravia.trackerpromobile.Mobile.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dashboard's drawer and the device token signed out on logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends ApiTest {

    /** Taps the view that shows exactly this text (drawer items included while the drawer slides). */
    private static void tap(Activity activity, String text) {
        // withText returns null when no visible view shows the text, so a missing or hidden item
        // fails here with a NullPointerException.
        AppointmentHost.withText(activity.getWindow().getDecorView(), text).performClick();
    }

    /** Opens the drawer, taps the item and returns the address the web page it opens loads. */
    private static String page(DashboardActivity dashboard, String item) {
        tap(dashboard, "Menu");
        tap(dashboard, item);
        // Waits up to the given limit for the item's started intent. Robolectric only records it,
        // so the page activity is launched by hand.
        WebViewActivity web = Host.launch(Host.nextActivity(3));
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void pagesOpenOnTheirAddresses() {
        DashboardActivity dashboard = DashboardTest.loaded(api);
        assertEquals("https://acme.jobportal.example/Engineer/Aboutus", page(dashboard, "About"));
        assertEquals(AppConstants.URLS.PRIVACY_POLICY.toString(), page(dashboard, "Privacy Policy"));
        String portal = page(dashboard, "Web Portal");
        // Only both ends of the portal address are checked: the company prefix, and the auto-login
        // query with the stored user name and password.
        assertTrue(portal, portal.startsWith("https://acme."));
        assertTrue(portal, portal.endsWith("/Engineer/login/MobileAuto?inp1=jsmith&inp2=Password1"));
    }

    @Test
    public void logoutAsksSignsTheDeviceOutAndReturnsToLogin() {
        DashboardActivity dashboard = DashboardTest.loaded(api);
        tap(dashboard, "Menu");
        tap(dashboard, "Logout");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(ask).getMessage().toString());
        // The positive button confirms the logout. The next started activity must then be the
        // login screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextActivity(30).getComponent().getClassName());
        assertTrue(api.devices("101").isEmpty());
        assertEquals("", Helpers.getDBName(dashboard));
    }
}
