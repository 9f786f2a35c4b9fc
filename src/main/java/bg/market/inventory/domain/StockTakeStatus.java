package bg.market.inventory.domain;

/**
 * Състояние на инвентаризация.
 */
public enum StockTakeStatus {
    IN_PROGRESS,
    IN_REVIEW,
    COMPLETED
}
