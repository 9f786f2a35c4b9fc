// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.metamodel.EntityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Applies one replicated change to the entity whose {@link Replicated} value names its type, then
 * runs every {@link ApplyHook} in the same transaction.
 */
@SuppressWarnings("deprecation")
@RestController
public class ReplicationInbox {

    public record Change(String entityType, UUID entityId, ChangeOperation operation, Map<String, Object> row) {
    }

    @PersistenceContext
    private EntityManager em;

    private final ObjectMapper mapper;
    private final JdbcTemplate jdbc;
    private final List<ApplyHook> hooks;

    public ReplicationInbox(ObjectMapper mapper, JdbcTemplate jdbc, List<ApplyHook> hooks) {
        this.mapper = mapper;
        this.jdbc = jdbc;
        this.hooks = hooks;
    }

    @PostMapping("/api/replication/inbox")
    @Transactional
    public ResponseEntity<Void> apply(@RequestBody Change change) {
        Class<?> type = em.getMetamodel().getEntities().stream()
                .map(EntityType::getJavaType)
                .filter(java -> java.isAnnotationPresent(Replicated.class)
                        && java.getAnnotation(Replicated.class).value().equals(change.entityType()))
                .findFirst().orElse(null);
        if (type == null) {
            return ResponseEntity.badRequest().build();
        }
        if (change.operation() == ChangeOperation.DELETE) {
            Object existing = em.find(type, change.entityId());
            if (existing != null) {
                em.remove(existing);
            }
        } else {
            Map<String, Object> row = new HashMap<>(change.row());
            row.put("id", change.entityId());
            // Keeps the sent id, where a merge would refuse an unknown generated id.
            em.unwrap(Session.class).replicate(mapper.convertValue(row, type), ReplicationMode.OVERWRITE);
        }
        em.flush();
        hooks.forEach(hook -> hook.afterApply(change.entityType(), change.entityId(),
                change.operation(), change.row(), jdbc));
        return ResponseEntity.ok().build();
    }
}
