package bg.market.inventory.wms;

import feign.FeignException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Zjišťuje, které artikly nelze objednat, podle seznamu aktivních artiklů
 * z products-service. Při nedostupném products-service hlásí chybu místo
 * tichého „lze objednat".
 */
@Component
public class WmsArticleCheck {

    /**
     * Single reason text recorded for every requested article that is not in the active list.
     */
    static final String NOT_ACTIVE = "Артикулът е спрян от продажба или изтрит.";

    private final WmsProductClient products;

    public WmsArticleCheck(WmsProductClient products) {
        this.products = products;
    }

    /**
     * Které z daných artiklů nelze objednat a proč, klíčem je artikl.
     * Prázdná mapa = všechno je objednatelné.
     */
    public Map<UUID, String> notOrderable(Collection<UUID> articleIds) {
        // Empty input returns an empty map without calling products-service, so it cannot fail on
        // that path.
        Map<UUID, String> out = new HashMap<>();
        if (articleIds.isEmpty()) {
            return out;
        }
        // Jeden dotaz na všechny aktivní artikly místo dotazu na každý zvlášť.
        final List<WmsProductClient.ArticleId> active;
        try {
            // Any Feign error becomes WmsProductsUnavailableException, so a failed call is never
            // read as "nothing is active".
            active = products.active();
        } catch (FeignException down) {
            throw new WmsProductsUnavailableException();
        }
        if (active == null) {
            // Chybějící odpověď není totéž jako prázdný seznam aktivních.
            throw new WmsProductsUnavailableException();
        }
        // A set lookup keeps the check linear instead of requested × active comparisons.
        Set<UUID> activeSet = new HashSet<>();
        active.forEach(a -> activeSet.add(a.id()));
        // Duplicate ids in the input collapse into one map entry.
        for (UUID id : articleIds) {
            if (!activeSet.contains(id)) {
                out.put(id, NOT_ACTIVE);
            }
        }
        return out;
    }
}
