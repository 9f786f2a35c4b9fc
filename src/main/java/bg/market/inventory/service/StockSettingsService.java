/*
 * Keeps each article's stock minimum and maximum as an optional manual row and an optional
 * automatic row. StockThresholds.effective decides which pair is in force and in which mode. A
 * manual update checks the article with the product service and writes only when a sent field
 * differs from the value in force. If automatic values were in force, it stamps the takeover and
 * logs a MANUAL_OVER_AUTO change. writeAutomatic upserts a batch of computed automatic results,
 * counts rows that already match, and logs whenever the values in force move or switch between
 * automatic and manual. The read methods build the single-article response, the full listing and
 * change histories from the same effective calculation.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.ArticleAutoMinimum;
import bg.market.inventory.domain.ArticleStockSettings;
import bg.market.inventory.domain.StockMinChange;
import bg.market.inventory.dto.ArticleStockSettingsResponse;
import bg.market.inventory.dto.AutoMinimumDtos;
import bg.market.inventory.dto.UpdateArticleStockSettingsRequest;
import bg.market.inventory.repository.ArticleAutoMinimumRepository;
import bg.market.inventory.repository.ArticleStockSettingsRepository;
import bg.market.inventory.repository.StockMinChangeRepository;
import bg.market.replication.SentFields;

import feign.FeignException;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StockSettingsService {

    /**
     * Recorded as the author of automatic change entries when an update names no person.
     */
    public static final String AUTOMATIC = "Заявки (автоматично)";

    private final ArticleStockSettingsRepository settings;

    private final ArticleAutoMinimumRepository autos;

    private final StockMinChangeRepository changes;

    private final ProductServiceClient products;

    /**
     * Every timestamp written by update and writeAutomatic comes from this clock.
     */
    private Clock clock = Clock.systemDefaultZone();

    public StockSettingsService(ArticleStockSettingsRepository settings,
                                ArticleAutoMinimumRepository autos,
                                StockMinChangeRepository changes,
                                ProductServiceClient products) {
        this.settings = settings;
        this.autos = autos;
        this.changes = changes;
        this.products = products;
    }

    /**
     * Package-private way to swap the clock used for change timestamps.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Transactional(readOnly = true)
    public ArticleStockSettingsResponse get(UUID articleId) {
        ArticleStockSettings manual = settings.findById(articleId).orElse(null);
        ArticleAutoMinimum auto = autos.findById(ArticleAutoMinimum.idFor(articleId)).orElse(null);
        return response(articleId, manual, auto);
    }

    /**
     * Manual fields are null when there is no manual row. Shadow values and reason are null when
     * there is no automatic row.
     */
    static ArticleStockSettingsResponse response(UUID articleId,
                                                 ArticleStockSettings manual,
                                                 ArticleAutoMinimum auto) {
        StockThresholds.Effective effective = StockThresholds.effective(articleId, manual, auto);
        return new ArticleStockSettingsResponse(
                articleId,
                manual == null ? null : manual.getMinQuantity(),
                manual == null ? null : manual.getMaxQuantity(),
                effective.min(),
                effective.max(),
                effective.mode(),
                auto == null ? null : auto.getShadowMin(),
                auto == null ? null : auto.getShadowMax(),
                auto == null ? null : auto.getReason());
    }

    @Transactional
    public ArticleStockSettingsResponse update(UUID articleId,
                                               UpdateArticleStockSettingsRequest request,
                                               String by) {
        // Passes no sent-field set. How that is read is left to SentFields.sent.
        return update(articleId, request, by, null);
    }

    @Transactional
    public ArticleStockSettingsResponse update(UUID articleId,
                                               UpdateArticleStockSettingsRequest request,
                                               String by,
                                               java.util.Set<String> sent) {
        // Only a not-found answer becomes NoSuchElementException. Other Feign errors propagate and
        // abort the update.
        verifyArticleExists(articleId);

        // Request values for fields not reported as sent are ignored.
        boolean minSent = SentFields.sent(sent, "minQuantity");
        boolean maxSent = SentFields.sent(sent, "maxQuantity");

        ArticleStockSettings manual = settings.findById(articleId).orElse(null);
        ArticleAutoMinimum auto = autos.findById(ArticleAutoMinimum.idFor(articleId)).orElse(null);
        StockThresholds.Effective before = StockThresholds.effective(articleId, manual, auto);

        // Compares with the values in force, not the stored manual ones. So if an automatic
        // minimum of 5 is in force and the request sends 5, nothing is saved and the automatic
        // values stay.
        boolean changed = (minSent && !same(before.min(), request.minQuantity()))
                || (maxSent && !same(before.max(), request.maxQuantity()));
        if (!changed) {
            return response(articleId, manual, auto);
        }

        Instant now = Instant.now(clock);
        ArticleStockSettings row = manual != null ? manual
                : ArticleStockSettings.builder().articleId(articleId).build();
        // An unsent field takes the value in force. Example: under automatic min 5 and max 12,
        // sending only min 8 saves a manual row of 8 and 12.
        row.setMinQuantity(minSent ? request.minQuantity() : before.min());
        row.setMaxQuantity(maxSent ? request.maxQuantity() : before.max());
        // The minimum change stamp and author are set even when only the maximum changed.
        row.setMinChangedAt(now);
        row.setMinChangedBy(by);
        // The takeover is stamped only when automatic values were in force before this edit.
        if (before.auto()) {
            row.setManualOverAutoAt(now);
        }
        ArticleStockSettings saved = settings.save(row);

        if (before.auto()) {
            StockMinChange change = StockMinChange.of(articleId, now, "MANUAL_OVER_AUTO");
            change.setOldMin(before.min());
            change.setOldMax(before.max());
            change.setNewMin(row.getMinQuantity());
            change.setNewMax(row.getMaxQuantity());
            change.setChangedBy(by);
            change.setNote("Ръчна промяна на автоматичния минимум - артикулът минава на ръчен.");
            changes.save(change);
        }
        // The automatic row is passed unchanged. The response reflects whatever effective makes of
        // the new manual row.
        return response(articleId, saved, auto);
    }

    private void verifyArticleExists(UUID articleId) {
        try {
            products.getById(articleId);
        } catch (FeignException.NotFound ex) {
            throw new NoSuchElementException(
                    "Артикул с ID " + articleId + " не съществува в product-service.");
        }
    }

    @Transactional
    public AutoMinimumDtos.Written writeAutomatic(List<AutoMinimumDtos.Update> items) {
        if (items == null || items.isEmpty()) {
            return new AutoMinimumDtos.Written(0, 0);
        }

        // Ids are collected for two bulk loads. Duplicates are allowed here and are dropped in the
        // second loop.
        List<UUID> ids = new ArrayList<>();
        List<UUID> articles = new ArrayList<>();
        for (AutoMinimumDtos.Update item : items) {
            if (item == null || item.articleId() == null) {
                continue;
            }
            ids.add(ArticleAutoMinimum.idFor(item.articleId()));
            articles.add(item.articleId());
        }

        Map<UUID, ArticleAutoMinimum> existing = new HashMap<>();
        for (ArticleAutoMinimum row : autos.findAllById(ids)) {
            // Keyed by article id rather than row id, so the loop below can look up by
            // item.articleId.
            existing.put(row.getArticleId(), row);
        }
        Map<UUID, ArticleStockSettings> manual = new HashMap<>();
        for (ArticleStockSettings row : settings.findAllById(articles)) {
            manual.put(row.getArticleId(), row);
        }

        Instant now = Instant.now(clock);
        int changed = 0;
        int unchanged = 0;
        // The first item for an article wins. Later duplicates are counted as neither changed nor
        // unchanged.
        Set<UUID> seen = new HashSet<>();
        for (AutoMinimumDtos.Update item : items) {
            if (item == null || item.articleId() == null || !seen.add(item.articleId())) {
                continue;
            }
            ArticleAutoMinimum row = existing.get(item.articleId());
            // Counted as unchanged only when a stored row matches in every field sameAs checks.
            // The reason is compared by its state, not its text.
            if (row != null && sameAs(row, item)) {
                unchanged++;
                continue;
            }

            ArticleStockSettings own = manual.get(item.articleId());
            // Computed from the stored row before copy changes it, so it holds the values in force
            // before this write.
            StockThresholds.Effective before = StockThresholds.effective(item.articleId(), own, row);

            if (row == null) {
                row = ArticleAutoMinimum.builder()
                        .id(ArticleAutoMinimum.idFor(item.articleId()))
                        .articleId(item.articleId())
                        .build();
            }
            // Worked out before copy overwrites the row. A new row has null applied values, so any
            // non-null applied value counts as moved.
            boolean appliedMoved = !same(row.getAppliedMin(), item.appliedMin())
                    || !same(row.getAppliedMax(), item.appliedMax());
            copy(item, row);
            // appliedOn moves only when applied values changed on an active item. Otherwise the
            // stored date is kept, or stays null on a new row.
            if (appliedMoved && item.active()) {
                row.setAppliedOn(item.computedOn());
            }
            autos.save(row);
            changed++;

            // Uses the updated row, so before and after differ only by this item.
            StockThresholds.Effective after = StockThresholds.effective(item.articleId(), own, row);
            logInForce(item.articleId(), before, after, now, item.changedBy());
        }
        return new AutoMinimumDtos.Written(changed, unchanged);
    }

    /**
     * Writes an entry only when automatic values are in force before or after and the mode or a
     * value in force changed. Example: automatic min 4 and max 10 becoming 5 and 10 logs
     * AUTO_APPLIED with the moved note.
     */
    private void logInForce(UUID articleId,
                            StockThresholds.Effective before,
                            StockThresholds.Effective after,
                            Instant now,
                            String by) {
        if (!before.auto() && !after.auto()) {
            return;
        }
        // A change that leaves mode and values in force alone, such as new shadow values only,
        // logs nothing.
        if (before.auto() == after.auto() && same(before.min(), after.min()) && same(before.max(), after.max())) {
            return;
        }
        // A null or blank author counts as no person, so AUTOMATIC is recorded and the non-person
        // note is chosen.
        boolean person = by != null && !by.isBlank();
        // AUTO_OFF means automatic values were in force before and no longer are.
        String kind = after.auto() ? "AUTO_APPLIED" : "AUTO_OFF";
        StockMinChange change = StockMinChange.of(articleId, now, kind);
        change.setOldMin(before.min());
        change.setOldMax(before.max());
        change.setNewMin(after.min());
        change.setNewMax(after.max());
        change.setChangedBy(person ? by : AUTOMATIC);
        change.setNote(after.auto()
                ? (before.auto() ? "Автоматичният минимум се премести." : "Автоматичният минимум влезе в сила.")
                : (person ? "Автоматичният минимум е изключен - важи ръчният."
                : "Автоматичният минимум вече не е в сила - важи ръчният."));
        changes.save(change);
    }

    /**
     * switchedAt is compared at microsecond precision, and numbers are compared by value, so 5 and
     * 5.00 match.
     */
    static boolean sameAs(ArticleAutoMinimum row, AutoMinimumDtos.Update item) {
        return same(row.getShadowMin(), item.shadowMin())
                && same(row.getShadowMax(), item.shadowMax())
                && row.getWeeksOfData() == item.weeksOfData()
                && row.isEligible() == item.eligible()
                && row.isActive() == item.active()
                && Objects.equals(micros(row.getSwitchedAt()), micros(item.switchedAt()))
                && same(row.getAppliedMin(), item.appliedMin())
                && same(row.getAppliedMax(), item.appliedMax())
                && Objects.equals(row.getModel(), item.model())
                && sameState(row.getReason(), item.reason());
    }

    /**
     * If either reason has no recognised state, they count as the same, so such a reason alone
     * never forces a write.
     */
    static boolean sameState(String rowReason, String itemReason) {
        String before = stateOf(rowReason);
        String now = stateOf(itemReason);
        return before == null || now == null || before.equals(now);
    }

    /**
     * A null reason gives no state. The off marker anywhere in the text wins over all others.
     */
    static String stateOf(String reason) {
        if (reason == null) {
            return null;
        }
        if (reason.contains("Изключен от ")) {
            return STATE_OFF;
        }
        int auto = reason.lastIndexOf("Авто:");
        int shadow = reason.lastIndexOf("Сенчест:");
        int manual = reason.lastIndexOf("Ръчен:");
        // lastIndexOf gives -1 for an absent marker, so the maximum is the position of whichever
        // marker appears last. The three markers start with different letters, so two of them can
        // never share a position.
        int last = Math.max(auto, Math.max(shadow, manual));
        if (last < 0) {
            return null;
        }
        if (last == auto) {
            return STATE_AUTO;
        }
        if (last == manual) {
            return STATE_MANUAL;
        }
        // Checks the longer shadow text at the shadow marker's own position. That text means off,
        // and any other shadow text means young.
        return reason.startsWith("Сенчест: само се показва", shadow) ? STATE_OFF : STATE_YOUNG;
    }

    /**
     * The states are compared only with equals inside sameState.
     */
    static final String STATE_OFF = "OFF";
    static final String STATE_YOUNG = "YOUNG";
    static final String STATE_MANUAL = "MANUAL";
    static final String STATE_AUTO = "AUTO";

    /**
     * Overwrites every computed field, including reason and computedOn. The id, articleId and
     * appliedOn are left to the caller.
     */
    private static void copy(AutoMinimumDtos.Update item, ArticleAutoMinimum row) {
        row.setShadowMin(item.shadowMin());
        row.setShadowMax(item.shadowMax());
        row.setWeeksOfData(item.weeksOfData());
        row.setEligible(item.eligible());
        row.setActive(item.active());
        row.setSwitchedAt(item.switchedAt());
        row.setAppliedMin(item.appliedMin());
        row.setAppliedMax(item.appliedMax());
        row.setModel(item.model());
        row.setReason(item.reason());
        row.setComputedOn(item.computedOn());
    }

    @Transactional(readOnly = true)
    public List<AutoMinimumDtos.View> list() {
        Map<UUID, ArticleStockSettings> manual = new HashMap<>();
        for (ArticleStockSettings row : settings.findAll()) {
            manual.put(row.getArticleId(), row);
        }
        Map<UUID, ArticleAutoMinimum> automatic = new HashMap<>();
        for (ArticleAutoMinimum row : autos.findAll()) {
            automatic.put(row.getArticleId(), row);
        }
        Set<UUID> articles = new HashSet<>(manual.keySet());
        articles.addAll(automatic.keySet());
        List<AutoMinimumDtos.View> result = new ArrayList<>();
        for (UUID article : articles) {
            result.add(view(article, manual.get(article), automatic.get(article)));
        }
        result.sort(Comparator.comparing(AutoMinimumDtos.View::articleId));
        return result;
    }

    /**
     * With no automatic row, weeks of data is 0 and both flags are false.
     */
    static AutoMinimumDtos.View view(UUID articleId, ArticleStockSettings manual, ArticleAutoMinimum auto) {
        StockThresholds.Effective effective = StockThresholds.effective(articleId, manual, auto);
        return new AutoMinimumDtos.View(
                articleId,
                manual == null ? null : manual.getMinQuantity(),
                manual == null ? null : manual.getMaxQuantity(),
                manual == null ? null : manual.getMinChangedAt(),
                manual == null ? null : manual.getMinChangedBy(),
                manual == null ? null : manual.getManualOverAutoAt(),
                auto == null ? null : auto.getShadowMin(),
                auto == null ? null : auto.getShadowMax(),
                auto == null ? 0 : auto.getWeeksOfData(),
                auto != null && auto.isEligible(),
                auto != null && auto.isActive(),
                auto == null ? null : auto.getSwitchedAt(),
                auto == null ? null : auto.getAppliedMin(),
                auto == null ? null : auto.getAppliedMax(),
                effective.min(),
                effective.max(),
                effective.mode(),
                auto == null ? null : auto.getModel(),
                auto == null ? null : auto.getReason(),
                auto == null ? null : auto.getComputedOn());
    }

    @Transactional(readOnly = true)
    public List<AutoMinimumDtos.Change> changes(UUID articleId) {
        return views(changes.findTop20ByArticleIdOrderByChangedAtDesc(articleId));
    }

    @Transactional(readOnly = true)
    public List<AutoMinimumDtos.Change> recentChanges(int limit) {
        // The limit is clamped to 1 through 500 on the first page. For example, 0 becomes 1 and
        // 1000 becomes 500.
        return views(changes.findByOrderByChangedAtDesc(
                PageRequest.of(0, Math.max(1, Math.min(500, limit)))));
    }

    private static List<AutoMinimumDtos.Change> views(List<StockMinChange> rows) {
        List<AutoMinimumDtos.Change> result = new ArrayList<>();
        for (StockMinChange change : rows) {
            result.add(new AutoMinimumDtos.Change(
                    change.getChangedAt(),
                    change.getKind(),
                    change.getOldMin(),
                    change.getOldMax(),
                    change.getNewMin(),
                    change.getNewMax(),
                    change.getChangedBy(),
                    change.getNote(),
                    change.getArticleId()));
        }
        return result;
    }

    /**
     * A null passes through as null, so two missing timestamps compare equal in sameAs.
     */
    private static Instant micros(Instant at) {
        // Rounds to the microsecond as the stored value is rounded, so 12.3456789 s becomes 12.345679 s.
        return at == null ? null : at.plusNanos(500).truncatedTo(ChronoUnit.MICROS);
    }

    /**
     * Null equals only null. Scale is ignored because compareTo is used rather than equals.
     */
    static boolean same(BigDecimal a, BigDecimal b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }
}
