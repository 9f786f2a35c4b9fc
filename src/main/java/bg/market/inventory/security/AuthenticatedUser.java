/*
 * Identity, display name and single role of the signed-in user.
 */
package bg.market.inventory.security;

import java.util.UUID;

public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role) {
}
