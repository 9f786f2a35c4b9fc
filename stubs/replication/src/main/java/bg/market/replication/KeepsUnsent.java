// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a request body whose sent field names are kept for {@link SentFields#current()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KeepsUnsent {
}
