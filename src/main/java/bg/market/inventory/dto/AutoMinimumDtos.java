/*
 * Groups the records used for automatically computed stock minimums and maximums. Update carries
 * one article's shadow, applied and eligibility values for writing, and Batch wraps a list of
 * Updates. Written reports how many items changed and how many stayed the same. View shows manual,
 * shadow, applied and effective values side by side, and Change logs one old-to-new transition
 * with its kind and author.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class AutoMinimumDtos {

    /**
     * The class holds only nested records, so the private constructor prevents instances.
     */
    private AutoMinimumDtos() {}

    public record Update(
            UUID articleId,
            BigDecimal shadowMin,
            BigDecimal shadowMax,
            int weeksOfData,
            boolean eligible,
            boolean active,
            Instant switchedAt,
            BigDecimal appliedMin,
            BigDecimal appliedMax,
            String model,
            String reason,
            LocalDate computedOn,
            String changedBy
    ) {}

    public record Written(int changed, int unchanged) {}

    public record View(
            UUID articleId,
            BigDecimal manualMin,
            BigDecimal manualMax,
            Instant minChangedAt,
            String minChangedBy,
            Instant manualOverAutoAt,
            BigDecimal shadowMin,
            BigDecimal shadowMax,
            int weeksOfData,
            boolean eligible,
            boolean active,
            Instant switchedAt,
            BigDecimal appliedMin,
            BigDecimal appliedMax,
            BigDecimal effectiveMin,
            BigDecimal effectiveMax,
            String mode,
            String model,
            String reason,
            LocalDate computedOn
    ) {}

    public record Change(
            Instant changedAt,
            String kind,
            BigDecimal oldMin,
            BigDecimal oldMax,
            BigDecimal newMin,
            BigDecimal newMax,
            String changedBy,
            String note,
            UUID articleId
    ) {
        /**
         * Constructor for a change without an article reference; articleId is left null.
         */
        public Change(Instant changedAt, String kind, BigDecimal oldMin, BigDecimal oldMax,
                      BigDecimal newMin, BigDecimal newMax, String changedBy, String note) {
            this(changedAt, kind, oldMin, oldMax, newMin, newMax, changedBy, note, null);
        }
    }

    public record Batch(List<Update> items) {}
}
