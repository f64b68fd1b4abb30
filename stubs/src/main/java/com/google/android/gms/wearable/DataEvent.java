// Stand-in for com.google.android.gms.wearable.DataEvent (Google Play services Wearable): not the real
// library. One changed data item, as handed to WearableListenerService.onDataChanged.
package com.google.android.gms.wearable;

public class DataEvent {
    private final DataItem dataItem;

    public DataEvent(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    public DataItem getDataItem() { return dataItem; }
}
