/*
 * Lookups over locations for listing, with or without inactive ones, and by code.
 */
package bg.market.inventory.repository;

import bg.market.inventory.domain.Location;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LocationRepository extends JpaRepository<Location, UUID> {
    /**
     * Inactive locations are left out; the rest are sorted by name.
     */
    List<Location> findByActiveTrueOrderByName();
    /** Всички обекти, включително неактивните — първо активните, после по име. */
    List<Location> findAllByOrderByActiveDescNameAsc();
    /**
     * The code match ignores case, so "a1" and "A1" find the same location.
     */
    Optional<Location> findByCodeIgnoreCase(String code);
}
