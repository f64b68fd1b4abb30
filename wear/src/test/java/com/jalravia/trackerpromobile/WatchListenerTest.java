/*
 * Tests the watch's DataLayerListenerService and MessageService by handing them data items and
 * messages directly, with the test acting as the phone, and records what they broadcast locally.
 * It also round-trips per-module data, open and closed counts and the last sync time through
 * Helpers and shared preferences. Each test starts from a reset Wearable and a fresh
 * LocalBroadcastManager, so broadcasts and sent messages from earlier tests are not seen.
 */
package com.jalravia.trackerpromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.jalravia.trackerpromobile.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The watch's listener services (the test plays the phone) and the watch's kept module data. */
@RunWith(RobolectricTestRunner.class)
public class WatchListenerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every intent received on the two registered actions, in arrival order; the tests read it
     * from index 0.
     */
    private final List<Intent> heard = new ArrayList<>();
    private DataLayerListenerService listener;

    @Before
    public void setUp() {
        Wearable.reset();
        // Clearing the cached instance means getInstance below builds a new manager, so only this
        // test's receivers are registered on it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
        // Registers one receiver per action, and both add to heard, so one list covers the details
        // relay and the message relay.
        for (String action : new String[] {"DETAILS_ACTION", Intent.ACTION_SEND}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            }, new IntentFilter(action));
        }
    }

    @Test
    public void listenerAcknowledgesCountRelaysDetailsAndStartsTheDashboard() {
        Wearable.addPeer("phone1", "Phone");
        Wearable.deliverData(listener, "phone1", "/count", new DataMap());
        Wearable.SentMessage ack = Wearable.sentMessages().get(0);
        assertEquals("phone1", ack.nodeId);
        assertEquals("/data-item-received", ack.path);
        assertEquals("wear://phone1/count", new String(ack.data));

        DataMap details = new DataMap();
        details.putString("DETAILS_RESPONSE_KEY", "{\"Id\":5002}");
        Wearable.deliverData(listener, "phone1", "/DETAILS_RESPONSE", details);
        // Local broadcasts are delivered through the main looper, so heard stays empty until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"Id\":5002}", heard.get(0).getStringExtra("DETAILS_RESPONSE_KEY"));

        // A /start-activity message must launch MainActivity.
        Wearable.deliverMessage(listener, "/start-activity", "Test".getBytes());
        assertEquals(MainActivity.class.getName(), Host.nextActivity(0).getComponent().getClassName());
    }

    @Test
    public void messageServiceRelaysMyPathAsText() {
        MessageService messages = Robolectric.buildService(MessageService.class).create().get();
        Wearable.deliverMessage(messages, "/my_path", "hello".getBytes());
        // Only /my_path is relayed, so after both messages heard must hold one intent, with the
        // bytes carried as the message extra.
        Wearable.deliverMessage(messages, "/other", "ignored".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals("hello", heard.get(0).getStringExtra("message"));
    }

    @Test
    public void helpersKeepModuleDataCountsAndSyncTime() throws Exception {
        Helpers.saveDataInPreference(app, "{\"data\":{}}", AppConstants.Module.QUOTE);
        Helpers.saveOpenCount(app, 4, AppConstants.Module.QUOTE);
        Helpers.saveClosedCount(app, 2, AppConstants.Module.QUOTE);
        Helpers.saveLastUpdatedTime(app, AppConstants.Module.QUOTE);
        assertEquals("{\"data\":{}}", Helpers.loadDataFromLocalStorage(app, AppConstants.Module.QUOTE));
        assertEquals(4, Helpers.getOpenCount(app, AppConstants.Module.QUOTE));
        assertEquals(2, Helpers.getClosedCount(app, AppConstants.Module.QUOTE));
        // A module that was never saved reads back as a count of 0.
        assertEquals(0, Helpers.getOpenCount(app, AppConstants.Module.CALL));
        assertTrue(Helpers.isSyncedLessthanOneHour(app, AppConstants.Module.QUOTE));
        // OTHER has no saved update time, so it does not count as synced within the hour.
        assertFalse(Helpers.isSyncedLessthanOneHour(app, AppConstants.Module.OTHER));

        // Writes a time two hours back in the dd/MM/yy hh:mm a US format under quoteLastUpdate,
        // which puts QUOTE outside the one-hour window; for example, at 2:00 PM the stored text
        // ends in 12:00 PM.
        String twoHoursAgo = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US)
                .format(new Date(System.currentTimeMillis() - 2 * 3600_000L));
        app.getSharedPreferences(AppConstants.SHARED_PREF_NAME, 0).edit().putString("quoteLastUpdate", twoHoursAgo).commit();
        assertFalse(Helpers.isSyncedLessthanOneHour(app, AppConstants.Module.QUOTE));
    }
}
