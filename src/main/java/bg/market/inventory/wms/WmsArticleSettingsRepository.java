/*
 * Looks up per-article settings by article id, one or many, alongside the JPA CRUD keyed by the
 * row's own id.
 */
package bg.market.inventory.wms;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsArticleSettingsRepository extends JpaRepository<WmsArticleSettings, UUID> {
    /**
     * article_id is unique, so at most one row matches.
     */
    Optional<WmsArticleSettings> findByArticleId(UUID articleId);

    /** Dávková varianta: nastavení pro více artiklů jedním dotazem. */
    List<WmsArticleSettings> findByArticleIdIn(Collection<UUID> articleIds);
}
