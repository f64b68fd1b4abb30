// Stand-in for com.google.android.gms.wearable.DataMap (Google Play services Wearable): not the real
// library. Holds the string values the apps put and read.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, String> values;

    public DataMap() {
        values = new HashMap<>();
    }

    DataMap(DataMap other) {
        values = new HashMap<>(other.values);
    }

    public void putString(String key, String value) { values.put(key, value); }

    public String getString(String key) { return values.get(key); }
}
