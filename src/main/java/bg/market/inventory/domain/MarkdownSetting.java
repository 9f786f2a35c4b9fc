package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The markdown rules, stored as one JSON document in the row with
 * {@link #ID}.
 */
@Replicated("markdown_setting")
@Entity
@Table(name = "markdown_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MarkdownSetting {

    /** The single settings row's id. */
    public static final UUID ID = UUID.fromString("a3100000-0000-0000-0000-000000000001");

    @Id
    private UUID id;

    /**
     * The whole rules document is kept in one TEXT column and is not split into columns.
     */
    @Column(name = "rules_json", columnDefinition = "TEXT")
    private String rulesJson;

    /** Who last wrote the rules. */
    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at")
    private Instant updatedAt;
}
