// Stand-in for com.google.android.gms.wearable.NodeClient (Google Play services Wearable): not the real
// library. Answers the peers a test paired through Wearable.addPeer (none by default). A class, as
// androidx.wear.remote.interactions.RemoteActivityHelper calls it through one.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    NodeClient() {}

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(new ArrayList<>(Wearable.peers.values()));
    }

    /** Called by RemoteActivityHelper; a peer here names no companion package, so the answer is null. */
    public Task<String> getCompanionPackageForNode(String nodeId) {
        if (!Wearable.peers.containsKey(nodeId)) {
            return Tasks.forException(new IllegalStateException("Node " + nodeId + " is not connected"));
        }
        return Tasks.forResult(null);
    }
}
