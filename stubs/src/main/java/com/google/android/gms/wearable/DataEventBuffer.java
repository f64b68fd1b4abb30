// Stand-in for com.google.android.gms.wearable.DataEventBuffer (Google Play services Wearable): not the
// real library. The data events of one onDataChanged call.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    public DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() { return events.iterator(); }
}
