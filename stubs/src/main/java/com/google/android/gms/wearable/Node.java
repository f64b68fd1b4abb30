// Stand-in for com.google.android.gms.wearable.Node (Google Play services Wearable): not the real library.
// An interface, as androidx.wear.remote.interactions.RemoteActivityHelper calls it through one.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    boolean isNearby();
}
