/*
 * Moves stock between two active locations through a draft, send, receive and cancel flow, keeping
 * a linked internal order in step. create and update build one line per article; send takes the
 * quantity out of the source location's batches and stores the per-batch split as JSON on each
 * line. receive reads that JSON back to create new batches at the destination for the counted
 * quantity, and it records any difference as a shortage movement. Every state-changing method
 * loads the transfer through lock and checks its status before it changes anything, so a transfer
 * can only go from DRAFT to SENT to RECEIVED, or from DRAFT to CANCELLED.
 */
package bg.market.inventory.service;

import bg.market.inventory.client.ProductServiceClient;
import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.BatchSourceType;
import bg.market.inventory.domain.BatchStatus;
import bg.market.inventory.domain.InternalOrder;
import bg.market.inventory.domain.InternalOrderLine;
import bg.market.inventory.domain.Location;
import bg.market.inventory.domain.StockMovementType;
import bg.market.inventory.domain.StockTransfer;
import bg.market.inventory.domain.StockTransferLine;
import bg.market.inventory.dto.TransferDtos;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.InternalOrderRepository;
import bg.market.inventory.repository.StockTransferRepository;
import bg.market.replication.SentFields;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Прехвърляне на стока между два обекта: чернова, изпращане, получаване и отказ.
 *
 * <p>Изпращането приспада стоката от обекта-източник и помни в
 * {@code drawnJson} на реда коя партида е взета, в какво количество и на каква
 * цена. В обекта-получател стоката постъпва едва при получаването, в
 * преброеното количество.
 *
 * <p>При получаване се създават нови партиди в обекта-получател, които носят
 * {@code sourceType = TRANSFER}, {@code sourceDocumentId}/{@code sourceLineId}
 * към документа и реда и сведенията на партидата-източник (производител,
 * държава, партиден номер от доставчика, дата на годност), ако тя още я има.
 */
@Service
public class StockTransferService {

    /**
     * Type token that lets Jackson read drawnJson back as a list of DrawnBatch records instead of
     * a list of generic maps.
     */
    private static final TypeReference<List<TransferDtos.DrawnBatch>> DRAWN =
            new TypeReference<>() {};

    private final StockTransferRepository transfers;
    private final InternalOrderRepository orders;
    private final BatchRepository batches;
    /**
     * Used for article lookup, batch locking, deduction and stock-movement records; every stock
     * change in this class goes through it.
     */
    private final InventoryService inventory;
    private final LocationService locations;
    private final ObjectMapper json;

    /**
     * Незадължителен; ако го има, определя кои от заключените партиди се
     * ползват при изпращане.
     */
    private ReducedLots reducedLots;

    public StockTransferService(StockTransferRepository transfers,
                                InternalOrderRepository orders,
                                BatchRepository batches,
                                InventoryService inventory,
                                LocationService locations,
                                ObjectMapper json) {
        this.transfers = transfers;
        this.orders = orders;
        this.batches = batches;
        this.inventory = inventory;
        this.locations = locations;
        this.json = json;
    }

    /**
     * Setter injection with required=false: when no ReducedLots bean exists the field stays null,
     * and send then draws from the full locked batch list.
     */
    @Autowired(required = false)
    public void setReducedLots(ReducedLots reducedLots) {
        this.reducedLots = reducedLots;
    }

    // ---------------------------------------------------------------------
    // Създаване на чернова
    // ---------------------------------------------------------------------

    @Transactional
    public TransferDtos.TransferResponse create(TransferDtos.CreateTransferRequest request, String by) {
        // Both ends must resolve as active locations before the ids are compared, so an unknown or
        // inactive location fails before the same-location check runs.
        Location from = locations.requireActive(request.fromLocationId());
        Location to = locations.requireActive(request.toLocationId());
        if (from.getId().equals(to.getId())) {
            throw new IllegalArgumentException("Прехвърлянето трябва да е между два различни обекта.");
        }

        // The id and createdAt are set in the builder first because the document number on the
        // next line is built from both of them.
        StockTransfer transfer = StockTransfer.builder()
                .id(UUID.randomUUID())
                .fromLocationId(from.getId())
                .toLocationId(to.getId())
                .note(clip(request.note(), 500))
                .createdBy(by)
                .createdAt(Instant.now())
                .build();
        transfer.setNumber(DocumentCodes.of("ПР", transfer.getId(), transfer.getCreatedAt()));

        // replaceLines throws on empty or invalid lines before save is reached, so nothing is
        // persisted for a bad request.
        replaceLines(transfer, request.lines());
        return toResponse(transfers.save(transfer));
    }

    /** Редакция на чернова - само докато е DRAFT. */
    @Transactional
    public TransferDtos.TransferResponse update(UUID id, TransferDtos.CreateTransferRequest request, String by) {
        // Passes a null sent-field set, so whether the note changes depends on how SentFields.sent
        // treats a missing set.
        return update(id, request, by, null);
    }

    /**
     * Редакция на чернова. Бележката се сменя само ако полето {@code note} е
     * сред изпратените; редовете се заменят винаги.
     */
    @Transactional
    public TransferDtos.TransferResponse update(UUID id, TransferDtos.CreateTransferRequest request,
                                                String by, Set<String> sent) {
        // Every edit goes through lock rather than find, so status checks and line changes work on
        // the row fetched for update.
        StockTransfer transfer = lock(id);
        if (transfer.getStatus() != StockTransfer.Status.DRAFT) {
            throw new IllegalStateException("Прехвърляне " + transfer.getNumber()
                    + " вече е " + TransferDtos.statusLabel(transfer.getStatus()) + " - не се редактира.");
        }
        // The note changes only when the caller listed "note" as sent; an explicitly sent blank
        // note then becomes null through clip, while an omitted note keeps its old text.
        if (SentFields.sent(sent, "note")) {
            transfer.setNote(clip(request.note(), 500));
        }
        replaceLines(transfer, request.lines());
        return toResponse(transfers.save(transfer));
    }

    private void replaceLines(StockTransfer transfer, List<TransferDtos.TransferLineRequest> lines) {
        // A null or empty list is rejected here, so a saved transfer always has at least one line.
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("Прехвърлянето няма нито един ред.");
        }
        // LinkedHashMap keeps the order in which articles first appear, and merge adds up repeated
        // articles; for example, lines of 2 and 1.5 for the same article become one line of 3.5.
        Map<UUID, BigDecimal> wanted = new LinkedHashMap<>();
        for (TransferDtos.TransferLineRequest line : lines) {
            // Quantities are checked before any existing line is cleared, so a null or
            // non-positive quantity leaves the transfer's lines untouched.
            if (line.quantity() == null || line.quantity().signum() <= 0) {
                throw new IllegalArgumentException("Количеството на всеки ред трябва да е положително.");
            }
            wanted.merge(line.articleId(), line.quantity(), BigDecimal::add);
        }
        // Old lines are dropped and rebuilt with fresh ids, so line ids from an earlier version of
        // the draft no longer exist after an update.
        transfer.getLines().clear();
        for (Map.Entry<UUID, BigDecimal> e : wanted.entrySet()) {
            // requireArticle runs once per distinct article; its name and unit label are copied
            // onto the line, so later renames don't change the document.
            ProductServiceClient.ProductView article = inventory.requireArticle(e.getKey());
            transfer.getLines().add(StockTransferLine.builder()
                    .id(UUID.randomUUID())
                    .transfer(transfer)
                    .articleId(article.id())
                    .articleName(article.name())
                    .unitLabel(article.unitLabel())
                    .quantity(e.getValue().setScale(3, RoundingMode.HALF_UP))
                    .build());
        }
    }

    // ---------------------------------------------------------------------
    // Изпращане - приспада от източника, без да носи в получателя
    // ---------------------------------------------------------------------

    /**
     * Приспада стоката от обекта-източник по партиди и помни взетите партиди в
     * реда; в обекта-получател нищо не постъпва до получаването.
     */
    @Transactional
    public TransferDtos.TransferResponse send(UUID id, String by) {
        // Only a DRAFT can be sent; sending twice fails here because the first send has already
        // set the status to SENT.
        StockTransfer transfer = lock(id);
        if (transfer.getStatus() != StockTransfer.Status.DRAFT) {
            throw new IllegalStateException("Прехвърляне " + transfer.getNumber()
                    + " вече е " + TransferDtos.statusLabel(transfer.getStatus()) + ".");
        }
        // И двата обекта трябва още да са активни.
        locations.requireActive(transfer.getFromLocationId());
        locations.requireActive(transfer.getToLocationId());
        // The source name is looked up once and used only in the shortage error message below.
        String fromName = locations.nameOf(transfer.getFromLocationId());

        for (StockTransferLine line : transfer.getLines()) {
            // The order of this list decides which batches plan draws from first.
            List<Batch> fefo = inventory.lockActiveBatches(line.getArticleId(), transfer.getFromLocationId());
            // With a ReducedLots bean, only the batches it returns from last(...) are counted and
            // drawn; otherwise every locked batch is used.
            List<Batch> locked = reducedLots == null ? fefo : reducedLots.last(fefo);

            // Наличното се смята от заключените партиди.
            BigDecimal onHand = locked.stream()
                    .map(Batch::getRemainingQuantity).filter(q -> q.signum() > 0)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // For example, 4.000 on hand against 5.000 to send throws, and the whole send rolls
            // back, including lines that were already deducted.
            if (onHand.compareTo(line.getQuantity()) < 0) {
                throw new IllegalArgumentException("В „" + fromName + "“ няма достатъчно „"
                        + line.getArticleName() + "“: има " + onHand.stripTrailingZeros().toPlainString()
                        + ", а се изпращат " + line.getQuantity().stripTrailingZeros().toPlainString() + ".");
            }

            // Кои партиди и колко се взимат - изчислява се върху вече
            // заключените партиди.
            List<TransferDtos.DrawnBatch> drawn = plan(locked, line.getQuantity());

            // Приспадането връща себестойността на взетите партиди.
            InventoryService.Deduction taken = inventory.deductFromLockedBatches(
                    line.getArticleId(), line.getQuantity(), locked,
                    StockMovementType.TRANSFER_OUT, transfer.getNumber(), by, transfer.getFromLocationId());

            // Unit cost is the total cost of the drawn batches divided by the sent quantity, at
            // four decimals; for example, 12.50 for 3 units gives 4.1667.
            line.setUnitCost(line.getQuantity().signum() == 0 ? null
                    : taken.costOfBatches().divide(line.getQuantity(), 4, RoundingMode.HALF_UP));
            // write throws if serialization fails, which aborts the send instead of leaving a line
            // without its batch split.
            line.setDrawnJson(write(drawn));
        }

        // The status changes only after every line has been deducted, since any failing line
        // throws before this point.
        transfer.setStatus(StockTransfer.Status.SENT);
        transfer.setSentBy(by);
        transfer.setSentAt(Instant.now());

        // A linked order that can no longer be found is skipped without error; an existing one is
        // moved to SENT.
        if (transfer.getInternalOrderId() != null) {
            orders.findById(transfer.getInternalOrderId()).ifPresent(order -> {
                order.setStatus(InternalOrder.Status.SENT);
                orders.save(order);
            });
        }
        return toResponse(transfers.save(transfer));
    }

    /**
     * Разпределя количеството върху партидите в подадения ред, без да ги
     * променя.
     *
     * @return взетите партиди и количества, записвани в {@code drawnJson}
     */
    static List<TransferDtos.DrawnBatch> plan(List<Batch> locked, BigDecimal quantity) {
        // Walks the batches in list order, taking the smaller of each batch's remaining quantity
        // and what is still needed, skips batches with nothing left, and stops once the need
        // reaches zero; for example, remaining 3 and 5 with quantity 4 gives takes of 3 and 1. If
        // the batches hold too little, the result covers less than the quantity, which send rules
        // out beforehand.
        List<TransferDtos.DrawnBatch> drawn = new ArrayList<>();
        BigDecimal left = quantity;
        for (Batch batch : locked) {
            if (left.signum() <= 0) {
                break;
            }
            BigDecimal take = batch.getRemainingQuantity().min(left);
            if (take.signum() <= 0) {
                continue;
            }
            drawn.add(new TransferDtos.DrawnBatch(batch.getBatchNumber(), batch.getExpiryDate(),
                    batch.getPurchasePrice(), batch.getSupplierId(), take, batch.getId()));
            left = left.subtract(take);
        }
        return drawn;
    }

    // ---------------------------------------------------------------------
    // Получаване - въвежда се преброеното количество
    // ---------------------------------------------------------------------

    /**
     * Въвежда в обекта-получател преброеното количество като нови партиди със
     * сведенията на партидите-източник; липсата се записва като движение.
     * Ако няма преброено количество за ред, се приема изпратеното.
     */
    @Transactional
    public TransferDtos.TransferResponse receive(UUID id, TransferDtos.ReceiveTransferRequest request, String by) {
        // Only a SENT transfer can be received, so a second receive or a receive on a draft fails
        // here.
        StockTransfer transfer = lock(id);
        if (transfer.getStatus() != StockTransfer.Status.SENT) {
            throw new IllegalStateException("Прехвърляне " + transfer.getNumber()
                    + " е " + TransferDtos.statusLabel(transfer.getStatus())
                    + " - получава се само изпратено прехвърляне.");
        }

        // Какво е броено, по ред
        Map<UUID, BigDecimal> counted = new LinkedHashMap<>();
        // With no request or no lines, every line counts as received in full.
        if (request != null && request.lines() != null) {
            for (TransferDtos.ReceiveTransferRequest.ReceivedLine line : request.lines()) {
                // Zero is allowed and means nothing arrived; a null or negative count is rejected.
                if (line.receivedQuantity() == null || line.receivedQuantity().signum() < 0) {
                    throw new IllegalArgumentException("Полученото количество не може да е под 0.");
                }
                // A repeated lineId keeps the last count; ids that match no line of this transfer
                // are never read below.
                counted.put(line.lineId(), line.receivedQuantity());
            }
        }

        String fromName = locations.nameOf(transfer.getFromLocationId());
        for (StockTransferLine line : transfer.getLines()) {
            // Lines without a count default to the sent quantity, and the result is scaled to 3
            // decimals before it is compared with what was sent.
            BigDecimal received = counted.getOrDefault(line.getId(), line.getQuantity())
                    .setScale(3, RoundingMode.HALF_UP);
            // Не може да се получи повече от изпратеното.
            if (received.compareTo(line.getQuantity()) > 0) {
                throw new IllegalArgumentException("„" + line.getArticleName() + "“: получени "
                        + received.stripTrailingZeros().toPlainString() + ", а са изпратени "
                        + line.getQuantity().stripTrailingZeros().toPlainString()
                        + " - не може да пристигне повече, отколкото е тръгнало.");
            }
            line.setReceivedQuantity(received);

            // Кои партиди са минали през тоя ред - паметта от изпращането
            BigDecimal left = received;
            // Drawn batches are filled in the order they were recorded at send, so any shortage
            // falls on the later batches; for example, drawn 3 and 1 with 3.5 received gives new
            // batches of 3 and 0.5.
            for (TransferDtos.DrawnBatch drawn : read(line.getDrawnJson())) {
                if (left.signum() <= 0) {
                    break;
                }
                BigDecimal take = drawn.quantity().min(left);

                // Сведенията за доставката се вземат от партидата-източник,
                // ако още я има.
                Batch source = drawn.batchId() == null ? null : batches.findById(drawn.batchId()).orElse(null);
                // Each drawn portion becomes its own ACTIVE batch at the destination, with
                // received and remaining quantity both equal to the portion taken; a missing price
                // is stored as zero, and originBatchId points back to the source batch.
                Batch landed = batches.save(Batch.builder()
                        .articleId(line.getArticleId())
                        .locationId(transfer.getToLocationId())
                        .batchNumber(drawn.batchNumber())
                        .supplierId(drawn.supplierId())
                        .supplierBatchReference(source == null ? null : source.getSupplierBatchReference())
                        .producerName(source == null ? null : source.getProducerName())
                        .producerLocation(source == null ? null : source.getProducerLocation())
                        .countryOfOrigin(source == null ? null : source.getCountryOfOrigin())
                        .purchasePrice(drawn.purchasePrice() == null ? BigDecimal.ZERO : drawn.purchasePrice())
                        .receivedQuantity(take).remainingQuantity(take).deliveryDate(Instant.now())
                        .expiryDate(drawn.expiryDate())
                        .status(BatchStatus.ACTIVE)
                        .sourceType(BatchSourceType.TRANSFER)
                        .sourceDocumentId(transfer.getId())
                        .sourceDocumentNumber(transfer.getNumber())
                        .sourceLineId(line.getId())
                        .originBatchId(drawn.batchId())
                        .build());
                // One TRANSFER_IN movement is recorded per new batch, tied to that batch's id.
                inventory.recordMovement(line.getArticleId(), landed.getId(), StockMovementType.TRANSFER_IN,
                        take, transfer.getNumber(), "От " + fromName, by, transfer.getToLocationId());
                left = left.subtract(take);
            }

            // Разликата между изпратено и получено се записва като липса в
            // обекта-получател, без партида.
            BigDecimal shortage = line.getQuantity().subtract(received);
            // Only a positive difference is recorded; when the full quantity arrives, no shortage
            // movement is written.
            if (shortage.signum() > 0) {
                inventory.recordMovement(line.getArticleId(), null, StockMovementType.TRANSFER_SHORTAGE,
                        shortage, transfer.getNumber(), "Липса при прехвърляне от " + fromName,
                        by, transfer.getToLocationId());
            }
        }

        transfer.setStatus(StockTransfer.Status.RECEIVED);
        transfer.setReceivedBy(by);
        transfer.setReceivedAt(Instant.now());
        // A non-blank receiving note is appended after " | " to any existing note; because clip
        // keeps the first 500 characters, a long existing note can cut the appended text short.
        if (request != null && request.note() != null && !request.note().isBlank()) {
            transfer.setNote(clip((transfer.getNote() == null ? "" : transfer.getNote() + " | ")
                    + "Получаване: " + request.note().trim(), 500));
        }

        // Closing the order uses the received quantities that the loop above has just set on the
        // lines.
        if (transfer.getInternalOrderId() != null) {
            orders.findById(transfer.getInternalOrderId()).ifPresent(order -> closeOrder(order, transfer));
        }
        return toResponse(transfers.save(transfer));
    }

    /**
     * Записва в заявката полученото количество по артикул и я затваря.
     */
    private void closeOrder(InternalOrder order, StockTransfer transfer) {
        // Sums the received quantity per article, falling back to the sent quantity when a line
        // has no received value.
        Map<UUID, BigDecimal> received = new LinkedHashMap<>();
        for (StockTransferLine line : transfer.getLines()) {
            received.merge(line.getArticleId(),
                    line.getReceivedQuantity() == null ? line.getQuantity() : line.getReceivedQuantity(),
                    BigDecimal::add);
        }
        for (InternalOrderLine line : order.getLines()) {
            // Order lines for articles that are not in the transfer get a supplied quantity of
            // zero.
            line.setSuppliedQuantity(received.getOrDefault(line.getArticleId(), BigDecimal.ZERO));
        }
        order.setStatus(InternalOrder.Status.CLOSED);
        order.setClosedAt(Instant.now());
        orders.save(order);
    }

    // ---------------------------------------------------------------------
    // Отказ - само от черновата
    // ---------------------------------------------------------------------

    /**
     * Отказва чернова. Свързаната заявка, ако още се подготвя, се връща в
     * отворено състояние и губи връзката си с прехвърлянето.
     */
    @Transactional
    public TransferDtos.TransferResponse cancel(UUID id, String by) {
        // Only a DRAFT can be cancelled; nothing has been deducted at that stage, so no stock
        // needs to be restored.
        StockTransfer transfer = lock(id);
        if (transfer.getStatus() != StockTransfer.Status.DRAFT) {
            throw new IllegalStateException("Прехвърляне " + transfer.getNumber()
                    + " е " + TransferDtos.statusLabel(transfer.getStatus())
                    + " - отказва се само чернова. Изпратена стока се връща с ново прехвърляне в обратната посока.");
        }
        transfer.setStatus(StockTransfer.Status.CANCELLED);
        // Appends who cancelled it to the note, using the same " | " joining and 500-character
        // limit as receive.
        transfer.setNote(clip((transfer.getNote() == null ? "" : transfer.getNote() + " | ")
                + "Отказано от " + by, 500));
        if (transfer.getInternalOrderId() != null) {
            orders.findById(transfer.getInternalOrderId()).ifPresent(order -> {
                // The order is reopened and unlinked only while it is PREPARING; an order in any
                // other status is left as it is.
                if (order.getStatus() == InternalOrder.Status.PREPARING) {
                    order.setStatus(InternalOrder.Status.OPEN);
                    order.setTransferId(null);
                    orders.save(order);
                }
            });
        }
        return toResponse(transfers.save(transfer));
    }

    // ---------------------------------------------------------------------
    // Списък / обект
    // ---------------------------------------------------------------------

    @Transactional(readOnly = true)
    public List<TransferDtos.TransferResponse> list(UUID locationId, StockTransfer.Status status) {
        // Without a location, only the 200 newest transfers by createdAt are fetched; the status
        // filter is applied afterwards in memory, so the result can hold fewer than 200 even when
        // more matching transfers exist.
        List<StockTransfer> all = locationId == null
                ? transfers.findTop200ByOrderByCreatedAtDesc()
                : transfers.findTouching(locationId);
        return all.stream()
                .filter(t -> status == null || t.getStatus() == status)
                .map(this::toResponse)
                .toList();
    }

    @Transactional(readOnly = true)
    public TransferDtos.TransferResponse get(UUID id) {
        // Read-only lookup that throws NoSuchElementException for an unknown id, as find does.
        return toResponse(find(id));
    }

    @Transactional(readOnly = true)
    public StockTransfer find(UUID id) {
        return transfers.findById(id).orElseThrow(() ->
                new NoSuchElementException("Прехвърлянето не е намерено: " + id));
    }

    private StockTransfer lock(UUID id) {
        // Same not-found rule as find, but through findByIdForUpdate; send, receive, update and
        // cancel all load the transfer this way before checking its status.
        return transfers.findByIdForUpdate(id).orElseThrow(() ->
                new NoSuchElementException("Прехвърлянето не е намерено: " + id));
    }

    // ---------------------------------------------------------------------
    // Партидите по ред
    // ---------------------------------------------------------------------

    private String write(List<TransferDtos.DrawnBatch> drawn) {
        // Serialization of the batch split for one line; a failure becomes an
        // IllegalStateException so the send transaction does not commit.
        try {
            return json.writeValueAsString(drawn);
        } catch (IOException e) {
            // Ако сериализирането гръмне, изпращането не бива да продължи с
            // неизвестно разпределение.
            throw new IllegalStateException("Партидите на реда не можаха да се запишат: " + e.getMessage(), e);
        }
    }

    /**
     * A null, blank or unparseable value gives an empty list; both receive and toResponse rely on
     * this instead of handling the exception themselves.
     */
    private List<TransferDtos.DrawnBatch> read(String drawnJson) {
        if (drawnJson == null || drawnJson.isBlank()) {
            return List.of();
        }
        try {
            return json.readValue(drawnJson, DRAWN);
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Null or blank input becomes null; otherwise the text is trimmed and cut to max characters,
     * so 600 characters keep only the first 500.
     */
    private static String clip(String s, int max) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String t = s.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    /**
     * Shortage appears only after receive has set a received quantity. Line cost is unit cost
     * times the sent quantity at two decimals, so 4.1667 × 3 = 12.5001 becomes 12.50.
     * totalQuantity adds up sent quantities across all lines whatever their units, and totalCost
     * includes only lines that already have a cost, which means sent lines.
     */
    TransferDtos.TransferResponse toResponse(StockTransfer t) {
        List<TransferDtos.TransferLineResponse> lines = new ArrayList<>();
        BigDecimal totalQuantity = BigDecimal.ZERO;
        BigDecimal totalCost = BigDecimal.ZERO;
        for (StockTransferLine l : t.getLines()) {
            BigDecimal shortage = l.getReceivedQuantity() == null
                    ? null : l.getQuantity().subtract(l.getReceivedQuantity());
            BigDecimal lineCost = l.getUnitCost() == null ? null
                    : l.getUnitCost().multiply(l.getQuantity()).setScale(2, RoundingMode.HALF_UP);
            lines.add(new TransferDtos.TransferLineResponse(l.getId(), l.getArticleId(), l.getArticleName(),
                    l.getUnitLabel(), l.getQuantity(), l.getReceivedQuantity(), shortage,
                    l.getUnitCost(), lineCost, read(l.getDrawnJson())));
            totalQuantity = totalQuantity.add(l.getQuantity());
            if (lineCost != null) {
                totalCost = totalCost.add(lineCost);
            }
        }
        // The order number is looked up on every response and is null when the linked order no
        // longer exists.
        String orderNumber = t.getInternalOrderId() == null ? null
                : orders.findById(t.getInternalOrderId()).map(InternalOrder::getNumber).orElse(null);
        return new TransferDtos.TransferResponse(t.getId(), t.getNumber(),
                t.getFromLocationId(), locations.nameOf(t.getFromLocationId()),
                t.getToLocationId(), locations.nameOf(t.getToLocationId()),
                t.getStatus(), TransferDtos.statusLabel(t.getStatus()),
                t.getInternalOrderId(), orderNumber, t.getNote(), t.getCreatedBy(), t.getCreatedAt(),
                t.getSentBy(), t.getSentAt(), t.getReceivedBy(), t.getReceivedAt(),
                lines.size(), totalQuantity, totalCost, lines);
    }
}
