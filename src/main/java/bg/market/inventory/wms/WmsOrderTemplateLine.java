/*
 * JPA entity for one line of an order template, holding a template reference, an article and a
 * quantity. The id comes from idFor, which derives it from the template and article ids. Saving
 * the same article again for a template therefore targets the same row instead of adding a second
 * one.
 */
package bg.market.inventory.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Ред на шаблон за заявка: артикул и количество.
 */
@Replicated("wms_order_template_line")
@Entity
@Table(name = "wms_order_template_line")
@Getter
@Setter
@NoArgsConstructor
public class WmsOrderTemplateLine {

    /**
     * Not generated; the caller assigns it, from idFor.
     */
    @Id
    private UUID id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "template_id", nullable = false)
    private WmsOrderTemplate template;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /**
     * Precision 12 with scale 3 allows nine integer digits and three decimals.
     */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    /**
     * Детерминиран UUID (v3) от шаблона и артикула, така че всеки артикул има най-много
     * един ред в шаблона.
     */
    public static UUID idFor(UUID templateId, UUID articleId) {
        // Type 3 name-based UUID: the same template and article ids always give the same id.
        return UUID.nameUUIDFromBytes(
                ("wms-tpl-line|" + templateId + "|" + articleId).getBytes(StandardCharsets.UTF_8));
    }
}
