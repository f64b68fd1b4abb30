// Stand-in for com.google.android.gms.wearable.DataItem (Google Play services Wearable): not the real
// library. An item's uri is wear://<node that put it><path>; its content is a DataMap.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() { return uri; }
}
