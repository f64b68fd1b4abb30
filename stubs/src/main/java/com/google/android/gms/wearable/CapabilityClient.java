// Stand-in for com.google.android.gms.wearable.CapabilityClient (Google Play services Wearable): not the
// real library. Answers which peers (added by Wearable.addPeer) advertise a capability; every peer here is
// connected, so both filters give the same nodes. Listeners hear of a capability's change on the main thread.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a per-capability list of listeners and builds each answer fresh from Wearable's shared
 * peer and capability maps, in the order the peers were paired. Wearable.addPeer calls
 * notifyChanged, which posts each listener's call to the main looper.
 */
public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    final Map<String, List<OnCapabilityChangedListener>> listeners = new ConcurrentHashMap<>();

    CapabilityClient() {}

    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(info(capability));
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        listeners.computeIfAbsent(capability, c -> new CopyOnWriteArrayList<>()).add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        List<OnCapabilityChangedListener> registered = listeners.get(capability);
        return Tasks.forResult(registered != null && registered.remove(listener));
    }

    void notifyChanged(String capability) {
        List<OnCapabilityChangedListener> registered = listeners.get(capability);
        if (registered == null) return;
        CapabilityInfo info = info(capability);
        for (OnCapabilityChangedListener listener : registered) {
            Wearable.onMainThread(() -> listener.onCapabilityChanged(info));
        }
    }

    private static CapabilityInfo info(String capability) {
        Set<Node> nodes = new LinkedHashSet<>();
        synchronized (Wearable.peers) {
            for (Node node : Wearable.peers.values()) {
                if (Wearable.peerCapabilities.get(node.getId()).contains(capability)) nodes.add(node);
            }
        }
        return new CapabilityInfo(nodes);
    }
}
