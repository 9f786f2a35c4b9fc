package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Обвързване на човек с обект. Редът е по човек, не по магазин: всеки {@code user_id} е вързан
 * към най-много един обект.
 *
 * <p>{@code user_id} е и ID, и единствената уникална стойност — затова
 * {@code uniqueValueIsIdentity=true}.</p>
 */
@Entity
@Table(name = "wms_store_user")
@Getter
@Setter
@NoArgsConstructor
@Replicated(value = "wms_store_user", uniqueValueIsIdentity = true)
public class WmsStoreUser {

    @Id
    @Column(name = "user_id")
    private UUID userId;

    @Column(name = "store_id", nullable = false)
    private UUID storeId;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    public WmsStoreUser(UUID userId, UUID storeId) {
        this.userId = userId;
        this.storeId = storeId;
    }

    @PrePersist
    void onCreate() {
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
    }
}
