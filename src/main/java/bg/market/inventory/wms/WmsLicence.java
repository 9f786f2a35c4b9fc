/*
 * Decides whether WMS features are allowed by reading the JSON file named by the wms.file property
 * on every call. It returns true only when the file parses and its wmsAllowed or dev field is a
 * JSON boolean true; a string "true", a blank property, an unreadable file or malformed JSON all
 * give false.
 */
package bg.market.inventory.wms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WmsLicence {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String file;

    public WmsLicence(@Value("${wms.file:}") String file) {
        this.file = file;
    }

    public boolean allowed() {
        if (file == null || file.isBlank()) {
            return false;
        }
        try {
            JsonNode decision = JSON.readTree(Files.readString(Path.of(file), StandardCharsets.UTF_8));
            return (decision.path("wmsAllowed").isBoolean() && decision.path("wmsAllowed").asBoolean())
                    || (decision.path("dev").isBoolean() && decision.path("dev").asBoolean());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
