// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/** Called in the applying transaction after each replicated change; the row is keyed by property name. */
public interface ApplyHook {

    void afterApply(String entityType, UUID entityId, ChangeOperation operation,
                    Map<String, Object> row, JdbcTemplate jdbc);
}
