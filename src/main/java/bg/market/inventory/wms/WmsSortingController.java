/*
 * Exposes lane, lane-day, pallet and sorting operations over HTTP under /api/inventory/wms and
 * hands each call to one of three injected collaborators, adding only the choice of status code
 * and headers. Creation endpoints read the created flag of the service's Made result to answer 201
 * or 200. Endpoints whose body is marked @KeepsUnsent also pass SentFields.current() from the same
 * request, and several pass the authenticated user. The label endpoint chains two collaborators:
 * the sorting service supplies label data and the PDF generator renders it.
 */
package bg.market.inventory.wms;

import bg.market.inventory.security.AuthenticatedUser;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP for sorting, lanes, labels and approval. The work is done by {@link WmsLanes},
 * {@link WmsSortingService} and {@link WmsPalletLabelPdf}.
 */
@RestController
@RequestMapping("/api/inventory/wms")
public class WmsSortingController {

    /**
     * Set once in the constructor and never reassigned.
     */
    private final WmsLanes lanes;
    private final WmsSortingService sorting;
    private final WmsPalletLabelPdf labels;

    public WmsSortingController(WmsLanes lanes, WmsSortingService sorting, WmsPalletLabelPdf labels) {
        this.lanes = lanes;
        this.sorting = sorting;
        this.labels = labels;
    }

    @GetMapping("/lanes")
    public List<WmsSortingDtos.LaneResponse> lanes() {
        return lanes.list();
    }

    @PostMapping("/lanes")
    public ResponseEntity<WmsSortingDtos.LaneResponse> createLane(
            @Valid @RequestBody WmsSortingDtos.LaneRequest request) {
        // Always answers 201; lanes have no re-send case like pallets and lines do.
        return ResponseEntity.status(HttpStatus.CREATED).body(lanes.create(request));
    }

    @PutMapping("/lanes/{id}")
    public WmsSortingDtos.LaneResponse updateLane(
            @PathVariable("id") UUID id, @KeepsUnsent @Valid @RequestBody WmsSortingDtos.LaneRequest request) {
        // The body is checked against its @Size limits before update runs, so a too-long code or
        // name fails at binding.
        return lanes.update(id, request, SentFields.current());
    }

    @PutMapping("/lane-days/{date}/{laneId}")
    public WmsSortingDtos.LaneDayResponse giveLane(
            @PathVariable("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @PathVariable("laneId") UUID laneId,
            @KeepsUnsent @RequestBody WmsSortingDtos.LaneDayRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The date segment must parse as an ISO year-month-day date, otherwise binding fails
        // before give runs.
        return lanes.give(date, laneId, request, SentFields.current(), user);
    }

    /** 201 when the pallet is created, 200 on a re-send of one already received. */
    @PostMapping("/pallets")
    public ResponseEntity<WmsSortingDtos.PalletResponse> createPallet(
            @RequestBody WmsSortingDtos.PalletRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        WmsSortingService.Made<WmsSortingDtos.PalletResponse> made = sorting.createPallet(request, user);
        // The body is returned in both cases, so a retrying client gets the pallet data whether or
        // not this call created it.
        return ResponseEntity.status(made.created() ? HttpStatus.CREATED : HttpStatus.OK).body(made.body());
    }

    @GetMapping("/pallets/{id}")
    public WmsSortingDtos.PalletResponse pallet(
            @PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        return sorting.getPallet(id, user);
    }

    @PostMapping("/pallets/{id}/lines")
    public ResponseEntity<WmsSortingDtos.PalletLineResponse> addPalletLine(
            @PathVariable("id") UUID id,
            @KeepsUnsent @Valid @RequestBody WmsSortingDtos.PalletLineRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        WmsSortingService.Made<WmsSortingDtos.PalletLineResponse> made =
                sorting.addLine(id, request, SentFields.current(), user);
        // Same status rule as pallets: the service's created flag picks 201 or 200.
        return ResponseEntity.status(made.created() ? HttpStatus.CREATED : HttpStatus.OK).body(made.body());
    }

    @PostMapping("/pallets/{id}/approve")
    public WmsSortingDtos.ApproveResponse approve(
            @PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        // The response pairs the pallet with its per-article differences, each left computed as
        // allocated minus sorted.
        return sorting.approve(id, user);
    }

    /** The sorting overview of a delivery date. */
    @GetMapping("/sorting")
    public WmsSortingDtos.SortingResponse sorting(
            @RequestParam("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // date is a required query parameter in ISO form; a missing or malformed value fails
        // before the service is called.
        return sorting.sorting(date);
    }

    @GetMapping("/pallets/{id}/label.pdf")
    public ResponseEntity<byte[]> label(
            @PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        // sorting.label builds the label data for this id and user, then generate renders it into
        // PDF bytes.
        byte[] pdf = labels.generate(sorting.label(id, user));
        // inline lets a browser show the label rather than save it, with palet-<id>.pdf as the
        // suggested file name.
        return ResponseEntity.ok()
                .header("Content-Disposition", "inline; filename=\"palet-" + id + ".pdf\"")
                .contentType(MediaType.APPLICATION_PDF)
                .body(pdf);
    }
}
