package bg.market.inventory.service;

import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchSourceType;
import bg.market.inventory.domain.Location;
import bg.market.inventory.domain.LossCategory;
import bg.market.inventory.domain.StockMovement;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.domain.WriteOff;
import bg.market.inventory.domain.WriteOffReason;
import bg.market.inventory.dto.LotDtos.LotMovement;
import bg.market.inventory.dto.LotDtos.LotMovementPage;
import bg.market.inventory.dto.LotDtos.LotSummary;
import bg.market.inventory.dto.LotDtos.WriteOffEntry;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.LocationRepository;
import bg.market.inventory.repository.StockMovementRepository;
import bg.market.inventory.repository.StockMovementRepository.LotMovementSumProjection;
import bg.market.inventory.repository.WriteOffRepository;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only queries over lots, their movements and write-offs. A missing lot is an
 * error, an empty result is just an empty list.
 *
 * <p>Lot summaries are built from one per-type sum query and one inbound-movement query
 * for the whole result, not per row.
 */
@Service
public class LotQueryService {

    /** Upper bound on one movement page - the client may ask less, never more. */
    static final int MAX_PAGE_SIZE = 500;

    /** Upper bound on reference-anchored lookups ({@link #movementsByReference}). */
    static final int MAX_REFERENCES = 100;

    /**
     * Store local time - the zone date bounds are bucketed by. A write-off written at 00:30
     * on the 7th belongs to the 7th locally; bucketing by the raw UTC instant would put it
     * on the 6th.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Sofia");

    /** Open-ended "from" for a single-article history - "since the beginning". */
    private static final LocalDate BEGINNING = LocalDate.of(2000, 1, 1);

    private final BatchRepository batchRepository;
    private final StockMovementRepository stockMovementRepository;
    private final WriteOffRepository writeOffRepository;
    private final LocationRepository locationRepository;

    public LotQueryService(BatchRepository batchRepository,
                           StockMovementRepository stockMovementRepository,
                           WriteOffRepository writeOffRepository,
                           LocationRepository locationRepository) {
        this.batchRepository = batchRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.writeOffRepository = writeOffRepository;
        this.locationRepository = locationRepository;
    }

    /**
     * Purchase lots for an article, optionally at one location, newest delivery first.
     * Empty result (never an error) when nothing matches.
     */
    @Transactional(readOnly = true)
    public List<LotSummary> lotsOf(UUID articleId, UUID locationId) {
        // The article-wide sums below are fetched for every lot of the article, even when a
        // location filter narrows the list. summaries() only reads the rows for the lots passed
        // in, so extra rows are harmless.
        List<Batch> batches = locationId == null
                ? batchRepository.findByArticleIdOrderByDeliveryDateDesc(articleId)
                : batchRepository.findByArticleIdAndLocationIdOrderByDeliveryDateDesc(articleId, locationId);
        if (batches.isEmpty()) {
            return List.of();
        }

        return summaries(batches, stockMovementRepository.sumPerLotAndType(articleId));
    }

    /**
     * The document's own lots, oldest line first. Keyed by the document itself (source id +
     * delivery type), never by number alone.
     */
    @Transactional(readOnly = true)
    public List<LotSummary> lotsOfDocument(UUID documentId) {
        // Filtering on DELIVERY as well as the document id keeps lots whose other kind of source
        // document happens to share the id out of the result.
        List<Batch> batches = batchRepository.findBySourceDocumentIdAndSourceTypeOrderByCreatedAtAscIdAsc(
                documentId, BatchSourceType.DELIVERY);
        if (batches.isEmpty()) {
            return List.of();
        }

        return summaries(batches, stockMovementRepository.sumPerLotAndTypeOf(
                batches.stream().map(Batch::getId).toList()));
    }

    /**
     * Summaries for the given lots from one {@code (lot, type)} projection result.
     */
    private List<LotSummary> summaries(List<Batch> batches,
                                       List<LotMovementSumProjection> sums) {
        // All three maps are keyed by lot id and filled from a single pass over the projection,
        // which has one row per (lot, type) pair.
        Map<UUID, Map<StockMovementType, BigDecimal>> totals = new HashMap<>();
        Map<UUID, long[]> counts = new HashMap<>();
        Map<UUID, Instant[]> span = new HashMap<>();
        for (LotMovementSumProjection row : sums) {
            // Quantities are merged by addition, so repeated (lot, type) rows are summed rather
            // than overwritten. A null quantity counts as zero.
            totals.computeIfAbsent(row.getBatchId(), id -> new EnumMap<>(StockMovementType.class))
                    .merge(row.getMovementType(), nz(row.getQuantity()), BigDecimal::add);
            // A one-element long array serves as a mutable counter per lot. A null movement count
            // adds 0.
            counts.computeIfAbsent(row.getBatchId(), id -> new long[1])[0]
                    += row.getMovements() == null ? 0L : row.getMovements().longValue();
            // Slot 0 holds the earliest movement and slot 1 the latest, across all types of the
            // lot. Either slot stays null when no row supplies a time.
            Instant[] bounds = span.computeIfAbsent(row.getBatchId(), id -> new Instant[2]);
            bounds[0] = earliest(bounds[0], row.getFirstAt());
            bounds[1] = latest(bounds[1], row.getLastAt());
        }

        // First inbound movement per lot; its reference and note go into the summary.
        Map<UUID, StockMovement> firstInbound = new HashMap<>();
        for (StockMovement movement : stockMovementRepository
                .findInboundOf(batches.stream().map(Batch::getId).toList())) {
            // Only the first row the query returns for a lot is kept. Later inbound rows for the
            // same lot are ignored.
            firstInbound.putIfAbsent(movement.getBatchId(), movement);
        }

        // Location names are loaded once for the whole result. A lot whose location is not found
        // gets a null name.
        Map<UUID, String> locations = locationNames();
        List<LotSummary> lots = new ArrayList<>(batches.size());
        for (Batch b : batches) {
            StockMovement inbound = firstInbound.get(b.getId());
            String origin = origin(b, inbound);
            // A lot with no movements gets null first and last times, not an error.
            Instant[] bounds = span.getOrDefault(b.getId(), new Instant[2]);
            lots.add(new LotSummary(b.getId(), b.getArticleId(),
                    b.getLocationId(), locations.get(b.getLocationId()),
                    b.getBatchNumber(), b.getSupplierBatchReference(),
                    b.getSupplierId(), b.getProducerName(), b.getProducerLocation(), b.getCountryOfOrigin(),
                    b.getPurchasePrice(), b.getReceivedQuantity(), b.getRemainingQuantity(),
                    b.getDeliveryDate(), b.getExpiryDate(), b.getStatus(), b.getCreatedAt(),
                    b.getSourceType() == null ? null : b.getSourceType().name(),
                    b.getSourceDocumentId(), b.getSourceDocumentNumber(),
                    b.getSourceLineId(), b.getOriginBatchId(),
                    origin, originLabel(origin),
                    totals.getOrDefault(b.getId(), Map.of()), counts.containsKey(b.getId())
                            ? counts.get(b.getId())[0] : 0L,
                    bounds[0], bounds[1],
                    inbound == null ? null : inbound.getReference(),
                    inbound == null ? null : inbound.getNote()));
        }
        return lots;
    }

    /**
     * The provenance class of a lot - derived where the writer did not say: typed column
     * first, then known lot-number prefixes, else the type of the lot's first inbound movement.
     */
    static String origin(Batch batch, StockMovement firstInbound) {
        // The typed column always wins, even when the lot number also carries one of the prefixes
        // below.
        if (batch.getSourceType() != null) {
            return batch.getSourceType().name();
        }
        // A null number is treated as empty, so no prefix matches and the decision falls through
        // to the inbound movement.
        String number = batch.getBatchNumber() == null ? "" : batch.getBatchNumber();
        if (number.startsWith("BACKORDER-")) {
            return BatchSourceType.BACKORDER.name();
        }
        if (number.startsWith("SALE-RETURN-")) {
            return BatchSourceType.SALE_RETURN.name();
        }
        if (number.startsWith("STOCKTAKE-ADJ-")) {
            return BatchSourceType.STOCK_TAKE.name();
        }
        // With no typed column, no known prefix and no inbound movement, the class cannot be
        // derived.
        if (firstInbound == null) {
            return "UNKNOWN";
        }
        return switch (firstInbound.getMovementType()) {
            case DELIVERY -> BatchSourceType.DELIVERY.name();
            case TRANSFER_IN -> BatchSourceType.TRANSFER.name();
            case PRODUCTION -> BatchSourceType.PRODUCTION.name();
            case SALE_RETURN -> BatchSourceType.SALE_RETURN.name();
            case STOCK_TAKE_SURPLUS -> BatchSourceType.STOCK_TAKE.name();
            default -> "UNKNOWN";
        };
    }

    /** The class's BG label; an unknown or null class gets a fixed fallback label. */
    static String originLabel(String origin) {
        try {
            // valueOf throws NullPointerException for null and IllegalArgumentException for a name
            // that matches no constant. Both fall back to the fixed label.
            return BatchSourceType.valueOf(origin).label();
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return "Неизвестен произход";
        }
    }

    /**
     * One lot's movements, oldest first, one page at a time.
     */
    @Transactional(readOnly = true)
    public LotMovementPage movementsOf(UUID batchId, int page, int size) {
        Batch batch = batchRepository.findById(batchId)
                .orElseThrow(() -> new NoSuchElementException("Партидата не е намерена: " + batchId));

        // Size is clamped to 1..MAX_PAGE_SIZE and page to 0 or more. For example, size 0 becomes
        // 1, size 1000 becomes 500, and page -3 becomes 0.
        int pageSize = Math.max(1, Math.min(MAX_PAGE_SIZE, size));
        Page<StockMovement> result = stockMovementRepository.findByBatchIdOrderByOccurredAtAscIdAsc(
                batchId, PageRequest.of(Math.max(0, page), pageSize));

        // A single-entry map lets the shared toMovement mapping attach this lot's number and
        // expiry to every row.
        Map<UUID, Batch> lots = Map.of(batch.getId(), batch);
        List<LotMovement> items = result.getContent().stream()
                .map(m -> toMovement(m, lots))
                .toList();
        return new LotMovementPage(items, result.hasNext(), result.getTotalElements());
    }

    /**
     * Journal rows anchored to any of the given references, across all lots and articles.
     * Hard-capped at {@value #MAX_REFERENCES} distinct references.
     */
    @Transactional(readOnly = true)
    public List<LotMovement> movementsByReference(Collection<String> references) {
        // LinkedHashSet drops duplicates while keeping the caller's order. The limit below
        // therefore counts distinct trimmed references: " A" and "A" count once.
        Set<String> wanted = new java.util.LinkedHashSet<>();
        if (references != null) {
            for (String r : references) {
                if (r != null && !r.isBlank()) {
                    // Null and blank references are skipped. If nothing remains, the result is an
                    // empty list rather than an error.
                    wanted.add(r.trim());
                }
            }
        }
        if (wanted.isEmpty()) {
            return List.of();
        }
        if (wanted.size() > MAX_REFERENCES) {
            throw new IllegalArgumentException(
                    "Най-много " + MAX_REFERENCES + " документа наведнъж - поискани са " + wanted.size() + ".");
        }

        List<StockMovement> movements =
                stockMovementRepository.findByReferenceInOrderByOccurredAtAsc(wanted);

        Map<UUID, Batch> lots = new HashMap<>();
        // Lots are fetched in one call for the distinct non-null lot ids. Movements without a lot
        // keep null lot fields.
        for (Batch b : batchRepository.findAllById(movements.stream()
                .map(StockMovement::getBatchId).filter(Objects::nonNull).distinct().toList())) {
            lots.put(b.getId(), b);
        }
        return movements.stream().map(m -> toMovement(m, lots)).toList();
    }

    /**
     * One article's write-off history over an optional date window. Both bounds are
     * INCLUSIVE calendar dates, bucketed in the store's zone; absent bounds open that side
     * (no from -> "since the beginning", no to -> "through today").
     */
    @Transactional(readOnly = true)
    public List<WriteOffEntry> writeOffsOf(UUID articleId, LocalDate from, LocalDate to) {
        LocalDate first = from != null ? from : BEGINNING;
        // "Today" means the current date in the store zone, not the server's zone.
        LocalDate last = to != null ? to : LocalDate.now(ZONE);
        // The upper bound is exclusive and falls on the start of the day after `last`, which makes
        // `to` inclusive. For example, from = to = the 7th queries [7th 00:00, 8th 00:00) Sofia
        // time.
        List<WriteOff> writeOffs = writeOffRepository
                .findByArticleIdAndWrittenOffAtGreaterThanEqualAndWrittenOffAtLessThanOrderByWrittenOffAtDesc(
                        articleId, startOf(first), startOf(last.plusDays(1)));
        return toEntries(writeOffs);
    }

    /**
     * Write-off register over a date window (default: the current local month) and an optional
     * location. Oldest first; BOTH bounds inclusive.
     */
    @Transactional(readOnly = true)
    public List<WriteOffEntry> writeOffs(LocalDate from, LocalDate to, UUID locationId) {
        // The default start is the first day of the current month in the store zone.
        LocalDate first = from != null ? from : LocalDate.now(ZONE).withDayOfMonth(1);
        LocalDate last = to != null ? to : LocalDate.now(ZONE);
        List<WriteOff> all = writeOffRepository
                .findByWrittenOffAtGreaterThanEqualAndWrittenOffAtLessThanOrderByWrittenOffAtAsc(
                        startOf(first), startOf(last.plusDays(1)));
        if (locationId != null) {
            // The location filter runs in memory after the date query, so the query still loads
            // every location's write-offs for the window.
            all = all.stream().filter(w -> locationId.equals(w.getLocationId())).toList();
        }
        return toEntries(all);
    }

    private List<WriteOffEntry> toEntries(List<WriteOff> writeOffs) {
        // Returning early on an empty list avoids the lot lookup and the full location load.
        if (writeOffs.isEmpty()) {
            return List.of();
        }
        Map<UUID, Batch> lots = new HashMap<>();
        for (Batch b : batchRepository.findAllById(writeOffs.stream()
                .map(WriteOff::getBatchId).filter(Objects::nonNull).distinct().toList())) {
            lots.put(b.getId(), b);
        }
        Map<UUID, String> locations = locationNames();
        // The label comes from LossCategory when it yields one. Otherwise the plain reason label
        // is used.
        return writeOffs.stream().map(w -> {
            Batch lot = lots.get(w.getBatchId());
            return new WriteOffEntry(w.getId(), w.getArticleId(),
                    w.getBatchId(), lot == null ? null : lot.getBatchNumber(),
                    lot == null ? null : lot.getSupplierBatchReference(),
                    lot == null ? null : lot.getExpiryDate(),
                    // The lot's purchase price; entries without a lot have no cost.
                    lot == null ? null : lot.getPurchasePrice(),
                    w.getLocationId(), locations.get(w.getLocationId()),
                    w.getQuantity(), w.getReason(), LossCategory.labelOf(w) != null
                    ? LossCategory.labelOf(w) : reasonLabel(w.getReason()),
                    w.getNotes(), w.getReference(),
                    w.getDisposalMethod(),
                    w.getDisposalMethod() == null ? null : w.getDisposalMethod().label(),
                    w.getPerformedBy(), w.getWrittenOffAt());
        }).toList();
    }

    /**
     * BG labels for the reason set. Switch stays exhaustive, so adding a
     * {@link WriteOffReason} fails compilation here until it has a Bulgarian label.
     */
    public static String reasonLabel(WriteOffReason reason) {
        // A null reason gives a null label, not the fallback text.
        if (reason == null) {
            return null;
        }
        return switch (reason) {
            case EXPIRED -> "Изтекъл срок на годност";
            case DAMAGED -> "Повредена стока / опаковка";
            case RETURNED_TO_SUPPLIER -> "Върната на доставчика";
            case OTHER -> "Друго";
        };
    }

    private static LotMovement toMovement(StockMovement m, Map<UUID, Batch> lots) {
        // A movement without a lot, or whose lot was not loaded, gets null lot number, reference
        // and expiry.
        Batch lot = m.getBatchId() == null ? null : lots.get(m.getBatchId());
        // Quantity signed by the movement type.
        BigDecimal signed = m.getMovementType().signed(m.getQuantity());
        return new LotMovement(m.getId(), m.getBatchId(), m.getArticleId(), m.getLocationId(),
                m.getMovementType(), m.getMovementType().label(), signed, m.getReference(), m.getNote(),
                m.getPerformedBy(), m.getOccurredAt(),
                lot == null ? null : lot.getBatchNumber(),
                lot == null ? null : lot.getSupplierBatchReference(),
                lot == null ? null : lot.getExpiryDate());
    }

    private Map<UUID, String> locationNames() {
        Map<UUID, String> names = new HashMap<>();
        for (Location location : locationRepository.findAll()) {
            names.put(location.getId(), location.getName());
        }
        return names;
    }

    private static Instant startOf(LocalDate day) {
        // Midnight is resolved in the store zone. On a daylight-saving change, the day's start
        // instant is shifted accordingly.
        return day.atStartOfDay(ZONE).toInstant();
    }

    /** Earliest of two instants (either may be null). */
    private static Instant earliest(Instant a, Instant b) {
        // If both are null, the result is null.
        return a == null ? b : b == null ? a : (b.isBefore(a) ? b : a);
    }

    private static Instant latest(Instant a, Instant b) {
        return a == null ? b : b == null ? a : (b.isAfter(a) ? b : a);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
