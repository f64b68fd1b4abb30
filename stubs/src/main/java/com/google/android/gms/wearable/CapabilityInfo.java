// Stand-in for com.google.android.gms.wearable.CapabilityInfo (Google Play services Wearable): not the real
// library. The nodes advertising one capability.
package com.google.android.gms.wearable;

import java.util.Set;

public class CapabilityInfo {
    private final Set<Node> nodes;

    CapabilityInfo(Set<Node> nodes) {
        this.nodes = nodes;
    }

    public Set<Node> getNodes() { return nodes; }
}
