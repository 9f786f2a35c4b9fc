package bg.market.inventory.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Включва {@code @EnableScheduling} за периодичните задачи.
 */
@Configuration
@EnableScheduling
public class SchedulingConfig {
}
