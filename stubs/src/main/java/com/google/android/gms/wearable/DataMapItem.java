// Stand-in for com.google.android.gms.wearable.DataMapItem (Google Play services Wearable): not the real
// library. Reads a data item's DataMap.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.dataMap);
    }

    public DataMap getDataMap() { return dataMap; }
}
