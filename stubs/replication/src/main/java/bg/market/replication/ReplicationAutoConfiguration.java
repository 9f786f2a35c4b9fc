// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** Registers the node identity, the sent-fields capture and the inbox. */
@Configuration
@Import({SentFieldsAdvice.class, ReplicationInbox.class})
public class ReplicationAutoConfiguration {

    @Bean
    public NodeIdentity nodeIdentity(@Value("${replication.node-id:node-1}") String nodeId) {
        return new NodeIdentity(nodeId);
    }
}
