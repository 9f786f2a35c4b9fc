package bg.market.inventory.wms;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Контрактът на шаблоните и на „от шаблона, за дата“ / „повтори последната“.
 *
 * <p>Ред от шаблона = {@code articleId + quantity}, без цена. Копирането връща
 * {@code CopyResponse} — поръчката плюс пропуснатите и коригираните редове.</p>
 */
public final class WmsTemplateDtos {

    private WmsTemplateDtos() {
    }

    // ---- Шаблоните -------------------------------------------------------------------------

    /** Тяло за създаване и промяна на шаблон. */
    public record TemplateRequest(
            UUID id,
            @Size(max = 80) String name,
            @Valid List<TemplateLineRequest> lines) {
    }

    /** Един ред от шаблона: артикул + количество. */
    public record TemplateLineRequest(
            @NotNull UUID articleId,
            @NotNull BigDecimal quantity) {
    }

    public record TemplateLineResponse(UUID id, UUID articleId, BigDecimal quantity) {
    }

    public record TemplateResponse(
            UUID id,
            UUID storeId,
            String name,
            Instant createdAt,
            Instant updatedAt,
            List<TemplateLineResponse> lines) {
    }

    // ---- „От шаблона, за дата“ / „повтори последната“ ---------------------------------------

    /** Тяло на копирането: {@code orderId} = поръчката, към която се отнася копието. */
    public record CopyRequest(UUID orderId) {
    }

    /** Ред, който не е бил копиран, с причината. */
    public record SkippedLine(UUID articleId, BigDecimal quantity, String reason) {
    }

    /** Ред, чието количество е било променено при копирането. */
    public record AdjustedLine(UUID articleId, BigDecimal oldQuantity, BigDecimal newQuantity) {
    }

    /** Резултатът: поръчката + пропуснатите и коригираните редове. */
    public record CopyResponse(
            WmsDtos.OrderResponse order,
            List<SkippedLine> skipped,
            List<AdjustedLine> adjusted) {
    }
}
