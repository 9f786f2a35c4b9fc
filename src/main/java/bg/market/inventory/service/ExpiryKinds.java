package bg.market.inventory.service;

import java.util.Locale;
import java.util.Set;

/**
 * Видовете срок за годност и етикетите, с които се показват.
 */
public final class ExpiryKinds {

    public static final String USE_BY = "USE_BY";
    public static final String BEST_BEFORE = "BEST_BEFORE";
    public static final String NONE = "NONE";

    private static final Set<String> ALL = Set.of(USE_BY, BEST_BEFORE, NONE);

    private ExpiryKinds() {
    }

    /** Вид, подаден от артикула, или "Използвай до", ако е празен или непознат. */
    public static String of(String fromProduct) {
        if (fromProduct == null) {
            return USE_BY;
        }
        // Input is trimmed and uppercased, so " best_before " is accepted. Null, blank or any
        // other value falls back to USE_BY.
        String upper = fromProduct.strip().toUpperCase(Locale.ROOT);
        return ALL.contains(upper) ? upper : USE_BY;
    }

    /** Етикет за показване; непознат вид се показва като "Използвай до". */
    public static String label(String kind) {
        // Expects a value already normalised by of(). A lowercase kind shows the use-by label.
        return switch (kind == null ? "" : kind) {
            case BEST_BEFORE -> "Най-добър до";
            case NONE -> "Без дата";
            default -> "Използвай до";
        };
    }
}
