// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an entity whose changes are replicated under the given entity type name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Replicated {

    String value();

    boolean uniqueValueIsIdentity() default false;
}
