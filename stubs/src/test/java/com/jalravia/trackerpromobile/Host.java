package com.jalravia.trackerpromobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiStubServer;

/**
 * The host's part for the tests and the start example: what a device and its activity manager would do.
 */
public final class Host {
    static {
        // Retrofit and OkHttp deliver on the main looper, as on a device, only on the "Dalvik" VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private Host() {
    }

    /** Starts the company web API stand-in on a free port and points the app at it. */
    public static ApiStubServer startApi() {
        ApiStubServer server = ApiStubServer.start(0);
        System.setProperty("api.baseUrl", server.baseUrl());
        return server;
    }

    /** An active network with wifi, as a connected device has. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds or the seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app asks for within the seconds, or null. */
    public static Intent nextActivity(int seconds) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil(() -> app.peekNextStartedActivity() != null, seconds);
        return app.getNextStartedActivity();
    }

    /** Builds the activity an intent names, as the activity manager would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For the start examples: follows the app from screen to screen for the seconds, then prints where it ends. */
    public static void followAndPrint(Activity top, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Intent next = nextActivity(1);
            if (next != null) {
                top = launch(next);
            }
        }
        System.out.println("On top: " + top.getClass().getSimpleName());
        System.out.println("It shows: " + text(top.getWindow().getDecorView()));
    }

    /** The text a view shows, its children's joined by " | ". */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                if (!child.isEmpty()) {
                    all.append(all.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return all.toString();
    }
}
