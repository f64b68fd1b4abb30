package com.jalravia.trackerpromobile;

import android.app.Activity;
import android.content.Intent;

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
        Activity top = Robolectric.buildActivity(HomeActivity.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Intent next = Host.nextActivity(1);
            if (next != null) {
                top = Host.launch(next);
            }
        }
        System.out.println("On top: " + top.getClass().getSimpleName());
        System.out.println("It shows: " + Host.text(top.getWindow().getDecorView()));
    }
}
