package bg.market.inventory.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A physical place where stock sits: a shop or the central warehouse.
 */
@Replicated("location")
@Entity
@Table(name = "locations")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Location {

    /** The default location's id. */
    public static final UUID DEFAULT_ID =
            UUID.fromString("10000000-0000-4000-8000-000000000001");

    @Id
    private UUID id;

    @Column(name = "code", nullable = false, length = 20)
    private String code;

    @Column(name = "name", nullable = false, length = 120)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "kind", nullable = false, length = 20)
    private LocationKind kind;

    @Column(name = "address", length = 255)
    private String address;

    @Builder.Default
    @Column(name = "active", nullable = false)
    private boolean active = true;

    /**
     * The column is not nullable, so onCreate fills in the time when the caller leaves it unset.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /** Fills in the id and creation time when they were not set before the first save. */
    @PrePersist
    void onCreate() {
        // A preset id, such as DEFAULT_ID, is kept; a random one is drawn only when it is missing.
        if (id == null) {
            id = UUID.randomUUID();
        }
        // A creation time set before the first save is left unchanged.
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
