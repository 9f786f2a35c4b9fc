package bg.market.inventory.config;

import bg.market.replication.ReplicationAutoConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Включва репликационния starter чрез {@code ReplicationAutoConfiguration}.
 */
@Configuration
@Import(ReplicationAutoConfiguration.class)
public class ReplicationConfig {
}
