package bg.market.inventory.domain;

/**
 * Начин, по който едно броене променя преброеното количество на реда.
 */
public enum StockTakeCountMode {
    REPLACE,
    ADD,
    ZERO,
    IMPORT,
    BATCH,
    RECOUNT
}
