/*
 * A batch offered for counting, identified by its own and its supplier's batch numbers, plus
 * dates.
 */
package bg.market.inventory.dto;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record CountableBatchResponse(
        UUID batchId,
        String batchNumber,
        String supplierBatchReference,
        LocalDate expiryDate,
        Instant deliveryDate
) {}
