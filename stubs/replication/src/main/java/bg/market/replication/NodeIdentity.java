// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

/** The id of this node, from the setting replication.node-id. */
public class NodeIdentity {

    private final String nodeId;

    public NodeIdentity(String nodeId) {
        this.nodeId = nodeId;
    }

    public String nodeId() {
        return nodeId;
    }
}
