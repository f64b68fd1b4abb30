// Stand-in for com.google.android.gms.wearable.DataClient (Google Play services Wearable): not the real
// library. Keeps every item put, under this device's node id (read them with Wearable.putItems()).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {
    DataClient() {}

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(Wearable.localUri(request.path), request.dataMap);
        Wearable.putItems.add(item);
        return Tasks.forResult(item);
    }
}
