package bg.market.inventory.domain;

/**
 * Състояние на партида.
 */
public enum BatchStatus {
    ACTIVE,
    DEPLETED,
    WRITTEN_OFF
}
