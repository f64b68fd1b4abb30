package com.jalravia.trackerpromobile;

import com.jalravia.trackerpromobile.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): starts the watch app from its launcher activity, follows it from
 * screen to screen for a few seconds and prints where it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAppStart {
    @Test
    public void start() {
        Host.followAndPrint(Robolectric.buildActivity(HomeActivity.class).setup().get(), 3);
    }
}
