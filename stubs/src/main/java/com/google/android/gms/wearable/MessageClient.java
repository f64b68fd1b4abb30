// Stand-in for com.google.android.gms.wearable.MessageClient (Google Play services Wearable): not the real
// library. Keeps every message sent to a connected peer (read them with Wearable.sentMessages()); a send to
// a node that is not connected fails, as on a device.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    MessageClient() {}

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!Wearable.peers.containsKey(nodeId)) {
            return Tasks.forException(new IllegalStateException("Node " + nodeId + " is not connected"));
        }
        synchronized (Wearable.sentMessages) {
            Wearable.sentMessages.add(new Wearable.SentMessage(nodeId, path, data));
            return Tasks.forResult(Wearable.sentMessages.size());
        }
    }
}
