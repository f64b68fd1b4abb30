// Stand-in for com.google.android.gms.wearable.PutDataRequest (Google Play services Wearable): not the real
// library. What DataClient.putDataItem stores.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /** This in-process data layer never batches, so every put is already delivered at once. */
    public PutDataRequest setUrgent() { return this; }
}
