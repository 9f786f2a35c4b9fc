/*
 * Request to receive a delivery of one article as a batch. It carries batch and supplier data,
 * origin, price, quantity and dates, plus an optional location and a link to a source document.
 * Bean Validation requires the article, a non-blank batch number and the supplier. Price and
 * quantity must be above zero, so 0 is rejected, while the remaining fields may be null.
 */
package bg.market.inventory.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record DeliveryIntakeRequest(
        @NotNull UUID articleId,
        @NotBlank String batchNumber,
        @NotNull UUID supplierId,
        String supplierBatchReference,
        String producerName,
        String producerLocation,
        String countryOfOrigin,
        @NotNull @Positive BigDecimal purchasePrice,
        @NotNull @Positive BigDecimal quantity,
        Instant deliveryDate,
        LocalDate expiryDate,
        UUID locationId,
        UUID sourceDocumentId,
        @Size(max = 100) String sourceDocumentNumber,
        UUID sourceLineId
) {
    /**
     * Shortest form: it delegates to the twelve-argument constructor with a null location, which
     * in turn passes null for the three source-document fields.
     */
    public DeliveryIntakeRequest(UUID articleId, String batchNumber, UUID supplierId,
                                 String supplierBatchReference, String producerName, String producerLocation,
                                 String countryOfOrigin, BigDecimal purchasePrice, BigDecimal quantity,
                                 Instant deliveryDate, LocalDate expiryDate) {
        this(articleId, batchNumber, supplierId, supplierBatchReference, producerName,
                producerLocation, countryOfOrigin, purchasePrice, quantity, deliveryDate,
                expiryDate, null);
    }

    /**
     * Adds a location but no source document, so sourceDocumentId, sourceDocumentNumber and
     * sourceLineId are null.
     */
    public DeliveryIntakeRequest(UUID articleId, String batchNumber, UUID supplierId,
                                 String supplierBatchReference, String producerName, String producerLocation,
                                 String countryOfOrigin, BigDecimal purchasePrice, BigDecimal quantity,
                                 Instant deliveryDate, LocalDate expiryDate, UUID locationId) {
        this(articleId, batchNumber, supplierId, supplierBatchReference, producerName,
                producerLocation, countryOfOrigin, purchasePrice, quantity, deliveryDate,
                expiryDate, locationId, null, null, null);
    }
}
