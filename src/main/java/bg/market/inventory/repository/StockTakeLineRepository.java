/*
 * Spring Data JPA repository that reads stock-take lines and their counts, mostly limited to lines
 * whose stock take has status COMPLETED. Besides plain entity lists, it returns per-article
 * aggregates through the nested projection interfaces, whose getter names must match the query
 * aliases. The fetch-join queries load the owning stock take, or the line and stock take behind a
 * count, together with the result.
 */
package bg.market.inventory.repository;

import bg.market.inventory.domain.StockTakeCount;
import bg.market.inventory.domain.StockTakeLine;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StockTakeLineRepository extends JpaRepository<StockTakeLine, UUID> {

    /**
     * Per-article row of the shrinkage query; shortageCount counts lines where the counted
     * quantity was below the system quantity.
     */
    interface ShrinkageProjection {
        UUID getArticleId();
        String getArticleName();
        Long getTotalStockTakes();
        Long getShortageCount();
    }

    /**
     * Whole completed count history of one article, newest count first.
     */
    @Query("select l from StockTakeLine l where l.articleId = :articleId and l.stockTake.status = bg.market.inventory.domain.StockTakeStatus.COMPLETED order by l.countedAt desc")
    List<StockTakeLine> findCompletedHistoryForArticle(@Param("articleId") UUID articleId);

    /**
     * Groups by article id and name, so an article recorded under two names yields two rows; the
     * having clause drops groups smaller than minSampleSize. Example: 5 completed lines, 2 short,
     * minSampleSize 3 gives totalStockTakes 5 and shortageCount 2.
     */
    @Query("select l.articleId as articleId, l.articleName as articleName, "
            + "count(l) as totalStockTakes, "
            + "sum(case when l.countedQuantity < l.systemQuantity then 1L else 0L end) as shortageCount "
            + "from StockTakeLine l where l.stockTake.status = bg.market.inventory.domain.StockTakeStatus.COMPLETED "
            + "group by l.articleId, l.articleName "
            + "having count(l) >= :minSampleSize")
    List<ShrinkageProjection> findShrinkageCandidates(@Param("minSampleSize") long minSampleSize);

    /**
     * Редове на протоколи, завършени в периода ({@code to} изключено), заедно с протокола.
     */
    @Query("select l from StockTakeLine l join fetch l.stockTake s "
            + "where s.status = bg.market.inventory.domain.StockTakeStatus.COMPLETED "
            + "and s.completedAt >= :from and s.completedAt < :to")
    List<StockTakeLine> findCompletedLinesBetween(@Param("from") Instant from, @Param("to") Instant to);

    /** Последно броене по артикул в завършени протоколи. */
    interface LastCountProjection {
        UUID getArticleId();
        Instant getLastCountedAt();
    }

    /**
     * Lines with a null countedAt are skipped, so an article counted only with null times gets no
     * row.
     */
    @Query("select l.articleId as articleId, max(l.countedAt) as lastCountedAt "
            + "from StockTakeLine l where l.stockTake.status = bg.market.inventory.domain.StockTakeStatus.COMPLETED "
            + "and l.countedAt is not null group by l.articleId")
    List<LastCountProjection> findLastCompletedCountPerArticle();

    /** Броене по клиентския ключ на заявката, заедно с реда и протокола. */
    @Query("select c from StockTakeCount c join fetch c.line l join fetch l.stockTake where c.clientRequestId = :id")
    Optional<StockTakeCount> findCountByClientRequestId(@Param("id") UUID clientRequestId);
}
