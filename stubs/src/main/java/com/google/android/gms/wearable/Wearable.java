// Stand-in for com.google.android.gms.wearable.Wearable (Google Play services Wearable data layer).
// Not the real library: one in-process data layer per process, kept in static state. It keeps what is
// put and sent, knows no peer until a test adds one, and offers a few helpers for tests and the start
// example to play the peer device.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Wearable {
    /** This device's node id, made once per process; the host of the uri of every item put here. */
    static final String LOCAL_NODE_ID = UUID.randomUUID().toString().substring(0, 8);

    static final Map<String, Node> peers = Collections.synchronizedMap(new LinkedHashMap<>());
    static final Map<String, Set<String>> peerCapabilities = Collections.synchronizedMap(new LinkedHashMap<>());
    static final List<DataItem> putItems = Collections.synchronizedList(new ArrayList<>());
    static final List<SentMessage> sentMessages = Collections.synchronizedList(new ArrayList<>());

    private static final DataClient dataClient = new DataClient();
    private static final NodeClient nodeClient = new NodeClient();
    private static final MessageClient messageClient = new MessageClient();
    private static final CapabilityClient capabilityClient = new CapabilityClient();

    public static DataClient getDataClient(Context context) { return dataClient; }

    public static NodeClient getNodeClient(Context context) { return nodeClient; }

    public static MessageClient getMessageClient(Context context) { return messageClient; }

    public static CapabilityClient getCapabilityClient(Context context) { return capabilityClient; }

    /** A message this device sent: the target node, path and payload. */
    public static class SentMessage {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }
    }

    // ---- helpers for tests and the start example (the peer device's and the host's part) ----

    /** Pairs a connected, nearby peer node advertising the given capabilities; capability listeners hear of it. */
    public static void addPeer(String nodeId, String displayName, String... capabilities) {
        peerCapabilities.put(nodeId, new LinkedHashSet<>(Arrays.asList(capabilities)));
        peers.put(nodeId, new Peer(nodeId, displayName));
        for (String capability : capabilities) {
            capabilityClient.notifyChanged(capability);
        }
    }

    /** Every data item put on this device, in order. */
    public static List<DataItem> putItems() { return new ArrayList<>(putItems); }

    /** Every message sent from this device, in order. */
    public static List<SentMessage> sentMessages() { return new ArrayList<>(sentMessages); }

    /** Hands the service a data item put by node sourceNodeId at path, as the data layer would. */
    public static void deliverData(WearableListenerService service, String sourceNodeId, String path, DataMap map) {
        Uri uri = new Uri.Builder().scheme("wear").authority(sourceNodeId).path(path).build();
        List<DataEvent> events = new ArrayList<>();
        events.add(new DataEvent(new DataItem(uri, map)));
        service.onDataChanged(new DataEventBuffer(events));
    }

    /** Hands the service a message on path, as the data layer would. */
    public static void deliverMessage(WearableListenerService service, String path, byte[] data) {
        service.onMessageReceived(new MessageEvent(path, data));
    }

    /** Forgets peers, listeners, and what was put and sent (static state outlives a test). */
    public static void reset() {
        peers.clear();
        peerCapabilities.clear();
        putItems.clear();
        sentMessages.clear();
        capabilityClient.listeners.clear();
    }

    static Uri localUri(String path) {
        return new Uri.Builder().scheme("wear").authority(LOCAL_NODE_ID).path(path).build();
    }

    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Peer implements Node {
        private final String id;
        private final String displayName;

        Peer(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() { return id; }

        @Override
        public boolean isNearby() { return true; }

        @Override
        public String toString() { return "Node{" + displayName + ", id=" + id + "}"; }
    }
}
