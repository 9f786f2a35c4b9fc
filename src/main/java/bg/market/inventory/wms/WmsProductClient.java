package bg.market.inventory.wms;

import java.util.List;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Активните артикули от продуктовата услуга.
 */
@FeignClient(name = "product-service", contextId = "wmsProductClient")
public interface WmsProductClient {

    @GetMapping("/api/products/active")
    List<ArticleId> active();

    record ArticleId(UUID id, String name, String displayName) {

        /** Артикул само с идентификатор, без име. */
        public ArticleId(UUID id) {
            this(id, null, null);
        }

        /** Показваното име, ако го има, иначе името. */
        public String label() {
            return displayName != null && !displayName.isBlank() ? displayName.trim() : name;
        }
    }
}
