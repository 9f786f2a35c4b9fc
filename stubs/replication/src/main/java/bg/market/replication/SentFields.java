// Stand-in for the replication library (bg.market.replication), which no registry serves: only
// the members this service calls, without the engine that talks to other nodes.
package bg.market.replication;

import java.util.Set;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/** The top-level field names sent in the current request's {@link KeepsUnsent} body. */
public final class SentFields {

    static final String ATTRIBUTE = SentFields.class.getName();

    private SentFields() {
    }

    @SuppressWarnings("unchecked")
    public static Set<String> current() {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        Object sent = request == null ? null : request.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        return sent == null ? Set.of() : (Set<String>) sent;
    }

    /** A null set means everything was sent. */
    public static boolean sent(Set<String> sent, String field) {
        return sent == null || sent.contains(field);
    }
}
