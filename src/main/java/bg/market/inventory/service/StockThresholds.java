package bg.market.inventory.service;

import bg.market.inventory.domain.ArticleAutoMinimum;
import bg.market.inventory.domain.ArticleStockSettings;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The thresholds currently enforced for an article.
 *
 * <p>{@code mode} names where the numbers come from: {@link #MANUAL} (the Manager's settings,
 * or nothing set) or {@link #AUTO} (the computed minimum is in force). On an AUTO row
 * {@link #min}/{@link #max} are the APPLIED values - the auto minimum, and the applied maximum
 * (raised to the minimum when it is lower). On a MANUAL row they are exactly what the Manager set.
 */
public final class StockThresholds {

    /** The Manager's own limits (or none). */
    public static final String MANUAL = "MANUAL";
    /** The computed minimum is enforced. */
    public static final String AUTO = "AUTO";

    public record Effective(UUID articleId, BigDecimal min, BigDecimal max, String mode) {
        /** Is the computed minimum the one in force for this article? */
        public boolean auto() {
            return AUTO.equals(mode);
        }
    }

    private StockThresholds() {
    }

    /**
     * Decides which source is in force - the pure rule, no database.
     *
     * <p>Auto applies when it exists, is active, and carries an applied minimum. The Manager's
     * numbers take over only when the Manager chose manual over auto and that did not happen
     * before the auto minimum was last switched in.
     */
    public static boolean autoInForce(ArticleStockSettings manual, ArticleAutoMinimum auto) {
        // With no auto row, an inactive one, or no applied minimum, the Manager's numbers apply.
        if (auto == null || !auto.isActive() || auto.getAppliedMin() == null) return false;
        if (manual != null && manual.getManualOverAutoAt() != null) {
            // The Manager re-chose manual numbers at some point.
            return auto.getSwitchedAt() != null && manual.getManualOverAutoAt().isBefore(auto.getSwitchedAt());
        }
        return true; // never left auto -> the engine owns the number
    }

    public static Effective effective(UUID articleId, ArticleStockSettings manual, ArticleAutoMinimum auto) {
        if (autoInForce(manual, auto)) {
            BigDecimal max = auto.getAppliedMax();
            // A missing maximum stays missing. A lower one is lifted, so min 10 with max 6 gives
            // max 10.
            if (max != null && max.compareTo(auto.getAppliedMin()) < 0) max = auto.getAppliedMin();
            return new Effective(articleId, auto.getAppliedMin(), max, AUTO);
        }
        // With no settings row either, both limits are null and the mode is still MANUAL.
        return new Effective(articleId, manual == null ? null : manual.getMinQuantity(),
                manual == null ? null : manual.getMaxQuantity(), MANUAL);
    }

    /** Articles with neither manual settings nor an auto minimum are not in the map. */
    public static Map<UUID, Effective> all(Collection<ArticleStockSettings> manual,
                                           Collection<ArticleAutoMinimum> autos) {
        Map<UUID, ArticleStockSettings> byArticle = new HashMap<>();
        // When an article appears twice in either collection, the later row wins. manual must not
        // be null, while autos may be.
        for (ArticleStockSettings row : manual) byArticle.put(row.getArticleId(), row);
        Map<UUID, ArticleAutoMinimum> autoByArticle = new HashMap<>();
        if (autos != null) for (ArticleAutoMinimum row : autos) autoByArticle.put(row.getArticleId(), row);
        // The union of both key sets, so an article with only one kind of row is still present.
        Set<UUID> articles = new HashSet<>(byArticle.keySet());
        articles.addAll(autoByArticle.keySet());
        Map<UUID, Effective> result = new HashMap<>();
        for (UUID article : articles) {
            result.put(article, effective(article, byArticle.get(article), autoByArticle.get(article)));
        }
        return result;
    }
}
