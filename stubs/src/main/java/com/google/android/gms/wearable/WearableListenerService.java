// Stand-in for com.google.android.gms.wearable.WearableListenerService (Google Play services Wearable): not
// the real library. Nothing calls it by itself here: a test or the start example hands it data events and
// messages through Wearable.deliverData / Wearable.deliverMessage.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public void onDataChanged(DataEventBuffer dataEvents) {}

    public void onMessageReceived(MessageEvent messageEvent) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
