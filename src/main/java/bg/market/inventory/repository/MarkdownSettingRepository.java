/*
 * Spring Data JPA CRUD access to MarkdownSetting entities keyed by UUID, without extra queries.
 */
package bg.market.inventory.repository;

import bg.market.inventory.domain.MarkdownSetting;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MarkdownSettingRepository extends JpaRepository<MarkdownSetting, UUID> {}
