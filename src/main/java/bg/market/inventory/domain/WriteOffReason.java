/*
 * Reasons a write-off can carry, stored by name on each write-off row.
 */
package bg.market.inventory.domain;

public enum WriteOffReason {
    EXPIRED,
    DAMAGED,
    RETURNED_TO_SUPPLIER,
    OTHER
}
