package bg.market.inventory.repository;

import bg.market.inventory.domain.StockMinChange;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Audit log of minimum stock changes.
 */
public interface StockMinChangeRepository extends JpaRepository<StockMinChange, UUID> {
    /**
     * The 20 latest changes for one article, newest first.
     */
    List<StockMinChange> findTop20ByArticleIdOrderByChangedAtDesc(UUID articleId);

    /** Лог на всички промени на минималните наличности по всички артикули, най-новите първо. */
    List<StockMinChange> findByOrderByChangedAtDesc(Pageable pageable);
}
