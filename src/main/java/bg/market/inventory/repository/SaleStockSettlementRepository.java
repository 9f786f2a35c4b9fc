package bg.market.inventory.repository;

import bg.market.inventory.domain.SaleStockSettlement;

import java.time.Instant;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * record keeps one row per sale and overwrites revision and settled_at on every call, even with a
 * lower revision. deleteSettledBefore never deletes keep and uses a strict before. Since it skips
 * locked rows, a result below limit does not prove that no older rows remain. Both modifying
 * queries need an active transaction.
 */
public interface SaleStockSettlementRepository extends JpaRepository<SaleStockSettlement, UUID> {

    /** Записва или обновява (upsert) версията и момента на уреждане на продажбата. */
    @Modifying
    @Query(value = """
            INSERT INTO sale_stock_settlements (sale_id, revision, settled_at)
            VALUES (:saleId, :revision, :settledAt)
            ON CONFLICT (sale_id) DO UPDATE
            SET revision = EXCLUDED.revision, settled_at = EXCLUDED.settled_at""",
            nativeQuery = true)
    int record(@Param("saleId") UUID saleId, @Param("revision") long revision,
               @Param("settledAt") Instant settledAt);

    /**
     * Изтрива до {@code limit} записа с {@code settled_at < before}, без записа {@code keep},
     * в един SQL оператор.
     * <p>{@code FOR UPDATE SKIP LOCKED}: заключените от друга транзакция записи се пропускат.
     * @return колко записа са изтрити
     */
    @Modifying
    @Query(value = """
            DELETE FROM sale_stock_settlements
            WHERE sale_id IN (
                SELECT sale_id FROM sale_stock_settlements
                WHERE settled_at < :before AND sale_id <> :keep
                LIMIT :limit FOR UPDATE SKIP LOCKED)""",
            nativeQuery = true)
    int deleteSettledBefore(@Param("before") Instant before, @Param("keep") UUID keep,
                            @Param("limit") int limit);
}
