/*
 * Builds a list of control signals that flag suspicious stock events in a date range of shop days:
 * expired goods sold, markdown sales past a lot's remainder, costly write-offs and stock takes
 * with large differences. The range is turned into an instant window, and sales are loaded once
 * and shared by the first two checks. The write-off and stock-take checks compare money values
 * against a threshold. Each check appends to one shared output list, which is then sorted by time.
 * The public entry point then keeps only one location's signals if asked, and attaches location
 * names.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.Location;
import bg.market.inventory.domain.LossCategory;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.domain.StockTake;
import bg.market.inventory.domain.StockTakeLine;
import bg.market.inventory.domain.WriteOff;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.LocationRepository;
import bg.market.inventory.repository.StockMovementRepository;
import bg.market.inventory.repository.StockTakeLineRepository;
import bg.market.inventory.repository.WriteOffRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ControlSignalService {

    /**
     * Shop time zone used for day boundaries and for every date shown in signal texts, whatever
     * the server's zone is.
     */
    static final ZoneId ZONE = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm");

    /**
     * One finding. The level is "bad" or "warn" here, and the kind is a fixed code per check.
     * Every signal built in this class goes through placedIn, so its locationId is never null.
     */
    public record Signal(String level, String kind, Instant at, String text, java.util.UUID locationId, String locationName) {
        public Signal(String level, String kind, Instant at, String text) {
            this(level, kind, at, text, null, null);
        }

        /**
         * A missing location is mapped to Location.DEFAULT_ID, so filtering by the default
         * location also catches records that had no location.
         */
        Signal placedIn(java.util.UUID location) {
            return new Signal(level, kind, at, text, location == null ? Location.DEFAULT_ID : location, locationName);
        }

        Signal named(String name) {
            return new Signal(level, kind, at, text, locationId, name);
        }
    }

    /**
     * Injected through a setter, not the constructor. It is null-checked before use, and naming
     * then becomes best-effort.
     */
    private LocationRepository locations;

    @Autowired
    public void setLocations(LocationRepository locations) {
        this.locations = locations;
    }

    private final StockMovementRepository movementRepository;
    private final BatchRepository batchRepository;
    private final WriteOffRepository writeOffRepository;
    private final StockTakeLineRepository stockTakeLineRepository;
    private final ProductServiceClient productServiceClient;
    /**
     * Configured from the first property, falling back to the second and then to 50.
     */
    private final BigDecimal threshold;

    public ControlSignalService(StockMovementRepository movementRepository,
                                BatchRepository batchRepository,
                                WriteOffRepository writeOffRepository,
                                StockTakeLineRepository stockTakeLineRepository,
                                ProductServiceClient productServiceClient,
                                @Value("${ctrl36.control.stock-threshold:${market.control.stock-threshold:50}}") BigDecimal threshold) {
        this.movementRepository = movementRepository;
        this.batchRepository = batchRepository;
        this.writeOffRepository = writeOffRepository;
        this.stockTakeLineRepository = stockTakeLineRepository;
        this.productServiceClient = productServiceClient;
        this.threshold = threshold;
    }

    @Transactional(readOnly = true)
    public List<Signal> signals(LocalDate from, LocalDate to) {
        return signals(from, to, null);
    }

    @Transactional(readOnly = true)
    public List<Signal> signals(LocalDate from, LocalDate to, BigDecimal limit) {
        return signals(from, to, limit, null);
    }

    @Transactional(readOnly = true)
    public List<Signal> signals(LocalDate from, LocalDate to, BigDecimal limit, java.util.UUID location) {
        // Collected from every location first, so the threshold and date window do not depend on
        // the filter.
        List<Signal> all = everySignal(from, to, limit);
        java.util.Map<java.util.UUID, String> names = new java.util.HashMap<>();
        // Any failure while loading location names is swallowed; the signals are still returned,
        // with null names.
        try {
            if (locations != null) {
                locations.findAll().forEach(l -> names.put(l.getId(), l.getName()));
            }
        } catch (RuntimeException ignored) {
        }
        // A null location keeps every signal; otherwise locationId must match exactly, including
        // DEFAULT_ID for records that had no location.
        return all.stream()
                .filter(s -> location == null || location.equals(s.locationId()))
                .map(s -> s.named(names.get(s.locationId())))
                .toList();
    }

    private List<Signal> everySignal(LocalDate from, LocalDate to, BigDecimal limit) {
        // Only a positive limit overrides the configured threshold. For example, a limit of 0 or
        // -5 falls back to this.threshold.
        BigDecimal threshold = limit != null && limit.signum() > 0 ? limit : this.threshold;
        // A missing bound copies the other one, and with both missing today is used. For example,
        // from=10.03 and to=null covers only 10.03. Reversed bounds are swapped.
        LocalDate first = from != null ? from : to != null ? to : LocalDate.now(ZONE);
        LocalDate last = to != null ? to : first;
        if (last.isBefore(first)) {
            LocalDate swap = first;
            first = last;
            last = swap;
        }
        // Half-open window [start, end) running from local midnight of the first day to local
        // midnight after the last day, so the last day is included in full even on a
        // daylight-saving change.
        Instant start = first.atStartOfDay(ZONE).toInstant();
        Instant end = last.plusDays(1).atStartOfDay(ZONE).toInstant();

        // Product view by id, used only for names, units and fallback purchase prices. Missing
        // entries fall back to generic texts.
        Map<UUID, ProductServiceClient.ProductView> articles = new HashMap<>();
        try {
            for (ProductServiceClient.ProductView v : productServiceClient.getAllActive()) {
                articles.put(v.id(), v);
            }
        } catch (RuntimeException ignored) {
            // без каталога сигналите пак се изчисляват, само без имената на артикулите
        }

        List<Signal> out = new ArrayList<>();
        // Loaded once, newest first, and passed to both sale-based checks.
        List<StockMovement> sales = movementRepository
                .findByMovementTypeAndOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(
                        StockMovementType.SALE, start, end);
        expiredSold(sales, start, end, articles, out);
        markdownOverLot(sales, articles, out);
        bigWriteOffs(start, end, articles, threshold, out);
        stockTakeDifferences(start, end, threshold, out);

        // Chronological order overall. A stock take with no completion time sorts to the end.
        out.sort(Comparator.comparing(Signal::at, Comparator.nullsLast(Comparator.naturalOrder())));
        return out;
    }

    /**
     * Groups expired sales per shop day and per batch, so one signal is raised for each such pair.
     */
    private record SoldKey(LocalDate day, UUID batchId) {
    }

    private void expiredSold(List<StockMovement> sales, Instant start, Instant end,
                             Map<UUID, ProductServiceClient.ProductView> articles, List<Signal> out) {
        if (sales.isEmpty()) {
            return;
        }
        Map<UUID, Batch> batches = new HashMap<>();
        batchRepository.findAllById(sales.stream()
                        .map(StockMovement::getBatchId).filter(Objects::nonNull)
                        .collect(Collectors.toSet()))
                .forEach(b -> batches.put(b.getId(), b));

        // Sums put-back quantities from sale returns in the same window, keyed by sale reference
        // and batch. Returns whose note is not one of InventoryService.PUT_BACK_NOTES are ignored.
        Map<String, BigDecimal> putBack = new HashMap<>();
        for (StockMovement m : movementRepository
                .findByMovementTypeAndOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(
                        StockMovementType.SALE_RETURN, start, end)) {
            if (m.getNote() != null && InventoryService.PUT_BACK_NOTES.contains(m.getNote())) {
                putBack.merge(m.getReference() + "|" + m.getBatchId(), nz(m.getQuantity()), BigDecimal::add);
            }
        }

        Map<SoldKey, BigDecimal> sold = new LinkedHashMap<>();
        Map<SoldKey, Instant> firstAt = new HashMap<>();
        // Re-sorted oldest first so that firstAt keeps each key's earliest sale and the
        // LinkedHashMap emits keys in the order they first occur.
        for (StockMovement m : sales.stream()
                .sorted(Comparator.comparing(StockMovement::getOccurredAt))
                .toList()) {
            Batch batch = m.getBatchId() == null ? null : batches.get(m.getBatchId());
            if (batch == null || batch.getExpiryDate() == null) {
                continue;
            }
            LocalDate day = m.getOccurredAt().atZone(ZONE).toLocalDate();
            // Expired means the expiry date is strictly before the sale day; a sale on the expiry
            // date itself is not flagged.
            if (!batch.getExpiryDate().isBefore(day)) {
                continue;
            }
            // Removed rather than read, so one put-back is subtracted only once, from the earliest
            // expired sale with that reference and batch. For example, sold 5 with 2 put back
            // counts 3, and sold 3 with 3 put back is skipped.
            BigDecimal back = putBack.remove(m.getReference() + "|" + m.getBatchId());
            BigDecimal quantity = nz(m.getQuantity()).subtract(back == null ? BigDecimal.ZERO : back);
            if (quantity.signum() <= 0) {
                continue;
            }
            SoldKey key = new SoldKey(day, batch.getId());
            sold.merge(key, quantity, BigDecimal::add);
            firstAt.putIfAbsent(key, m.getOccurredAt());
        }

        // The batch lookup is guaranteed to succeed, because keys were only created for batches
        // found in the map.
        sold.forEach((key, quantity) -> {
            Batch batch = batches.get(key.batchId());
            ProductServiceClient.ProductView article = articles.get(batch.getArticleId());
            String unit = article != null && article.unitOfMeasure() != null ? " " + article.unitOfMeasure() : "";
            out.add(new Signal("bad", "EXPIRED_SOLD", firstAt.get(key),
                    "Продадена стока с изтекъл срок на "
                            + DAY.format(key.day()) + ": „"
                            + (article != null ? article.name() : "партида " + batch.getBatchNumber()) + "“ - "
                            + quantity(quantity) + unit + " от партида " + batch.getBatchNumber()
                            + " (срок до " + batch.getExpiryDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "). "
                            + "Ако стоката вече не е на рафта, отпиши партидата - иначе всяка продажба се взима първо от нея.")
                    .placedIn(batch.getLocationId()));
        });
    }

    /**
     * Sales are recognised only by the exact note text compared below, which must match character
     * for character. Each matching sale raises its own warning.
     */
    private void markdownOverLot(List<StockMovement> sales,
                                 Map<UUID, ProductServiceClient.ProductView> articles, List<Signal> out) {
        for (StockMovement m : sales) {
            if (!"Продадено със стикер „Намаление“ над остатъка на партидата му - на минус, не от другите партиди; проверете"
                    .equals(m.getNote())) {
                continue;
            }
            ProductServiceClient.ProductView article = articles.get(m.getArticleId());
            String unit = article != null && article.unitOfMeasure() != null ? " " + article.unitOfMeasure() : "";
            out.add(new Signal("warn", "MARKDOWN_OVER_LOT", m.getOccurredAt(),
                    "Продадено със стикер „Намаление“ над остатъка на партидата "
                            + DAY_TIME.format(m.getOccurredAt().atZone(ZONE))
                            + " (" + nz(m.getPerformedBy()) + "): „"
                            + (article != null ? article.name() : "артикул") + "“ - "
                            + quantity(m.getQuantity()) + unit + " на минус. "
                            + "Пребрей намалените бройки на рафта и партидата.")
                    .placedIn(m.getLocationId()));
        }
    }

    /**
     * Values each write-off at purchase price and warns when that value reaches the threshold.
     */
    private void bigWriteOffs(Instant start, Instant end,
                              Map<UUID, ProductServiceClient.ProductView> articles,
                              BigDecimal threshold, List<Signal> out) {
        List<WriteOff> writeOffs = writeOffRepository
                .findByWrittenOffAtGreaterThanEqualAndWrittenOffAtLessThanOrderByWrittenOffAtAsc(start, end);
        if (writeOffs.isEmpty()) {
            return;
        }
        Map<UUID, Batch> batches = new HashMap<>();
        batchRepository.findAllById(writeOffs.stream()
                        .map(WriteOff::getBatchId).collect(Collectors.toSet()))
                .forEach(b -> batches.put(b.getId(), b));
        for (WriteOff w : writeOffs) {
            Batch batch = batches.get(w.getBatchId());
            ProductServiceClient.ProductView article = articles.get(w.getArticleId());
            // Price comes first from the batch, then from the catalog, otherwise zero. A zero
            // price gives a value of 0.00, which passes only if the threshold is not positive.
            BigDecimal price = batch != null && batch.getPurchasePrice() != null ? batch.getPurchasePrice()
                    : article != null && article.purchasePrice() != null ? article.purchasePrice() : BigDecimal.ZERO;
            // Rounded to cents before the comparison. For example, a price of 12.345 times 4 gives
            // 49.38, which is below a threshold of 50 and so is skipped.
            BigDecimal value = price.multiply(nz(w.getQuantity())).setScale(2, RoundingMode.HALF_UP);
            // The comparison is inclusive: a value exactly equal to the threshold is reported.
            if (value.compareTo(threshold) < 0) {
                continue;
            }
            String unit = article != null && article.unitOfMeasure() != null ? " " + article.unitOfMeasure() : "";
            out.add(new Signal("warn", "BIG_WRITE_OFF", w.getWrittenOffAt(),
                    "Голямо отписване " + DAY_TIME.format(w.getWrittenOffAt().atZone(ZONE))
                            + " (" + nz(w.getPerformedBy()) + "): „"
                            + (article != null ? article.name()
                            : batch != null ? "партида " + batch.getBatchNumber() : "артикул") + "“ - "
                            + quantity(w.getQuantity()) + unit + " за " + money(value)
                            + " € по доставна цена, причина: " + reason(w)
                            + (w.getNotes() != null && !w.getNotes().isBlank() ? " (" + w.getNotes().trim() + ")" : "")
                            + ".")
                    .placedIn(w.getLocationId()));
        }
    }

    /**
     * A loss-category label from LossCategory wins and is lower-cased. Otherwise the reason code
     * is translated, and "-" is used when there is neither. The switch expression must cover every
     * reason constant.
     */
    private static String reason(WriteOff w) {
        String category = LossCategory.labelOf(w);
        if (category != null) {
            return category.toLowerCase(java.util.Locale.ROOT);
        }
        if (w.getReason() == null) {
            return "-";
        }
        return switch (w.getReason()) {
            case EXPIRED -> "изтекъл срок";
            case DAMAGED -> "повреда";
            case RETURNED_TO_SUPPLIER -> "върнато на доставчик";
            case OTHER -> "друга";
        };
    }

    /**
     * Considers only completed stock-take lines in the window, grouped per stock take in
     * repository order.
     */
    private void stockTakeDifferences(Instant start, Instant end, BigDecimal threshold, List<Signal> out) {
        Map<UUID, List<StockTakeLine>> byTake = new LinkedHashMap<>();
        Map<UUID, StockTake> takes = new HashMap<>();
        for (StockTakeLine line : stockTakeLineRepository.findCompletedLinesBetween(start, end)) {
            byTake.computeIfAbsent(line.getStockTake().getId(), k -> new ArrayList<>()).add(line);
            takes.putIfAbsent(line.getStockTake().getId(), line.getStockTake());
        }
        byTake.forEach((id, lines) -> {
            BigDecimal shortage = BigDecimal.ZERO;
            BigDecimal surplus = BigDecimal.ZERO;
            Map<String, BigDecimal> byArticle = new HashMap<>();
            for (StockTakeLine l : lines) {
                // Lines missing either quantity are left out of every total.
                if (l.getCountedQuantity() == null || l.getSystemQuantity() == null) {
                    continue;
                }
                // Signed money difference. For example, counted 8 against system 10 at 2.50 gives
                // -5.00, a shortage. A zero difference lands in surplus but adds nothing.
                BigDecimal value = l.getCountedQuantity().subtract(l.getSystemQuantity())
                        .multiply(nz(l.getUnitPrice())).setScale(2, RoundingMode.HALF_UP);
                if (value.signum() < 0) {
                    shortage = shortage.add(value);
                } else {
                    surplus = surplus.add(value);
                }
                if (value.signum() != 0) {
                    // Summed per article name, with a null name under "?", so lines sharing a name
                    // are merged into one entry.
                    byArticle.merge(l.getArticleName() == null ? "?" : l.getArticleName(), value, BigDecimal::add);
                }
            }
            // Reported when the shortage magnitude or the surplus reaches the threshold. The two
            // are checked separately and never netted against each other.
            if (shortage.abs().compareTo(threshold) < 0 && surplus.compareTo(threshold) < 0) {
                return;
            }
            StockTake take = takes.get(id);
            // At most three articles with the largest absolute differences. Positive values get a
            // "+" sign.
            String biggest = byArticle.entrySet().stream()
                    .sorted(Comparator.comparing((Map.Entry<String, BigDecimal> e) -> e.getValue().abs()).reversed())
                    .limit(3)
                    .map(e -> "„" + e.getKey() + "“ " + (e.getValue().signum() > 0 ? "+" : "")
                            + money(e.getValue()) + " €")
                    .collect(Collectors.joining(", "));
            // Escalates to "bad" only when the shortage reaches four times the threshold. For
            // example, with a threshold of 50 a shortage of 200.00 qualifies; a large surplus
            // alone stays "warn".
            boolean bad = shortage.abs().compareTo(threshold.multiply(BigDecimal.valueOf(4))) >= 0;
            out.add(new Signal(bad ? "bad" : "warn", "STOCK_TAKE_DIFFERENCE", take.getCompletedAt(),
                    "Ревизия с голяма разлика, одобрена "
                            + (take.getCompletedAt() == null ? "" : DAY_TIME.format(take.getCompletedAt().atZone(ZONE)))
                            + (take.getCompletedBy() == null ? "" : " от " + take.getCompletedBy())
                            + ": липси " + money(shortage.abs()) + " €, излишъци " + money(surplus) + " €"
                            + (biggest.isEmpty() ? "" : "; най-големи: " + biggest) + ".")
                    .placedIn(take.getLocationId()));
        });
    }

    /**
     * Null-safe helpers: missing numbers count as zero and missing names as empty text.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Always two decimals with a comma separator. For example, 4.5 becomes "4,50".
     */
    private static String money(BigDecimal v) {
        return nz(v).setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Drops trailing zeros and uses toPlainString so that 10.00 prints as "10" rather than "1E+1".
     * For example, 2.500 becomes "2,5".
     */
    private static String quantity(BigDecimal v) {
        return nz(v).stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
