/*
 * Request to write off a quantity of an article; the constraint annotations are checked only when
 * a bean validator runs, not by the constructor, and the shorter constructors chain step by step
 * to the canonical one, each filling the fields it omits with null.
 */
package bg.market.inventory.dto;

import bg.market.inventory.domain.DisposalMethod;
import bg.market.inventory.domain.WriteOffReason;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Заявка за изписване (брак) на количество от артикул.
 */
public record WriteOffRequest(
        @NotNull UUID articleId,
        // Конкретна партида (по избор)
        UUID batchId,
        @NotNull @Positive BigDecimal quantity,
        @NotNull WriteOffReason reason,
        @Size(max = 255) String notes,
        UUID locationId,
        // основание / номер на документа
        @Size(max = 100) String reference,
        // начин на унищожаване
        DisposalMethod disposalMethod,
        @Size(max = 30) String category
) {
    /**
     * Shortest form: locationId, reference, disposalMethod and category all end up null after
     * passing through the next two constructors.
     */
    public WriteOffRequest(UUID articleId, UUID batchId, BigDecimal quantity,
                           WriteOffReason reason, String notes) {
        this(articleId, batchId, quantity, reason, notes, null);
    }

    /**
     * Adds the location; reference and disposal method are set to null here, and category is
     * filled in by the eight-argument form.
     */
    public WriteOffRequest(UUID articleId, UUID batchId, BigDecimal quantity,
                           WriteOffReason reason, String notes, UUID locationId) {
        this(articleId, batchId, quantity, reason, notes, locationId, null, null);
    }

    /**
     * Adds reference and disposal method, leaving only category null; this is the form that calls
     * the canonical constructor.
     */
    public WriteOffRequest(UUID articleId, UUID batchId, BigDecimal quantity,
                           WriteOffReason reason, String notes, UUID locationId,
                           String reference, DisposalMethod disposalMethod) {
        this(articleId, batchId, quantity, reason, notes, locationId, reference,
                disposalMethod, null);
    }
}
