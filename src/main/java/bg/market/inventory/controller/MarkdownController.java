/*
 * Routes the markdown workflow for expiring stock to three services. MarkdownAdvisor lists lots
 * close to expiry, MarkdownService quotes, creates, ends and lists markdowns and serves their
 * stickers, and MarkdownSettingsService reads and saves the rules. Write actions pass the caller's
 * full name from the authenticated principal to the service. Most endpoints require ADMIN or
 * WAREHOUSE, saving the rules requires ADMIN, and the sticker lookups carry no role check of their
 * own.
 */
package bg.market.inventory.controller;

import bg.market.inventory.dto.MarkdownDtos;
import bg.market.inventory.security.AuthenticatedUser;
import bg.market.inventory.service.MarkdownAdvisor;
import bg.market.inventory.service.MarkdownRules;
import bg.market.inventory.service.MarkdownService;
import bg.market.inventory.service.MarkdownSettingsService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * Точките за уценките — изтичащите партиди, котировка, създаване, край, справка "активни уценки",
 * стикерите и редакторът на правилата.
 */
@RestController
@RequestMapping("/api/inventory")
public class MarkdownController {

    private final MarkdownAdvisor advisor;
    private final MarkdownService markdowns;
    private final MarkdownSettingsService settings;

    public MarkdownController(MarkdownAdvisor advisor, MarkdownService markdowns,
                              MarkdownSettingsService settings) {
        this.advisor = advisor;
        this.markdowns = markdowns;
        this.settings = settings;
    }

    // ------------------------------------------------------------------ изтичащи партиди

    @GetMapping("/reports/expiring-lots")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public MarkdownDtos.ExpiringLotsReport expiringLots(
            @RequestParam(value = "days", defaultValue = "14") int days,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // Without a days parameter the window is 14, so a bare request becomes expiringLots(14,
        // null); locationId stays null when it is omitted.
        return advisor.expiringLots(days, locationId);
    }

    @GetMapping("/markdowns/quote")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public MarkdownDtos.Quote quote(
            @RequestParam("batchId") UUID batchId,
            @RequestParam(value = "percent", required = false) Integer percent,
            @RequestParam(value = "newPrice", required = false) BigDecimal newPrice,
            @RequestParam(value = "validUntil", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate validUntil) {
        // Only batchId is required; percent, newPrice and validUntil arrive as null when omitted.
        // MarkdownService.quote, not this method, decides which of percent or newPrice applies
        // when both or neither are given.
        return markdowns.quote(batchId, percent, newPrice, validUntil);
    }

    // ------------------------------------------------------------------ жизненият цикъл

    @PostMapping("/markdowns")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public ResponseEntity<MarkdownDtos.Created> create(
            @RequestBody MarkdownDtos.CreateMarkdownRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 201 Created with the service result as the body, and the principal's full name
        // is passed as the creator.
        return ResponseEntity.status(HttpStatus.CREATED).body(markdowns.create(request, user.fullName()));
    }

    @PostMapping("/markdowns/{id}/end")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public MarkdownDtos.Markdown end(@PathVariable("id") UUID id,
                                     @AuthenticationPrincipal AuthenticatedUser user) {
        // Ending a markdown takes only the id and the acting user's name; no request body is read.
        return markdowns.end(id, user.fullName());
    }

    @GetMapping("/markdowns")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public List<MarkdownDtos.Markdown> active(
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // locationId is optional and is passed as null when absent.
        return markdowns.active(locationId);
    }

    // ------------------------------------------------------------------ стикерите

    /** Стикерът по кода, прочетен от баркода. */
    @GetMapping("/markdowns/by-code/{code}")
    public MarkdownDtos.Sticker byCode(@PathVariable("code") String code,
                                       @RequestParam(value = "saleId", required = false) UUID saleId) {
        // The code comes from the path as text, and saleId is an optional extra passed as null
        // when missing. Unlike the management endpoints, this lookup and the other sticker lookups
        // have no @PreAuthorize.
        return markdowns.byCode(code, saleId);
    }

    /** Кодовете на действащите уценки. */
    @GetMapping("/markdowns/live-codes")
    public MarkdownDtos.LiveCodes liveCodes() {
        return markdowns.liveCodes();
    }

    @GetMapping("/markdowns/by-id/{id}")
    public MarkdownDtos.Sticker byId(@PathVariable("id") UUID id,
                                     @RequestParam(value = "saleId", required = false) UUID saleId) {
        return markdowns.byId(id, saleId);
    }

    @GetMapping("/markdowns/clash")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public MarkdownDtos.Clash clash(@RequestParam("plu") int plu,
                                    @RequestParam("format") String format) {
        // Both plu and format are required, and plu must parse as an int; otherwise Spring answers
        // 400 before clash is reached.
        return markdowns.clash(plu, format);
    }

    // ------------------------------------------------------------------ правилата

    @GetMapping("/markdowns/settings")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public MarkdownRules rules() {
        // WAREHOUSE may also read the rules, while the PUT below allows only ADMIN to save them.
        return settings.rules();
    }

    @PutMapping("/markdowns/settings")
    @PreAuthorize("hasRole('ADMIN')")
    public MarkdownRules saveRules(@RequestBody MarkdownRules rules,
                                   @AuthenticationPrincipal AuthenticatedUser user) {
        // The response is the value returned by settings.save, not the submitted body, and the
        // saver's full name is passed along with it.
        return settings.save(rules, user.fullName());
    }
}
