package bg.market.inventory.repository;

import bg.market.inventory.domain.BatchMarkdown;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BatchMarkdownRepository extends JpaRepository<BatchMarkdown, UUID> {
    /** Търсене и проверка за уникалност по етикетен код. */
    Optional<BatchMarkdown> findFirstByStickerCode(String stickerCode);

    /**
     * Answers whether a sticker code is taken without loading the markdown.
     */
    boolean existsByStickerCode(String stickerCode);

    /** Намаленията по една партида, най-старите първо. */
    List<BatchMarkdown> findByBatchIdOrderByCreatedAtAsc(UUID batchId);

    /** Намаленията в дадено състояние. */
    List<BatchMarkdown> findByStatus(String status);

    /**
     * The status is a plain string here, so it must match the stored text exactly.
     */
    List<BatchMarkdown> findByStatusAndLocationId(String status, UUID locationId);

    List<BatchMarkdown> findByStatusAndBatchIdIn(String status, Collection<UUID> batchIds);

    List<BatchMarkdown> findByBatchIdIn(Collection<UUID> batchIds);

    /**
     * The lower bound is inclusive: markdowns created exactly at createdAt are returned.
     */
    List<BatchMarkdown> findByCreatedAtGreaterThanEqual(Instant createdAt);

    // Намаления по артикул в един обект.
    List<BatchMarkdown> findByArticleIdAndLocationId(UUID articleId, UUID locationId);
}
