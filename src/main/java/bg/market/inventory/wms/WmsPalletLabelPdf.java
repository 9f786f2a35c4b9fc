/*
 * Renders a one-page landscape A6 PDF label for a pallet. It prints the store, the delivery day
 * and lane, and the pallet number, then a Code 128 barcode of the pallet UUID with the same text
 * in small type beneath it. The font is loaded from the configured path on every generate call.
 * Any failure comes out as an IllegalStateException.
 */
package bg.market.inventory.wms;

import bg.market.inventory.pdf.PdfFonts;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A6 етикет за палет с Code 128 баркод.
 *
 * <p>Баркодът носи пълния UUID на палета — същия текст, който е в {@code wms_pallet.id}.
 */
@Component
public class WmsPalletLabelPdf {

    /**
     * Two-digit day and month, then a four-digit year, separated by dots.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Every text field may be null or blank. Each has a dash fallback in generate(), except that a
     * null palletId is not handled.
     */
    public record Label(UUID palletId, String storeCode, String storeName,
                        LocalDate deliveryDate, String laneCode, int number) {}

    private final String configuredFontPath;

    /**
     * The path after the colon is used when inventory.pdf.font-path is not set.
     */
    public WmsPalletLabelPdf(
            @Value("${inventory.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    /** Текстът на баркода — пълният UUID на палета. */
    public static String barcodeText(UUID palletId) {
        // UUID.toString gives 36 characters, lowercase hex with hyphens, so the scanned text can
        // be compared directly with the stored id.
        return palletId.toString();
    }

    public byte[] generate(Label label) {
        // Try-with-resources closes the stream. The bytes are read after document.close(), while
        // the stream is still open.
        try (var out = new ByteArrayOutputStream()) {
            BaseFont baseFont = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font big = new Font(baseFont, 22, Font.BOLD);
            Font normal = new Font(baseFont, 12, Font.NORMAL);
            Font small = new Font(baseFont, 8, Font.NORMAL);

            // A6 turned to landscape, with an 18-point margin on every side.
            Document document = new Document(PageSize.A6.rotate(), 18, 18, 18, 18);
            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.open();

            // With both a name and a code, the store prints as the name followed by the code in
            // parentheses, e.g. "North (N1)". With a blank name, it prints the code, or "-" when
            // the code is missing too.
            String store = label.storeName() != null && !label.storeName().isBlank()
                    ? label.storeName() + (label.storeCode() == null ? "" : " (" + label.storeCode() + ")")
                    : nullToDash(label.storeCode());
            document.add(new Paragraph(store, big));
            // A missing date or lane code prints as "-".
            document.add(new Paragraph("\u0414\u0435\u043d: " + (label.deliveryDate() == null
                            ? "-" : DATE.format(label.deliveryDate()))
                    + "    \u041b\u0435\u043d\u0442\u0430: " + nullToDash(label.laneCode()), normal));

            Paragraph number = new Paragraph("\u041f\u0430\u043b\u0435\u0442 " + label.number(), big);
            number.setSpacingBefore(4);
            document.add(number);

            Barcode128 barcode = new Barcode128();
            barcode.setCode(barcodeText(label.palletId()));
            barcode.setBarHeight(40);
            // A null font stops the barcode from printing its own text, because the text is added
            // separately below it.
            barcode.setFont(null);
            // The image is drawn through the writer's direct content, which exists only after
            // document.open().
            Image barcodeImage = barcode.createImageWithBarcode(writer.getDirectContent(), null, null);
            barcodeImage.setAlignment(Image.ALIGN_CENTER);
            // Width is the page width minus the two 18-point margins, and height is capped at 60
            // points. scaleToFit keeps the aspect ratio.
            barcodeImage.scaleToFit(document.getPageSize().getWidth() - 36f, 60f);
            document.add(barcodeImage);

            Paragraph code = new Paragraph(barcodeText(label.palletId()),
                    small);
            code.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(code);

            // Closing the document writes out the complete PDF before the bytes are read.
            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("\u0415\u0442\u0438\u043a\u0435\u0442\u044a\u0442 \u043d\u0430 \u043f\u0430\u043b\u0435\u0442\u0430 \u043d\u0435 \u043c\u043e\u0436\u0430 \u0434\u0430 \u0441\u0435 \u0441\u044a\u0437\u0434\u0430\u0434\u0435.", e);
        }
    }

    /**
     * Null and whitespace-only values both print as a dash.
     */
    private static String nullToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
