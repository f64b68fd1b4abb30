package com.jalravia.trackerpromobile;

import com.jalravia.trackerpromobile.Mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): starts the phone app from its launcher activity against the web API
 * stand-in, follows it from screen to screen for a few seconds and prints where it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppStart extends ApiTest {
    @Test
    public void start() {
        Host.followAndPrint(Robolectric.buildActivity(MainActivity.class).setup().get(), 5);
    }
}
