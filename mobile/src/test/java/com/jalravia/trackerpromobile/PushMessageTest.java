/*
 * Checks that the app's Firebase messaging service turns a push into one posted notification, and
 * that tapping it opens job details for the pushed id. receive builds FirebaseService, hands it
 * the message and returns the notification held by the shadow NotificationManager, failing unless
 * there is exactly one. One test carries title and text in the data map; the other carries them in
 * a JSON second argument, with only id and module in the data.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.jalravia.trackerpromobile.Mobile.FirebaseService;
import com.jalravia.trackerpromobile.Mobile.JobDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends ApiTest {
    @Before
    public void setUp() {
        // The job details screen opened from the notification needs a logged-in engineer.
        AppointmentHost.loggedIn();
    }

    @Test
    public void dataMessageNotifiesAndOpensJobDetails() {
        // Title and text travel in the data map; the second argument is null.
        Notification shown = receive(new RemoteMessage(Map.of("title", "New job", "text", "Leaking radiator valve today",
                "id", "5002", "module", "Job"), null));
        assertEquals("New job", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Leaking radiator valve today", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent wrapped in the PendingIntent, which is what a tap would
        // start.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(JobDetailsActivity.class.getName(), opens.getComponent().getClassName());
        JobDetailsActivity details = Host.launch(opens);
        // The subject comes from the loaded job rather than from the push text, so seeing it shows
        // id 5002 opened the right job.
        assertTrue(Host.idleUntil(() -> "Leaking radiator valve".equals(Host.text(details.findViewById(R.id.subjectTextView))), 10));
    }

    @Test
    public void notificationBodyGivesTitleAndText() {
        // With no title or text in the data, both come from the JSON second argument.
        Notification shown = receive(new RemoteMessage(Map.of("id", "5001", "module", "Job"),
                "{\"title\":\"Reminder\",\"text\":\"Boiler service\"}"));
        assertEquals("Reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boiler service", shown.extras.getString(Notification.EXTRA_TEXT));
        // The id is carried to the screen under the extra key "Id".
        assertEquals("5001", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("Id"));
    }

    /** The push service hands the message to the app's messaging service; the notification it posts. */
    private static Notification receive(RemoteMessage message) {
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Robolectric starts each test with no notifications, so more than one would mean the
        // message was posted twice.
        assertEquals(1, all.size());
        return all.get(0);
    }
}
