/*
 * Stores crate movements through the bare Repository, which exposes only save, lookup by id and a
 * per-store balance query. It offers no delete or update methods. The balance sums quantity per
 * crate type for one store.
 */
package bg.market.inventory.wms;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

public interface WmsCrateMovementRepository extends Repository<WmsCrateMovement, UUID> {

    WmsCrateMovement save(WmsCrateMovement movement);

    Optional<WmsCrateMovement> findById(UUID id);

    /** Bilance beden obchodu podle typu bedny, seřazená podle typu. */
    @Query("select c.crateType as crateType, sum(c.quantity) as balance from WmsCrateMovement c"
            + " where c.storeId = :storeId group by c.crateType order by c.crateType")
    List<Balance> balance(@Param("storeId") UUID storeId);

    /** Projekce pro bilanci; názvy odpovídají aliasům v dotazu. */
    interface Balance {
        String getCrateType();

        /**
         * Long, because a JPQL sum over an int field yields Long.
         */
        Long getBalance();
    }
}
