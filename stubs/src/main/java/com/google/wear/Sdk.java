// Stand-in for com.google.wear.Sdk (the Wear OS SDK system library a watch on Android 14+ carries; not
// served by any registry): not the real library. androidx.wear.remote.interactions reads the watch's Wear
// SDK level from it; a test may set the level its watch reports.
package com.google.wear;

public final class Sdk {
    private Sdk() {}

    public static final class VERSION {
        /** The watch's Wear SDK level; 0 is a watch older than the remote-interactions availability API. */
        public static int WEAR_SDK_INT = 0;

        private VERSION() {}
    }
}
