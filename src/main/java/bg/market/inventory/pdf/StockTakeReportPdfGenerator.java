/*
 * Turns a finished stock-take report into a landscape A4 PDF held in memory. The file has a header
 * block with people and times, then an item table, then totals in euro and signature lines. The
 * table gets an extra first-count column only when at least one line was recounted, and the header
 * cells and data cells add it at the same position. Quantities and money pass through the static
 * formatters at the bottom, which round, use a comma as the decimal mark and add "+" for positive
 * values. Every call loads its font again through PdfFonts.
 */
package bg.market.inventory.pdf;

import bg.market.inventory.dto.StockTakeReportLineResponse;
import bg.market.inventory.dto.StockTakeReportResponse;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Генерира PDF на „Инвентаризационен опис" - отчет за инвентаризация, готов за печат:
 * шапка с реквизити/комисия + таблица на артикулите (група, артикул, код, баркод, мярка, цена, количество
 * по документи, намерено, разлика бр./стойност, причина) + суми в евро накрая + подписни линии.
 */
@Component
public class StockTakeReportPdfGenerator {

    /**
     * Prints day and month without leading zeros, in Sofia local time, whatever the server's zone
     * is.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm")
            .withZone(ZoneId.of("Europe/Sofia"));

    private final String configuredFontPath;

    /**
     * When the property is not set, the font path defaults to the Windows Arial file. PdfFonts
     * then falls back to other system fonts if that file is missing.
     */
    public StockTakeReportPdfGenerator(@Value("${inventory.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    /**
     * Only DocumentException is caught and rewrapped. A null report or a null line list fails with
     * a NullPointerException instead.
     */
    public byte[] generate(StockTakeReportResponse report) {
        try {
            BaseFont baseFont = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font titleFont = new Font(baseFont, 14, Font.BOLD);
            Font headerFont = new Font(baseFont, 7, Font.BOLD);
            Font normalFont = new Font(baseFont, 8, Font.NORMAL);
            Font smallFont = new Font(baseFont, 6.5f, Font.NORMAL);
            Font boldFont = new Font(baseFont, 10, Font.BOLD);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document document = new Document(PageSize.A4.rotate(), 24, 24, 40, 40);
            // The writer must be bound to the stream before open(), or the content added later is
            // not written to the byte array.
            PdfWriter.getInstance(document, out);
            document.open();

            // Шапка - заглавие, реквизити
            document.add(new Paragraph("ИНВЕНТАРИЗАЦИОНЕН ОПИС" + (report.notes() == null ? "" : " - " + report.notes()), titleFont));
            document.add(new Paragraph("№: " + report.documentNumber()
                    + (report.orderNumber() == null ? "" : "      Заповед №: " + report.orderNumber()), normalFont));
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Стартирана от: " + nullToDash(report.startedBy())
                    + "   на   " + formatInstant(report.startedAt()), normalFont));
            // The submission line appears only when someone submitted the stock take. The approval
            // line below is always printed, with "-" in place of missing values.
            if (report.submittedBy() != null) {
                document.add(new Paragraph("Предадена за преглед от: " + report.submittedBy()
                        + "   на   " + formatInstant(report.submittedAt()), normalFont));
            }
            document.add(new Paragraph("Одобрил: " + nullToDash(report.completedBy())
                    + "   на   " + formatInstant(report.completedAt()), normalFont));
            // The commission line appears if either the chairman or the members are known. A
            // missing chairman still prints "-".
            if (report.commissionChairman() != null || report.commissionMembers() != null) {
                document.add(new Paragraph("Комисия: председател " + nullToDash(report.commissionChairman())
                        + (report.commissionMembers() == null ? "" : "; членове " + report.commissionMembers()), normalFont));
            }
            document.add(new Paragraph(" "));

            // Таблица - 11 или 12 колони (първо броене видимо само когато поне един ред има повторно броене)
            boolean anyRecount = report.lines().stream().anyMatch(l -> l.firstCountedQuantity() != null);
            int columnCount = anyRecount ? 12 : 11;
            PdfPTable table = new PdfPTable(columnCount);
            table.setWidthPercentage(100);
            // The widths array must hold exactly one entry per column. The recount layout inserts
            // its extra 0.9 entry before the difference column, matching where that cell is added
            // below.
            table.setWidths(anyRecount
                    ? new float[]{0.4f, 1.2f, 2.4f, 0.7f, 1.1f, 0.5f, 0.8f, 0.9f, 0.9f, 0.9f, 1.3f, 1.6f}
                    : new float[]{0.4f, 1.2f, 2.4f, 0.7f, 1.1f, 0.5f, 0.8f, 0.9f, 0.9f, 1.3f, 1.6f});

            addHeaderCell(table, "№", headerFont);
            addHeaderCell(table, "Група", headerFont);
            addHeaderCell(table, "Наименование на стоката", headerFont);
            addHeaderCell(table, "Код", headerFont);
            addHeaderCell(table, "Баркод", headerFont);
            addHeaderCell(table, "МЕ", headerFont);
            addHeaderCell(table, "Ед.цена с ДДС", headerFont);
            addHeaderCell(table, "По документи", headerFont);
            addHeaderCell(table, "Намерено", headerFont);
            if (anyRecount) {
                addHeaderCell(table, "Първо броене", headerFont);
            }
            addHeaderCell(table, "Разлика (бр. / стойност)", headerFont);
            addHeaderCell(table, "Причина / забележка", headerFont);

            int rowNumber = 1;
            for (StockTakeReportLineResponse line : report.lines()) {
                // Only the exact unit "кг." switches quantities to three decimals. For example,
                // 1.2 shows as "1,200", while other units show two decimals, so 3 shows as "3,00".
                boolean kg = "кг.".equals(line.unitOfMeasure());
                addCell(table, String.valueOf(rowNumber++), normalFont);
                addCell(table, nullToDash(line.groupName()), smallFont);
                addCell(table, nullToDash(line.articleName()), normalFont);
                // The PLU code can be a non-string, so it is converted explicitly, with "-" when
                // absent.
                addCell(table, line.pluCode() != null ? line.pluCode().toString() : "-", normalFont);
                addCell(table, nullToDash(line.barcode()), smallFont);
                addCell(table, line.unitOfMeasure(), normalFont);
                addCell(table, line.unitPrice() != null ? money(line.unitPrice()) : "-", normalFont);
                addCell(table, quantity(line.systemQuantity(), kg), normalFont);
                // The zone breakdown, when present, goes on a second line inside the same cell
                // under the counted quantity.
                addCell(table, quantity(line.countedQuantity(), kg)
                        + (line.zoneSummary() == null ? "" : "\n(" + line.zoneSummary() + ")"), normalFont);
                if (anyRecount) {
                    // Lines that were never recounted get an empty cell here, so the column count
                    // stays at 12. Recounted lines show the first quantity, who counted it, and
                    // who did the control count.
                    addCell(table, line.firstCountedQuantity() == null ? "" : quantity(line.firstCountedQuantity(), kg)
                            + " (" + nullToDash(line.firstCountedBy()) + ")\nконтролно: "
                            + nullToDash(line.recountedBy()), smallFont);
                }
                // Shows the quantity difference and its value side by side. For example, a
                // difference of 2 pieces worth 4.5 reads "+2,00 / +4,50", and negatives keep their
                // own minus sign.
                addCell(table, signed(quantity(line.difference(), kg), line.difference())
                        + " / " + signed(money(line.differenceValue()), line.differenceValue()), normalFont);
                // Joins the reason and the note with "; " only when both exist. A lone note shows
                // without a separator, and when both are null the cell is empty.
                addCell(table, (line.reasonLabel() == null ? "" : line.reasonLabel())
                        + (line.note() == null ? "" : (line.reasonLabel() == null ? "" : "; ") + line.note()), smallFont);
            }
            document.add(table);
            document.add(new Paragraph(" "));

            // Суми и стойности
            document.add(new Paragraph("Липси: " + signed(money(report.shortageValue()), report.shortageValue()) + " €      "
                    + "Излишъци: " + signed(money(report.surplusValue()), report.surplusValue()) + " €      "
                    + "Обща стойност на разликите: " + signed(money(report.totalDifferenceValue()), report.totalDifferenceValue()) + " €",
                    boldFont));
            document.add(new Paragraph(" "));

            // Подписни линии: всеки член на комисията получава отделен ред-подпис; ако имената не са
            // известни/конфигурирани, оставя се една обобщена линия.
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Председател на комисията: " + nullToDash(report.commissionChairman())
                    + "      подпис: ______________________", normalFont));
            document.add(new Paragraph(" "));
            // Each parsed name gets its own signature line. A missing commission yields one blank
            // underline line, while a string with only separators yields no member lines at all.
            for (String member : members(report.commissionMembers())) {
                document.add(new Paragraph("Член: " + member + "      подпис: ______________________", normalFont));
                document.add(new Paragraph(" "));
            }
            document.add(new Paragraph("Материалноотговорно лице: ______________________      подпис: ______________________", normalFont));
            document.add(new Paragraph(" "));
            Paragraph footer = new Paragraph("Изготвено от CTRL36   " + DATE_TIME_FORMAT.format(Instant.now()), smallFont);
            document.add(footer);

            // close() flushes the remaining PDF data into the stream, so toByteArray() must come
            // after it.
            document.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            throw new IllegalStateException("Неуспешно генериране на PDF отчет: " + e.getMessage(), e);
        }
    }

    /** Разгражда низа с имена (очаква се разделени със запетая или точка и запетая) на отделни имена. */
    private static String[] members(String commissionMembers) {
        // Null or blank input returns a single underline placeholder, so one member signature line
        // is still printed.
        if (commissionMembers == null || commissionMembers.isBlank()) {
            return new String[]{"______________________"};
        }
        // Splits on both commas and semicolons, trims each part, and drops empty pieces left by
        // doubled or trailing separators.
        return Arrays.stream(commissionMembers.split("[,;]"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }

    private void addHeaderCell(PdfPTable table, String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBackgroundColor(new Color(230, 230, 230));
        cell.setPadding(4);
        table.addCell(cell);
    }

    private void addCell(PdfPTable table, String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(3);
        table.addCell(cell);
    }

    static String money(BigDecimal value) {
        // Rounds half-up to two places and swaps the dot for a comma. For example, 12.345 becomes
        // "12,35", and null becomes "-".
        return value == null ? "-" : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    static String quantity(BigDecimal value, boolean kg) {
        // toPlainString keeps very large or very small values out of exponent notation after
        // scaling.
        return value == null ? "-" : value.setScale(kg ? 3 : 2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    static String signed(String text, BigDecimal value) {
        // Only strictly positive values get a "+". Zero and null keep their text as is, and
        // negatives already carry "-" from formatting.
        return value != null && value.signum() > 0 ? "+" + text : text;
    }

    private String nullToDash(String value) {
        // Blank strings are treated like null, so whitespace-only names print as "-".
        return (value == null || value.isBlank()) ? "-" : value;
    }

    private String formatInstant(Instant instant) {
        return instant == null ? "-" : DATE_TIME_FORMAT.format(instant);
    }
}
