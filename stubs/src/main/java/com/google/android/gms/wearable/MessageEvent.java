// Stand-in for com.google.android.gms.wearable.MessageEvent (Google Play services Wearable): not the real
// library. A message's path and payload, as handed to WearableListenerService.onMessageReceived.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;
    private final byte[] data;

    public MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() { return path; }

    public byte[] getData() { return data; }
}
