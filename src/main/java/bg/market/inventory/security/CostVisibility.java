package bg.market.inventory.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Скрива ценовите полета в JSON за потребители без роля ADMIN или WAREHOUSE.
 */
public final class CostVisibility {

    /**
     * Полета, чиято стойност се заменя с {@code null}; ключът остава.
     */
    static final Set<String> NULLED = Set.of(
            "purchasePrice", "unitCost", "lineCost", "totalCost",
            "costOfBatches", "valueAtCost", "purchaseValue", "closingPurchaseValue",
            "averagePurchasePrice", "lastPurchasePrice", "potentialProfit", "differenceValue",
            "totalDifferenceValue", "surplusValue", "shortageValue", "stockTakeSurplusValue",
            "valueAtRisk", "totalAtRisk", "reviewThresholdValue",

            "suggestedMargin");

    /** Поле, което се нулира допълнително само в инвентаризационни данни. */
    static final String STOCK_TAKE_UNIT_PRICE = "unitPrice";

    /**
     * Static helpers only; no instances.
     */
    private CostVisibility() {
    }

    /** Дали текущият потребител има роля ADMIN или WAREHOUSE. */
    public static boolean seesCost() {
        // A missing or unauthenticated authentication always hides cost fields.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) {
            return false;
        }
        for (GrantedAuthority authority : auth.getAuthorities()) {
            String name = authority.getAuthority();
            // Names are matched exactly with the ROLE_ prefix. An authority granted as plain ADMIN
            // or WAREHOUSE would not show costs.
            if ("ROLE_ADMIN".equals(name) || "ROLE_WAREHOUSE".equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Рекурсивно нулира ценовите полета в дървото. {@code stockTake} нулира и {@code unitPrice}.
     */
    static void strip(JsonNode node, boolean stockTake) {
        // A missing subtree is left as it is.
        if (node == null) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode element : node) {
                strip(element, stockTake);
            }
            return;
        }
        // Scalars pass through unchanged; names are matched only on object fields.
        if (!node.isObject()) {
            return;
        }
        ObjectNode object = (ObjectNode) node;
        Iterator<Map.Entry<String, JsonNode>> it = object.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            String name = field.getKey();
            // A matched field is nulled whole, even when it holds an object or array, and its
            // contents are not visited. unitPrice is nulled only when stockTake is true.
            if (NULLED.contains(name) || (stockTake && STOCK_TAKE_UNIT_PRICE.equals(name))) {
                // Setting the value through the entry neither adds nor removes keys, so the
                // running iteration stays valid and the key remains with a null value.
                field.setValue(object.nullNode());
            } else {
                strip(field.getValue(), stockTake);
            }
        }
    }
}
