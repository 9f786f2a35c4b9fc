/*
 * Finds a TrueType font that can show Cyrillic in PDF output by trying the configured path first
 * and then fixed system font locations, returning the first one that loads with Identity-H
 * encoding and embedding. If none loads, it logs every path tried and falls back to built-in
 * Helvetica, which cannot render Cyrillic.
 */
package bg.market.inventory.pdf;

import com.lowagie.text.pdf.BaseFont;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Зарежда кирилски Unicode шрифт за PDF, с безопасно запасно решение. */
public final class PdfFonts {

    private static final Logger log = LoggerFactory.getLogger(PdfFonts.class);

    private PdfFonts() {}

    public static BaseFont loadUnicodeFont(String configuredFontPath) {
        String[] candidatePaths = {
                configuredFontPath,
                "C:/Windows/Fonts/calibri.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf"
        };
        // A null entry or a path that is not a regular file is skipped. A file that fails to load
        // is logged and the next candidate is tried, so order sets priority.
        for (String path : candidatePaths) {
            if (path != null && new File(path).isFile()) {
                try {
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception e) {
                    log.warn("Не успях да заредя шрифт от {}: {}", path, e.getMessage());
                }
            }
        }
        // The cast makes SLF4J treat the array as one placeholder argument instead of spreading it
        // as varargs.
        log.warn("Не намерих Unicode шрифт (проверени пътища: {}) - PDF отчетът ще ползва Helvetica, "
                + "кирилският текст няма да се изобрази коректно. Задай inventory.pdf.font-path към валиден .ttf файл, "
                + "за да го оправиш.", (Object) candidatePaths);
        try {
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            throw new IllegalStateException("Неуспешно зареждане дори на резервния Helvetica шрифт.", e);
        }
    }
}
