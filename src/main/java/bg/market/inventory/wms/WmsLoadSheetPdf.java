/*
 * Renders a truck's load sheet as an A4 PDF from a plain record tree: a sheet holds stops, a stop
 * holds pallets and a pallet holds article lines. Stops are printed in loading order, the reverse
 * of delivery sequence, each with a heading and, per pallet, a two-column article and quantity
 * table. The font comes from PdfFonts using a configurable path, and any failure while building is
 * rethrown as IllegalStateException.
 */
package bg.market.inventory.wms;

import bg.market.inventory.pdf.PdfFonts;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WmsLoadSheetPdf {

    public record Line(String article, BigDecimal quantity) {
    }

    public record Pallet(int number, String code, String status, List<Line> lines) {
    }

    public record Stop(int sequence, String store, List<Pallet> pallets) {
    }

    public record Sheet(LocalDate date, String truck, String driver, List<Stop> stops) {
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final String configuredFontPath;

    /**
     * The font path comes from inventory.pdf.font-path, with the built-in default used when the
     * property is unset.
     */
    public WmsLoadSheetPdf(@Value("${inventory.pdf.font-path:C:/Windows/Fonts/arial.ttf}")
                           String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    // Редът на товарене е обратен на реда на доставка: последната спирка се товари първа.
    public static List<Stop> loadingOrder(List<Stop> stops) {
        // Sorts by sequence descending; Stream.sorted is stable here, so stops with equal sequence
        // keep their input order. Example: sequences 1, 2, 3 print as 3, 2, 1.
        return stops.stream()
                .sorted((a, b) -> Integer.compare(b.sequence(), a.sequence()))
                .toList();
    }

    public byte[] generate(Sheet sheet) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            BaseFont base = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font titleFont = new Font(base, 14, Font.BOLD);
            Font headerFont = new Font(base, 10, Font.BOLD);
            Font font = new Font(base, 9, Font.NORMAL);
            Font smallFont = new Font(base, 8, Font.NORMAL);

            // Margins are in points: 30 left and right, 36 top and bottom.
            Document document = new Document(PageSize.A4, 30, 30, 36, 36);
            // The writer has to be attached before open so that page content is written into out.
            PdfWriter.getInstance(document, out);
            document.open();

            document.add(new Paragraph("Товарен лист", titleFont));
            // A null date or a null or blank truck or driver prints as a dash instead of failing.
            document.add(new Paragraph("Ден: " + (sheet.date() == null ? "-" : DATE.format(sheet.date()))
                    + "    Камион: " + dash(sheet.truck()) + "    Шофьор: " + dash(sheet.driver()), font));
            document.add(new Paragraph("Товари се отгоре надолу: последната спирка - първа.", smallFont));

            for (Stop stop : loadingOrder(sheet.stops())) {
                Paragraph stopTitle = new Paragraph(
                        "Спирка " + stop.sequence() + " - " + dash(stop.store()), headerFont);
                stopTitle.setSpacingBefore(10);
                document.add(stopTitle);

                // A stop without pallets still gets its heading, followed by a note instead of a
                // table.
                if (stop.pallets().isEmpty()) {
                    document.add(new Paragraph("Няма палети.", smallFont));
                    continue;
                }
                for (Pallet pallet : stop.pallets()) {
                    document.add(new Paragraph("Палет " + pallet.number() + " ("
                            + pallet.status() + ")    " + pallet.code(), font));
                    // Relative widths give the article column about 77% and the quantity column
                    // about 23% of the full text width; a pallet with no lines still gets the
                    // header row.
                    PdfPTable table = new PdfPTable(new float[]{5f, 1.5f});
                    table.setWidthPercentage(100);
                    cell(table, "Артикул", headerFont, Element.ALIGN_LEFT);
                    cell(table, "Количество", headerFont, Element.ALIGN_RIGHT);
                    for (Line line : pallet.lines()) {
                        cell(table, line.article(), font, Element.ALIGN_LEFT);
                        // Quantities print without trailing zeros or exponent, e.g. 3.000 as 3; a
                        // null quantity surfaces as the wrapped exception.
                        cell(table, line.quantity().stripTrailingZeros().toPlainString(), font, Element.ALIGN_RIGHT);
                    }
                    document.add(table);
                }
            }

            // Closing the document finishes the PDF into the buffer; reading out before this would
            // give an incomplete file.
            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Every exception, from font loading to PDF building, is wrapped here with a Bulgarian
            // message.
            throw new IllegalStateException("Товарният лист не можа да се създаде.", e);
        }
    }

    private static void cell(PdfPTable table, String text, Font font, int align) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setHorizontalAlignment(align);
        cell.setPadding(3f);
        table.addCell(cell);
    }

    private static String dash(String text) {
        return text == null || text.isBlank() ? "-" : text;
    }
}
