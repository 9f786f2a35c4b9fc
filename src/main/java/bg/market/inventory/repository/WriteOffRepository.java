/*
 * Spring Data JPA repository for write-offs, with lookups by article, by a half-open time range
 * and by protocol-number prefix. It also takes a PostgreSQL transaction-scoped advisory lock that
 * serializes protocol numbering until the calling transaction ends.
 */
package bg.market.inventory.repository;

import bg.market.inventory.domain.WriteOff;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WriteOffRepository extends JpaRepository<WriteOff, UUID> {

    List<WriteOff> findByArticleIdOrderByWrittenOffAtDesc(UUID articleId);

    /**
     * The from bound is inclusive and to is exclusive; results come newest first.
     */
    List<WriteOff> findByArticleIdAndWrittenOffAtGreaterThanEqualAndWrittenOffAtLessThanOrderByWrittenOffAtDesc(
            UUID articleId, Instant from, Instant to);

    /**
     * Same half-open range over all articles, oldest first.
     */
    List<WriteOff> findByWrittenOffAtGreaterThanEqualAndWrittenOffAtLessThanOrderByWrittenOffAtAsc(
            Instant from, Instant to);

    /**
     * Протоколи, чийто номер започва с дадения префикс.
     */
    List<WriteOff> findByProtocolNumberStartingWith(String protocolNumberPrefix);

    /**
     * Сериализира протоколната номерация за една транзакция ({@code pg_advisory_xact_lock(space,
     * key)} — отключва се в края на транзакцията).
     */
    @Query(value = "select 1 from (select pg_advisory_xact_lock(:space, :key)) as locked", nativeQuery = true)
    Integer lockProtocolNumbering(@Param("space") int space, @Param("key") int key);
}
