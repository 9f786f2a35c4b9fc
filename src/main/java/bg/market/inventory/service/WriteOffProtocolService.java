/*
 * Assigns one write-off protocol number to a marked set of write-offs in one transaction. assign
 * drops nulls and duplicates, then rejects the selection if it is empty, has missing rows, spans
 * several locations, contains a blocked write-off or spans several months. It then reports the
 * protocol the write-offs already share, or picks a free number for the day and stores that number
 * and the day on every write-off. response builds the reply for both paths, including the tax
 * period month and a lateness flag.
 */
package bg.market.inventory.service;

import bg.market.inventory.domain.Batch;
import bg.market.inventory.domain.LossCategory;
import bg.market.inventory.domain.WriteOff;
import bg.market.inventory.dto.LossReportResponse;
import bg.market.inventory.repository.BatchRepository;
import bg.market.inventory.repository.WriteOffRepository;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WriteOffProtocolService {

    /**
     * Passed only as the first argument of lockProtocolNumbering.
     */
    static final int LOCK_SPACE = 46244;

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MM.yyyy");

    private final WriteOffRepository writeOffRepository;
    private final BatchRepository batchRepository;

    public WriteOffProtocolService(WriteOffRepository writeOffRepository, BatchRepository batchRepository) {
        this.writeOffRepository = writeOffRepository;
        this.batchRepository = batchRepository;
    }

    @Transactional
    public LossReportResponse.ProtocolResponse assign(List<UUID> writeOffIds) {
        return assign(writeOffIds, LocalDate.now(LossReportService.ZONE));
    }

    @Transactional
    public LossReportResponse.ProtocolResponse assign(List<UUID> writeOffIds, LocalDate day) {
        // Nulls and duplicate ids are dropped first, so the size check after findAllById compares
        // against distinct ids; a null list counts as empty.
        List<UUID> ids = writeOffIds == null ? List.of()
                : writeOffIds.stream().filter(Objects::nonNull).distinct().toList();
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("Отбележи поне едно бракуване за протокола.");
        }
        // Called before any read, so the lookup of taken numbers and the saves below all happen
        // after it within this transaction.
        writeOffRepository.lockProtocolNumbering(LOCK_SPACE, 1);

        List<WriteOff> writeOffs = writeOffRepository.findAllById(ids);
        // Because the ids are distinct, a shorter result means at least one marked write-off no
        // longer exists.
        if (writeOffs.size() != ids.size()) {
            throw new java.util.NoSuchElementException("Някое от отбелязаните бракувания вече го няма - "
                    + "покажи справката отново.");
        }

        long locations = writeOffs.stream().map(WriteOff::getLocationId).distinct().count();
        if (locations > 1) {
            throw new IllegalArgumentException(
                    "Един протокол е за един обект - отбележи бракуванията само на единия.");
        }

        // Write-offs without a batch add no lot, so protocolBlocked receives a null lot and a null
        // expiry date for them.
        Set<UUID> lotIds = writeOffs.stream()
                .map(WriteOff::getBatchId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<UUID, Batch> lots = new HashMap<>();
        batchRepository.findAllById(lotIds).forEach(b -> lots.put(b.getId(), b));
        for (WriteOff w : writeOffs) {
            Batch lot = lots.get(w.getBatchId());
            String blocked = LossRules.protocolBlocked(LossCategory.of(w), true,
                    LossReportService.deliveryLot(lot), lot == null ? null : lot.getExpiryDate(),
                    LossReportService.dayOf(w.getWrittenOffAt()));
            if (blocked != null) {
                throw new IllegalArgumentException(blocked);
            }
        }

        // A write-off without a write-off time falls in the month of day. The TreeSet keeps months
        // ascending, so the error message lists them in calendar order.
        Set<YearMonth> months = writeOffs.stream()
                .map(w -> w.getWrittenOffAt() == null
                        ? YearMonth.from(day) : YearMonth.from(LossReportService.dayOf(w.getWrittenOffAt())))
                .collect(Collectors.toCollection(TreeSet::new));
        if (months.size() > 1) {
            throw new IllegalArgumentException("Отбелязаните бракувания са от различни месеци ("
                    + months.stream().map(m -> MONTH.format(m)).collect(Collectors.joining(", "))
                    + ") - ДДС по тях се начислява в различни данъчни периоди (чл. 79, ал. 4 от ЗДДС). "
                    + "Направете отделен протокол за всеки месец.");
        }

        YearMonth taxPeriod = months.iterator().next();

        // Three cases follow: all share one non-null number, the set mixes numbered and unnumbered
        // rows or spans several numbers, or none is numbered. A HashSet is used because it holds
        // the null of unnumbered rows.
        Set<String> numbers = writeOffs.stream()
                .map(WriteOff::getProtocolNumber).collect(Collectors.toCollection(HashSet::new));
        // This is a repeat request for an existing protocol, so nothing is saved. The reply lists
        // every write-off carrying exactly that number, not only the marked ones, because the
        // equals filter narrows the prefix query.
        if (numbers.size() == 1 && !numbers.contains(null)) {
            WriteOff any = writeOffs.get(0);
            List<UUID> onIt = writeOffRepository.findByProtocolNumberStartingWith(any.getProtocolNumber()).stream()
                    .filter(w -> any.getProtocolNumber().equals(w.getProtocolNumber()))
                    .map(WriteOff::getId).toList();
            // When no protocol date is stored, ProtocolNumbers.dayOf derives it from the number.
            LocalDate issued = any.getProtocolDate() != null ? any.getProtocolDate()
                    : ProtocolNumbers.dayOf(any.getProtocolNumber());
            return response(any.getProtocolNumber(), issued, onIt, taxPeriod);
        }

        numbers.remove(null);
        if (!numbers.isEmpty()) {
            throw new IllegalArgumentException("Отбелязаните бракувания вече са в протокол № "
                    + String.join(", № ", numbers.stream().sorted().toList())
                    + " - отбележи само бракувания без протокол или само тези от един протокол.");
        }

        // The earliest write-off seeds the number, with undated ones last and id text breaking
        // ties, so the same selection yields the same candidate.
        WriteOff first = writeOffs.stream()
                .min(Comparator.comparing(WriteOff::getWrittenOffAt,
                                Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(w -> w.getId().toString()))
                .orElseThrow();

        // Numbers already used under the candidate's first six characters are collected so that
        // ProtocolNumbers.free can avoid them.
        String prefix = ProtocolNumbers.of(day, first.getId()).substring(0, 6);
        Set<String> taken = writeOffRepository.findByProtocolNumberStartingWith(prefix).stream()
                .map(WriteOff::getProtocolNumber).collect(Collectors.toSet());
        String number = ProtocolNumbers.free(day, first.getId(), taken);
        for (WriteOff w : writeOffs) {
            w.setProtocolNumber(number);
            w.setProtocolDate(day);
        }
        writeOffRepository.saveAll(writeOffs);
        return response(number, day, ids, taxPeriod);
    }

    /**
     * The last argument is true only when the issue month lies after the tax period month, for
     * example write-offs of one month put on a protocol issued in the next. A null issue date
     * gives false.
     */
    private static LossReportResponse.ProtocolResponse response(String number, LocalDate issued,
                                                               List<UUID> ids, YearMonth taxPeriod) {
        return new LossReportResponse.ProtocolResponse(number, issued, ids, taxPeriod.toString(),
                issued != null && YearMonth.from(issued).isAfter(taxPeriod));
    }
}
