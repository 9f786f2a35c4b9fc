/*
 * Fixed set of roles; each user carries exactly one.
 */
package bg.market.inventory.security;

public enum UserRole {
    ADMIN,
    CASHIER,
    WAREHOUSE,
    SHELF_STOCKER,
    DRIVER,
    STORE
}
