/*
 * Turns exceptions thrown from controllers into HTTP responses. Each handler picks a status (404,
 * 409, 503 or 400) and builds the body through body(), a new ordered map holding a timestamp and a
 * message. The lock-timeout handler adds a retry flag to that map. The malformed-JSON and
 * integrity-violation handlers call rootCauseMessage to walk the cause chain and report the
 * innermost message instead of the wrapper's text.
 */
package bg.market.inventory.config;

import bg.market.inventory.service.MarkdownSettingsService;
import bg.market.inventory.service.StockTakeReviewService;
import bg.market.inventory.wms.WmsConflictException;
import bg.market.inventory.wms.WmsOrderLockedException;
import bg.market.inventory.wms.WmsProductsUnavailableException;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Глобален обработчик на грешки: превръща изключенията в HTTP статус и тяло
 * с {@code timestamp} и {@code message}.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /** Липсващ запис: 404. */
    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<Object> handleNotFound(NoSuchElementException ex) {
        // The exception's own message is passed through unchanged; if it is null, the body carries
        // a null message.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(body(ex.getMessage()));
    }

    /** Преглед на броене, което не е в преглед: 409. */
    @ExceptionHandler(StockTakeReviewService.NotInReviewException.class)
    public ResponseEntity<Object> handleNotInReview(StockTakeReviewService.NotInReviewException ex) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(ex.getMessage()));
    }

    /** Правила, записани от по-нова версия: 409. */
    @ExceptionHandler(MarkdownSettingsService.StoredByNewerVersionException.class)
    public ResponseEntity<Object> handleRulesOfANewerVersion(MarkdownSettingsService.StoredByNewerVersionException ex) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(ex.getMessage()));
    }

    /** Конфликт или заключена заявка в WMS: 409. */
    @ExceptionHandler({WmsConflictException.class, WmsOrderLockedException.class})
    public ResponseEntity<Object> handleWmsConflict(RuntimeException ex) {
        // The parameter is typed as RuntimeException so that one method can receive both listed
        // WMS exception types.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(ex.getMessage()));
    }

    /** Каталогът с артикулите не отговаря: 503. */
    @ExceptionHandler(WmsProductsUnavailableException.class)
    public ResponseEntity<Object> handleWmsProductsUnavailable(WmsProductsUnavailableException ex) {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(body(ex.getMessage()));
    }

    /** Невалидни аргументи или състояние: 400. */
    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
    public ResponseEntity<Object> handleBadRequest(RuntimeException ex) {
        // IllegalStateException is treated like IllegalArgumentException here, so both give 400
        // rather than 409.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body(ex.getMessage()));
    }

    /** Валидация (@Valid): име на полето и съобщение. */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Object> handleValidation(MethodArgumentNotValidException ex) {
        // Only field errors are joined, each as field, colon, then message, separated by "; ". For
        // example, two errors give "qty: must be positive; id: must not be null".
        String details = ex.getBindingResult().getFieldErrors().stream()
                .map(fe -> fe.getField() + ": " + fe.getDefaultMessage())
                .collect(Collectors.joining("; "));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body("Невалидни данни в заявката: " + details));
    }

    /** Заявка с развален JSON body (напр. UUID с placeholder "string"): 400, без stack trace. */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<Object> handleMalformedJson(HttpMessageNotReadableException ex) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(body("Невалиден формат на данните в тялото на заявката - провери дали всички UUID/дати "
                        + "са в правилния формат и няма оставени placeholder стойности. Детайл: "
                        + rootCauseMessage(ex)));
    }

    /** Нарушено ограничение в базата данни: 409 вместо 500. Дублиран номер на заявка за броене
     *  получава отделно съобщение. */
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<Object> handleDataIntegrityViolation(DataIntegrityViolationException ex) {
        String cause = rootCauseMessage(ex);
        // The innermost message can be null, so it is checked before the substring test. The
        // constraint name is matched anywhere in the text, so any wording the database puts around
        // it still matches.
        if (cause != null && cause.contains("uq_stock_take_counts_client_request")) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(body(
                    "Броене със същия номер на заявка се записва в момента - това не е записано. Опитай пак."));
        }
        // rootCauseMessage is called a second time here and returns the same text that is held in
        // cause.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(body("Записът нарушава ограничение за уникалност или свързаност в базата данни. Детайл: "
                        + rootCauseMessage(ex)));
    }

    /** Изтекло чакане за заключване: 409 с {@code retry=true}, за да може клиентът да опита отново. */
    @ExceptionHandler(PessimisticLockingFailureException.class)
    public ResponseEntity<Object> handleLockTimeout(PessimisticLockingFailureException ex) {
        // body() returns a mutable map, so retry can be added afterwards; the keys then come out
        // in the order timestamp, message, retry.
        Map<String, Object> body = body(
                "Артикулът се обработва в момента от друга каса, опитайте отново.");
        body.put("retry", true);
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /** Съобщението на най-вътрешната причина във веригата. */
    private String rootCauseMessage(Throwable ex) {
        Throwable cause = ex;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage();
    }

    private Map<String, Object> body(String message) {
        // LinkedHashMap keeps insertion order, so the serialized JSON lists timestamp before
        // message.
        Map<String, Object> map = new LinkedHashMap<>();
        // Instant.toString gives ISO-8601 text in UTC, taken when the response is built.
        map.put("timestamp", Instant.now().toString());
        map.put("message", message);
        return map;
    }

}
