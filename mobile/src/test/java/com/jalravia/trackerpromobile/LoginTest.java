/*
 * Drives the login screen from the launcher against the test API and checks each outcome. Right
 * credentials open the dashboard and store the engineer's id, name and database. A blank field, a
 * wrong password, a user with no engineer or an unreadable answer keeps the engineer on login,
 * with a toast or a dialog. logIn walks MainActivity to LoginActivity, fills the three fields and
 * clicks Login, and the tests then wait on the toast, the latest dialog or the next started
 * activity. answering sets the status and body the server sends back for the unhappy paths.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.textfield.TextInputLayout;
import com.jalravia.trackerpromobile.Mobile.DashboardActivity;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.LoginActivity;
import com.jalravia.trackerpromobile.Mobile.MainActivity;
import com.jalravia.trackerpromobile.Mobile.StringConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Login from the launcher against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ApiTest {
    /** From the launcher to the login screen, fills company, user and password and taps Login. */
    static LoginActivity logIn(String company, String user, String password) {
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity starts login after its splash; nextActivity waits for that intent and
        // launch builds the screen from it.
        LoginActivity login = Host.launch(Host.nextActivity(3));
        // Parallel arrays: field i gets value i, in the order company, user, password.
        int[] fields = {R.id.companyNameEditText, R.id.usernameEditText, R.id.pwdEditText};
        String[] values = {company, user, password};
        for (int i = 0; i < fields.length; i++) {
            ((TextInputLayout) login.findViewById(fields[i])).getEditText().setText(values[i]);
        }
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    /** The text of the last toast shown, or "". */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : Host.text(toast.getView());
    }

    @Test
    public void emptyFieldAsksToFillAll() {
        // A single space counts as an empty field, so the check looks past blank input.
        logIn("acme", "jsmith", " ");
        assertEquals("Please fill all the fields.", toast());
        // A null from nextActivity means no screen was started within the short wait.
        assertNull(Host.nextActivity(1));
    }

    /** Volley's request threads alive now. */
    private static long requestThreads() {
        // Counts live threads that are Volley NetworkDispatcher instances, the threads a request
        // queue starts.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void rightCredentialsOpenDashboardAndStoreEngineer() {
        // Taken before login, so the later check compares against threads left by earlier tests.
        long threads = requestThreads();
        LoginActivity login = logIn("acme", "jsmith", "Password1");
        assertEquals(DashboardActivity.class.getName(), Host.nextActivity(30).getComponent().getClassName());
        // The three getters read back what login stored from the server's answer for this user.
        assertEquals("101", Helpers.getEngineerID(login));
        assertEquals("John Smith", Helpers.getEngineerName(login));
        assertEquals("AcmeServices", Helpers.getDBName(login));
        // The answered request leaves no threads behind.
        assertTrue(Host.idleUntil(() -> requestThreads() <= threads, 5));
    }

    @Test
    public void nullEngineerGetsInvalidEmployeeDialog() throws IOException {
        // The server reports success but with a null EngineerId and name, which must be handled
        // like a user with no engineer.
        answering(200, "{\"status\":\"Success\",\"data\":{\"EngineerId\":null,\"EngineerName\":null,\"DatabaseName\":\"AcmeServices\"}}");
        LoginActivity login = logIn("acme", "office", "Office1");
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30));
        assertNull(Host.nextActivity(1));
        // The stored id stays empty, so nothing from the null answer was saved.
        assertEquals("", Helpers.getEngineerID(login));
    }

    @Test
    public void unreadableAnswersHideSpinner() throws IOException {
        // Success without a data object cannot be read, so the generic toast shows.
        answering(200, "{\"status\":\"Success\"}");
        LoginActivity login = logIn("acme", "jsmith", "Password1");
        assertTrue(Host.idleUntil(() -> toast().equals("Sorry, Something went wrong!"), 30));
        // The spinner is hidden again after the failed read, leaving the form usable.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
        // A server error page that is not JSON.
        answering(503, "Service Unavailable");
        // Second click on the same screen; the fields still hold the first values.
        login.findViewById(R.id.loginBtn).performClick();
        // An error status gets its own toast, separate from the one for a successful answer that
        // cannot be read.
        assertTrue(Host.idleUntil(() -> toast().equals("Something went wrong! Please contact your admin"), 30));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void userWithoutEngineerGetsInvalidEmployeeDialog() {
        // This user has no engineer record on the test API.
        logIn("acme", "office", "Office1");
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Host.text over the decor view gathers all of the dialog's text, so the title can be
        // matched.
        assertTrue(Host.text(dialog.getWindow().getDecorView()).contains(StringConstants.invalidEmpTitle));
        assertNull(Host.nextActivity(1));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStaysOnLogin() {
        LoginActivity login = logIn("acme", "jsmith", "wrong");
        // The toast shows the message text sent by the server.
        assertTrue(Host.idleUntil(() -> toast().equals("Invalid username or password."), 30));
        assertNull(Host.nextActivity(1));
        // The spinner is gone, so the engineer can correct the password and try again.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
    }
}
