/*
 * Loads and stores the markdown rules in the single settings row with the fixed ID, as JSON that
 * is bound to MarkdownRules and then completed with defaults. Reading falls back to defaults when
 * the row is missing or blank or cannot be bound. Saving completes the given rules first, refuses
 * to overwrite stored JSON that cannot be bound, and then records who saved and when.
 */
package bg.market.inventory.service;

import bg.market.inventory.domain.MarkdownSetting;
import bg.market.inventory.repository.MarkdownSettingRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Чете и записва правилата за намаленията като JSON.
 */
@Service
public class MarkdownSettingsService {

    private static final Logger log = LoggerFactory.getLogger(MarkdownSettingsService.class);

    /**
     * Unknown properties do not fail binding, but a fractional number in an integer field does.
     * LocalDate values are written as ISO strings through JavaTimeModule.
     */
    static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_FLOAT_AS_INT, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private final MarkdownSettingRepository repository;

    public MarkdownSettingsService(MarkdownSettingRepository repository) {
        this.repository = repository;
    }

    @Transactional(readOnly = true)
    public MarkdownRules rules() {
        return repository.findById(MarkdownSetting.ID)
                .map(row -> read(row.getRulesJson()))
                .orElseGet(MarkdownRules::defaults);
    }

    @Transactional
    public MarkdownRules save(MarkdownRules rules, String performedBy) {
        // Null input saves the defaults, and the value returned is exactly what gets stored.
        MarkdownRules complete = (rules == null ? MarkdownRules.defaults() : rules).complete();
        MarkdownSetting row = repository.findById(MarkdownSetting.ID)
                .orElseGet(() -> MarkdownSetting.builder().id(MarkdownSetting.ID).build());
        String stored = row.getRulesJson();
        if (stored != null && !stored.isBlank()) {
            // Записани правила, които тази версия не може да прочете, не се презаписват.
            try {
                // The RuntimeException thrown below makes Spring roll back the transaction, so the
                // row keeps its old JSON, even though rules() reads that same row as defaults.
                bind(stored);
            } catch (JsonProcessingException | RuntimeException e) {
                log.warn("Markdown rules not saved - the stored ones cannot be read by this version: {}",
                        e.getMessage());
                throw new StoredByNewerVersionException();
            }
        }
        try {
            // A serialisation failure surfaces as IllegalStateException and also rolls back.
            row.setRulesJson(JSON.writeValueAsString(complete));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                    "Правилата за намаления не можаха да се запишат.", e);
        }
        row.setUpdatedBy(performedBy);
        row.setUpdatedAt(Instant.now());
        repository.save(row);
        return complete;
    }

    /** Празни или нечетими правила дават подразбиращите се. */
    static MarkdownRules read(String json) {
        if (json == null || json.isBlank()) {
            return MarkdownRules.defaults();
        }
        try {
            return bind(json);
        } catch (JsonProcessingException | RuntimeException e) {
            log.warn("Unreadable markdown rules - the defaults are used: {}", e.getMessage());
            return MarkdownRules.defaults();
        }
    }

    private static MarkdownRules bind(String json) throws JsonProcessingException {
        MarkdownRules rules = JSON.readValue(json, MarkdownRules.class);
        // readValue returns null for a JSON null literal, which is treated as defaults; any bound
        // value is completed, so callers see no gaps.
        return rules == null ? MarkdownRules.defaults() : rules.complete();
    }

    public static class StoredByNewerVersionException extends RuntimeException {
        public StoredByNewerVersionException() {
            super("Правилата са записани от по-нова версия на програмата - обновете тази каса, преди да ги променяте.");
        }
    }
}
