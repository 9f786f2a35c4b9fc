// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

/** The operation of a replicated change. */
public enum ChangeOperation {
    UPSERT,
    DELETE
}
