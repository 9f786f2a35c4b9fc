/*
 * Result of a loss report for a date range and a location. It lists individual rows, per-category
 * totals and VAT grouped by rate, then overall values split into basket, recognised,
 * non-deductible and outside amounts. Goods returned to the supplier and stock-take surplus are
 * kept in their own fields, and warnings are carried as plain text. The nested protocol records
 * form the request and response for assigning write-offs to a protocol.
 */
package bg.market.inventory.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public record LossReportResponse(
        LocalDate from,
        LocalDate to,
        UUID locationId,
        String locationName,

        List<Row> rows,
        List<CategoryTotal> categories,
        List<VatByRate> vatByRate,

        BigDecimal totalValue,
        BigDecimal basketValue,
        BigDecimal recognisedValue,
        BigDecimal nonDeductibleValue,
        BigDecimal outsideValue,

        BigDecimal inputVat,
        BigDecimal vatToCharge,

        List<Row> returnedToSupplier,
        BigDecimal returnedToSupplierValue,

        BigDecimal stockTakeSurplusValue,
        int estimatedRows,
        int vatRateUnknownRows,
        List<String> warnings
) {

    /**
     * One loss line; source and sourceId name the record it came from. costEstimated and
     * costSource sit beside unitCost and value, and vatRateUnknown sits beside vatPercent and
     * inputVat. The zkpo and zdds fields carry codes, labels and ground texts, and protocolBlocked
     * is a text rather than a flag.
     */
    public record Row(
            String source,
            UUID sourceId,
            Instant at,
            UUID locationId,
            String locationName,
            String category,
            String categoryLabel,
            UUID articleId,
            String articleName,
            String barcode,
            String unit,
            BigDecimal quantity,
            BigDecimal unitCost,
            BigDecimal value,
            boolean costEstimated,
            String costSource,
            BigDecimal vatPercent,
            boolean vatRateUnknown,
            BigDecimal inputVat,
            UUID batchId,
            String batchNumber,
            String supplierLot,
            UUID supplierId,
            String supplierDocument,
            Instant deliveryDate,
            LocalDate expiryDate,
            String document,
            String protocolNumber,
            LocalDate protocolDate,
            String disposalMethod,
            String disposalLabel,
            String notes,
            String performedBy,

            String zkpo,
            String zkpoLabel,
            String zkpoGround,
            boolean vatCharged,
            String zddsGround,
            BigDecimal vatToCharge,
            boolean proven,
            String protocolBlocked
    ) {}

    /**
     * Per-category subtotal with the same value splits as the report-level totals, plus the number
     * of rows in that category.
     */
    public record CategoryTotal(
            String category,
            String label,
            int rows,
            BigDecimal value,
            BigDecimal basketValue,
            BigDecimal recognisedValue,
            BigDecimal nonDeductibleValue,
            BigDecimal outsideValue,
            BigDecimal inputVat,
            BigDecimal vatToCharge
    ) {}

    /**
     * For each VAT rate, the taxable base and the VAT on it.
     */
    public record VatByRate(BigDecimal rate,
                            BigDecimal base,
                            BigDecimal vat) {}

    /**
     * Write-off ids to place on one protocol.
     */
    public record ProtocolRequest(List<UUID> writeOffIds) {}

    /**
     * Gives back the protocol number and date for those write-offs, with a tax period string and
     * the afterTaxPeriod flag.
     */
    public record ProtocolResponse(
            String protocolNumber,
            LocalDate protocolDate,
            List<UUID> writeOffIds,
            String taxPeriod,
            boolean afterTaxPeriod
    ) {}
}
