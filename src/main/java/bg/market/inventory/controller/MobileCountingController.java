package bg.market.inventory.controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Отдава страницата за броене с телефон — {@code /api/inventory/mobile/}. Една HTML страница, без
 * нужда от приложение.
 */
@RestController
public class MobileCountingController {

    /**
     * Чете {@code index.html} от classpath и го връща като UTF-8 HTML.
     */
    @GetMapping(value = {"/api/inventory/mobile", "/api/inventory/mobile/"},
            produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    public ResponseEntity<String> mobileCounting() throws IOException {
        // Both the path with a trailing slash and the one without serve this page. The file is
        // read from the classpath on every request. A missing file surfaces as an IOException.
        try (InputStream in = new ClassPathResource(
                "static/api/inventory/mobile/index.html").getInputStream()) {
            // Setting the charset on the response makes the browser decode non-ASCII text as
            // UTF-8. This matches the bytes decoded above.
            return ResponseEntity.ok()
                    .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                    .body(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
