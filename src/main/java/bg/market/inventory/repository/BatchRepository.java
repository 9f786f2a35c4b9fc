package bg.market.inventory.repository;

import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchSourceType;
import bg.market.inventory.domain.BatchStatus;

import jakarta.persistence.LockModeType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BatchRepository extends JpaRepository<Batch, UUID> {

    /**
     * Batches without an expiry date are placed wherever the database sorts nulls by default. The
     * locked variant below puts them last explicitly.
     */
    List<Batch> findByArticleIdAndStatusOrderByExpiryDateAsc(UUID articleId, BatchStatus status);

    /** Locks the batches of one article in the given status, earliest expiry first. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select b from Batch b where b.articleId = :articleId and b.status = :status order by b.expiryDate asc nulls last")
    List<Batch> findByArticleIdAndStatusForUpdate(
            @Param("articleId") UUID articleId,
            @Param("status") BatchStatus status);

    /** Locks a single batch for update. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select b from Batch b where b.id = :id")
    Optional<Batch> findByIdForUpdate(@Param("id") UUID id);
    /**
     * Newest delivery first, across all locations and statuses.
     */
    List<Batch> findByArticleIdOrderByDeliveryDateDesc(UUID articleId);
    /**
     * When several batches come from the same source line, only the earliest created is returned.
     */
    Optional<Batch> findFirstBySourceLineIdAndSourceTypeOrderByCreatedAtAsc(UUID sourceLineId,
            BatchSourceType sourceType);

    /**
     * id breaks ties between equal createdAt values, so the order is stable across calls.
     */
    List<Batch> findBySourceDocumentIdAndSourceTypeOrderByCreatedAtAscIdAsc(
            UUID sourceDocumentId,
            BatchSourceType sourceType);

    /**
     * This is an unlocked read. Use the ForUpdate variant when quantities are about to be changed.
     */
    List<Batch> findByArticleIdAndLocationIdAndStatusOrderByExpiryDateAsc(UUID articleId, UUID locationId, BatchStatus status);

    List<Batch> findByStatusAndArticleIdIn(BatchStatus status, Collection<UUID> articleIds);

    /** Locks the batches of one article at one location in the given status, earliest expiry first. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select b from Batch b where b.articleId = :articleId and b.locationId = :locationId and b.status = :status order by b.expiryDate asc nulls last")
    List<Batch> findByArticleIdAndLocationIdAndStatusForUpdate(
            @Param("articleId") UUID articleId,
            @Param("locationId") UUID locationId,
            @Param("status") BatchStatus status);

    /** Всички партиди на един артикул в един обект, най-новите доставки първо. */
    List<Batch> findByArticleIdAndLocationIdOrderByDeliveryDateDesc(UUID articleId, UUID locationId);

    /**
     * True if the article ever had a batch at the location, in any status.
     */
    boolean existsByArticleIdAndLocationId(UUID articleId, UUID locationId);
    /** Има ли в обекта остатък над дадено количество по партиди в дадено състояние. */
    boolean existsByLocationIdAndStatusAndRemainingQuantityGreaterThan(
            UUID locationId, BatchStatus status, BigDecimal quantity);

    /** Остатъци и доставна стойност по артикули в един обект. */
    @Query("""
            select b.articleId as articleId,
                   sum(b.remainingQuantity) as quantity,
                   sum(case when b.remainingQuantity > 0 then b.remainingQuantity * b.purchasePrice else 0 end)
                       as purchaseValue
            from Batch b
            where b.locationId = :locationId
            group by b.articleId
            """)
    List<ArticleStockProjection> sumStockPerArticleAt(@Param("locationId") UUID locationId);

    /**
     * Партиди на един обект в дадено състояние със срок до дадена дата включително.
     */
    List<Batch> findByLocationIdAndStatusAndExpiryDateLessThanEqual(
            UUID locationId, BatchStatus status, LocalDate expiryDate);

    /** Същото за всички обекти. */
    List<Batch> findByStatusAndExpiryDateLessThanEqual(BatchStatus status, LocalDate expiryDate);

    /** Последна доставка на артикула с посочен доставчик. */
    Optional<Batch> findFirstByArticleIdAndSupplierIdIsNotNullOrderByDeliveryDateDesc(UUID articleId);

    /**
     * Остатъци и доставна стойност по всички артикули с една агрегатна заявка.
     */
    @Query("""
            select b.articleId as articleId,
                   sum(b.remainingQuantity) as quantity,
                   sum(case when b.remainingQuantity > 0 then b.remainingQuantity * b.purchasePrice else 0 end)
                       as purchaseValue
            from Batch b
            group by b.articleId
            """)
    List<ArticleStockProjection> sumStockPerArticle();

    /**
     * quantity sums all remaining quantities, including negative ones. purchaseValue counts only
     * positive remainders, so the two can disagree for an article.
     */
    interface ArticleStockProjection {
        UUID getArticleId();
        BigDecimal getQuantity();
        BigDecimal getPurchaseValue();
    }

}
