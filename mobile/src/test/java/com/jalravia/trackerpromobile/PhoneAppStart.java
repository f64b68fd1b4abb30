package com.jalravia.trackerpromobile;

import android.app.Activity;
import android.content.Intent;

import com.jalravia.trackerpromobile.Mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStubServer;

/**
 * The start example (README): starts the phone app from its launcher activity against the web API
 * stand-in, follows it from screen to screen for a few seconds and prints where it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppStart {
    @Test
    public void start() {
        ApiStubServer api = Host.startApi();
        Host.wifi();
        Activity top = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Intent next = Host.nextActivity(1);
            if (next != null) {
                top = Host.launch(next);
            }
        }
        System.out.println("On top: " + top.getClass().getSimpleName());
        System.out.println("It shows: " + Host.text(top.getWindow().getDecorView()));
        api.stop();
    }
}
